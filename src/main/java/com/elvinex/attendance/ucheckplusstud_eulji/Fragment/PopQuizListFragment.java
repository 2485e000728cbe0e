/*
 * Shows the lectures offered for pop quizzes in a scrolling list and opens the quiz screen for the
 * lecture the user taps. onCreateView opens the lecture database helper, and bindEvent builds the
 * list, wires the tap handler and calls setList. setList reads the rows from the database, shows
 * either the list or an empty panel, and scrolls to the lecture that ends soonest after now. The
 * helper exists only from onCreateView to onDestroyView, and refreshList reloads through setList
 * unless mProcessLock is set.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_eulji.Activity.PopQuizActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.SelectLectureListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.DB.LectureSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureSelectList.LectureListItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureSelectList.SelectedLectureListItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PopQuizListFragment extends BaseFragment {
    private LectureSQLiteHelper mLectureDB;
    /**
     * Set only by the tap handler, to the last lecture tapped.
     */
    private SelectedLectureListItem mCurrentSelectedLecturePopQuizListItem;

    /**
     * The adapter is given this same list object, so setList clears and refills it in place and
     * then notifies the adapter rather than replacing it.
     */
    private ArrayList<LectureListItem> mPopQuizListItemArr;
    private SelectLectureListAdapter mPopQuizListAdapter;

    private RecyclerView mPopQuizLv;
    private RelativeLayout mPopQuizEmptyRL;

    private ProgressDialog mLoadingDialog;

    /**
     * Set by refreshList before a reload and reset by dismissLoadingDialog at the end of setList.
     */
    private boolean mProcessLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The schema version comes from a string resource, so that resource must hold a whole
        // number for parseInt to succeed.
        mLectureDB = new LectureSQLiteHelper(getContext(), "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));
        View view = inflater.inflate(R.layout.popquiz_list_fragment, null);
        bindEvent(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mLectureDB != null) {
            mLectureDB.close();
            // Cleared so the next created view opens a new helper.
            mLectureDB = null;
        }
    }

    private void bindEvent(View v) {
        mPopQuizListItemArr = new ArrayList<>();
        mPopQuizListAdapter = new SelectLectureListAdapter(getContext(), mPopQuizListItemArr);
        mPopQuizLv = v.findViewById(R.id.popquiz_lv);
        mPopQuizEmptyRL = v.findViewById(R.id.popquiz_no_lecture_rl);

        mPopQuizLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        mPopQuizLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mPopQuizLv.setItemAnimator(new DefaultItemAnimator());
        mPopQuizLv.setAdapter(mPopQuizListAdapter);

        mPopQuizListAdapter.setOnClickerListEventListener(new SelectLectureListAdapter.OnClickerListEventListener() {
            @Override
            public void onListItemSelected(int position, int type, LectureListItem listItem) {
                // Only SelectedLectureListItem entries carry the lecture and class numbers, so
                // taps on items of any other type do nothing.
                if (listItem != null && listItem instanceof SelectedLectureListItem) {
                    mCurrentSelectedLecturePopQuizListItem = (SelectedLectureListItem) listItem;

                    int lecture_no = mCurrentSelectedLecturePopQuizListItem.lecture_no;
                    int class_no = mCurrentSelectedLecturePopQuizListItem.class_no;
                    String curriculum_nm = mCurrentSelectedLecturePopQuizListItem.curriculum_nm;

                    Intent popQuizIntent = new Intent(getContext(), PopQuizActivity.class);
                    // With both flags, an existing PopQuizActivity in the task has the activities
                    // above it cleared and gets these extras through onNewIntent instead of being
                    // created again.
                    popQuizIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    popQuizIntent.putExtra("LECTURE_NUMBER", lecture_no);
                    popQuizIntent.putExtra("CLASS_NO", class_no);
                    popQuizIntent.putExtra("LECTURE_NAME", curriculum_nm);
                    startActivity(popQuizIntent);
                }
            }
        });

        setList();
    }

    private void setList() {
        // The dialog is shown before the query, which runs on the calling thread, and
        // dismissLoadingDialog closes it at the end.
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.searching), getString(R.string.waiting));

        mPopQuizListItemArr.clear();
        final boolean isUpdatedInToday;
        SQLiteDatabase db = mLectureDB.getReadableDatabase();

        // The result of CommonUtil.getIsUpdatedInToday is passed to the query, which uses it to
        // choose which rows to return.
        isUpdatedInToday = CommonUtil.getIsUpdatedInToday(getContext());

        ArrayList<LectureListItem> listItemArr = mLectureDB.selectClickerPopQuizLectureDataInArrayList(db, isUpdatedInToday);
        // The rows have already been copied into listItemArr, so the database can be closed before
        // the views are updated.
        db.close();

        // On an empty result the shared list stays cleared and only the empty panel is visible.
        if (listItemArr.size() == 0) {
            mPopQuizEmptyRL.setVisibility(View.VISIBLE);
            mPopQuizLv.setVisibility(View.GONE);
        } else {
            mPopQuizEmptyRL.setVisibility(View.GONE);
            mPopQuizLv.setVisibility(View.VISIBLE);

            mPopQuizListItemArr.addAll(listItemArr);
            mPopQuizListAdapter.notifyDataSetChanged();
            LinearLayoutManager layoutManager = (LinearLayoutManager) mPopQuizLv.getLayoutManager();
            // An offset of 0 places the chosen lecture at the top edge of the list.
            layoutManager.scrollToPositionWithOffset(calcNearListPosition(), 0);
        }
        dismissLoadingDialog();
    }

    // Position of the lecture whose end time is the nearest one still ahead of now
    private int calcNearListPosition() {
        // Stays 0 when no lecture ends later today, so the list then opens at its first row.
        int ret = 0;

        long diff = Long.MAX_VALUE;
        if (mPopQuizListItemArr != null && mPopQuizListItemArr.size() > 0) {
            Calendar current = Calendar.getInstance();
            current.setTime(new Date());
            // Seconds are zeroed here and on each end time below, so the two times are compared at
            // minute precision.
            current.set(Calendar.SECOND, 0);
            Date currentDate = new Date(current.getTimeInMillis());

            for (int i = 0; i < mPopQuizListItemArr.size(); i++) {
                if (mPopQuizListItemArr.get(i) instanceof SelectedLectureListItem) {
                    SelectedLectureListItem selectedLectureListItem = (SelectedLectureListItem) mPopQuizListItemArr.get(i);
                    if (!TextUtils.isEmpty(selectedLectureListItem.end_time) && selectedLectureListItem.end_time.split(":").length > 1) {
                        String hour = selectedLectureListItem.end_time.split(":")[0];
                        String minute = selectedLectureListItem.end_time.split(":")[1];
                        // end_time is read as "hour:minute"; an end time without the colon and
                        // non-numeric parts are skipped, not parsed.
                        if (!TextUtils.isEmpty(hour) && TextUtils.isDigitsOnly(hour) && !TextUtils.isEmpty(minute) && TextUtils.isDigitsOnly(minute)) {
                            Calendar endCal = Calendar.getInstance();
                            endCal.setTime(new Date());
                            // Each end time is placed on today's date. For example, at 13:20,
                            // items ending at 12:00, 14:00 and 13:50 give no result, 40 minutes
                            // and 30 minutes, so index 2 is chosen.
                            endCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(selectedLectureListItem.end_time.split(":")[0]));
                            endCal.set(Calendar.MINUTE, Integer.parseInt(selectedLectureListItem.end_time.split(":")[1]));
                            endCal.set(Calendar.SECOND, 0);
                            Date endDate = new Date(endCal.getTimeInMillis());

                            if (currentDate.before(endDate)) {
                                long tempDiff = endDate.getTime() - currentDate.getTime();
                                // The strict comparison means that when two lectures end at the
                                // same minute, the one earlier in the list is kept.
                                if (tempDiff < diff) {
                                    ret = i;
                                    diff = tempDiff;
                                }
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing())
            mLoadingDialog.dismiss();

        // The lock is released here on both branches of setList, including when the result is
        // empty.
        mProcessLock = false;
    }

    public void refreshList() {
        // A call made while the lock is set returns without reloading.
        if (!mProcessLock) {
            mProcessLock = true;
            setList();
        }
    }
}
