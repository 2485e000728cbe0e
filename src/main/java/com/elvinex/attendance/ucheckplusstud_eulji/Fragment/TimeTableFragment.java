/*
 * Shows the student's weekly timetable as a list grouped by day, starting from today. When its
 * view is created, it opens the lecture SQLite helper and reads every timetable row. It then
 * builds one day header per weekday in rotated order and files each row under the header whose
 * day_week matches. The resulting list feeds TimeTableListAdapter, whose selection callback turns
 * a tapped lecture into a detail item and opens the matching detail activity. The helper lives
 * from onCreateView to onDestroyView, and refreshList rereads the database through the same path.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Fragment;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_eulji.Activity.AttendanceViewingDetailActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.SpecialViewingDetailActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.TimeTableListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.DB.LectureSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud_eulji.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingList.AttendLectureViewingItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_SpecialLecture.SpecialLectureViewingItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_TimeTableList.RowChildTableItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_TimeTableList.RowTimeTableItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_TimeTableList.TimeTableItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 시간표 목록을 나타내는 fragment
 */

public class TimeTableFragment extends BaseFragment {

    private TextView mNoScheduleTv;
    private RecyclerView mTimeTableLv;
    private TimeTableListAdapter mTimeTableListAdapter;
    /**
     * Opened in onCreateView and closed and set to null in onDestroyView, so it is only usable
     * while the fragment has a view.
     */
    private LectureSQLiteHelper mLectureDB;

    /**
     * Flat adapter data: one RowTimeTableItem per weekday, each holding that day's lectures in
     * rowChildArr; position i corresponds to sortedDayWeekArr position i.
     */
    private ArrayList<TimeTableItem> mTimeTableItemArr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new helper is created every time the view is built, with the schema version parsed
        // from the db_version string resource; a non-numeric value would throw here.
        mLectureDB = new LectureSQLiteHelper(getContext(), "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));

        // Inflated without a parent, so the root's layout parameters are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.time_table_fragment, null);
        bindEvent(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null check keeps a second onDestroyView call from closing twice; nulling the field makes
        // later use after destruction fail instead of reusing a closed helper.
        if (mLectureDB != null) {
            mLectureDB.close();
            mLectureDB = null;
        }

    }

    /**
     * Finds the views, sets up the RecyclerView with a vertical layout, animator and divider, then
     * loads the data; the list must exist before setList, which fills it.
     */
    private void bindEvent(View parent) {
        mNoScheduleTv = parent.findViewById(R.id.no_schedule_tv);
        mTimeTableLv = parent.findViewById(R.id.attendance_timetable_list);
        mTimeTableItemArr = new ArrayList<>();
        mTimeTableLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mTimeTableLv.setItemAnimator(new DefaultItemAnimator());
        mTimeTableLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        setList();
    }

    /**
     * Reads all timetable rows and hands them to makeSortedTimeTable; needs mLectureDB to be
     * non-null.
     */
    private void setList() {
        SQLiteDatabase db = mLectureDB.getReadableDatabase();
        ArrayList<RowChildTableItem> timeTableArr = mLectureDB.selectTimeTableList(db);
        // The query result is already a Java list, so the database handle can be closed before the
        // list is built.
        db.close();
        makeSortedTimeTable(timeTableArr);
    }

    /**
     * Rotates the day list so today's entry comes first and the days before it wrap to the end.
     * Example with today Wednesday (DAY_OF_WEEK 4) and input [2,3,4,5,6,7,1]: the first loop finds
     * "4" at index 2 and adds 4,5,6,7,1, and the second loop appends indices 0 and 1, giving
     * [4,5,6,7,1,2,3]. If today is not in the input, todayIdx stays -1 and the result is empty.
     */
    private ArrayList<String> sortDayWeekArray(ArrayList<String> dayWeekArr) {
        ArrayList<String> sortedDayWeekArr = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Converted to a string because the day list and the rows' day_week values are strings in
        // Calendar.DAY_OF_WEEK numbering.
        String today = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK));
        int todayIdx = -1;
        for (int i = 0; i < dayWeekArr.size(); i++) {
            if (dayWeekArr.get(i).equalsIgnoreCase(today)) {
                sortedDayWeekArr.add(dayWeekArr.get(i));
                todayIdx = i;
            } else if (todayIdx != -1 && i < dayWeekArr.size()) {
                sortedDayWeekArr.add(dayWeekArr.get(i));
            }
        }

        // Appends the entries that came before today, so every input entry appears exactly once
        // when today is found.
        for (int i = 0; i < todayIdx; i++)
            sortedDayWeekArr.add(dayWeekArr.get(i));

        return sortedDayWeekArr;
    }

    /**
     * Groups rows by weekday and shows either the list or the "no schedule" text. A null input
     * returns without touching either view; an empty input hides the list and shows the text.
     */
    private void makeSortedTimeTable(ArrayList<RowChildTableItem> pTimeTableArr) {
        if (pTimeTableArr == null) return;
        if (pTimeTableArr.size() > 0) {
            ArrayList<String> dayWeekArr = new ArrayList<>();
            // Calendar.DAY_OF_WEEK values listed Monday to Saturday, then Sunday, before rotation.
            dayWeekArr.add("2");
            dayWeekArr.add("3");
            dayWeekArr.add("4");
            dayWeekArr.add("5");
            dayWeekArr.add("6");
            dayWeekArr.add("7");
            dayWeekArr.add("1");

            ArrayList<String> sortedDayWeekArr = sortDayWeekArray(dayWeekArr);

            // Cleared so a refresh rebuilds the headers rather than appending a second set.
            mTimeTableItemArr.clear();

            // Headers are added in sortedDayWeekArr order, which is what lets the loop below use
            // indexOf on that list as an index into mTimeTableItemArr.
            for (int i = 0; i < sortedDayWeekArr.size(); i++) {
                RowTimeTableItem rowItem = new RowTimeTableItem();
                rowItem.type = TimeTableListAdapter.TIME_TABLE_TYPE_ROW;
                rowItem.dayOfWeek = sortedDayWeekArr.get(i);
                mTimeTableItemArr.add(rowItem);
            }

            for (int i = 0; i < pTimeTableArr.size(); i++) {
                // Every element has this declared type, so the check only filters out null
                // entries.
                if (pTimeTableArr.get(i) instanceof RowChildTableItem) {
                    RowChildTableItem childItem = pTimeTableArr.get(i);
                    // A row whose day_week is not one of the seven values is logged and left out
                    // of the list.
                    if (sortedDayWeekArr.indexOf(childItem.day_week)>=0) {
                        ((RowTimeTableItem) mTimeTableItemArr.get(sortedDayWeekArr.indexOf(childItem.day_week))).rowChildArr.add(childItem);
                    } else {
                        ULog.e("[오류] 요일값이 없습니다. 포지션 : " + i + " day_week : " + childItem.day_week);
                    }
                }
            }

            // A fresh adapter is created on every load, so refreshList also replaces the selection
            // listener.
            mTimeTableListAdapter = new TimeTableListAdapter(getContext(), mTimeTableItemArr);
            mTimeTableListAdapter.setOnTimeTableListEventListener(new TimeTableListAdapter.OnTimeTableListEventListener() {
                @Override
                public void onListItemSelected(int pos, int type, TimeTableItem item) {
                    // Only items reported with the row type and holding a RowChildTableItem open a
                    // detail screen; any other selection is ignored.
                    if (type == TimeTableListAdapter.TIME_TABLE_TYPE_ROW) {
                        if (item instanceof RowChildTableItem) {
                            RowChildTableItem rowChildTableItem = (RowChildTableItem) item;
                            // Rows with lecture_type 4 open SpecialViewingDetailActivity with a
                            // SpecialLectureViewingItem; all other types open
                            // AttendanceViewingDetailActivity.
                            if (rowChildTableItem.lecture_type == 4) {
                                SpecialLectureViewingItem listItem = new SpecialLectureViewingItem();
                                listItem.lecture_no = rowChildTableItem.lecture_no;
                                listItem.curriculum_nm = rowChildTableItem.curriculum_nm;
                                listItem.room_nm = rowChildTableItem.roomNm;
                                listItem.teacher_nm = rowChildTableItem.teacherNm;
                                listItem.start_time = rowChildTableItem.lecture_start_time;
                                listItem.end_time = rowChildTableItem.lecture_end_time;
                                // The special-lecture item always gets s_lecture_type "1" from
                                // this screen.
                                listItem.s_lecture_type = "1";

                                Intent intent = new Intent(getContext(), SpecialViewingDetailActivity.class);
                                // CLEAR_TOP with SINGLE_TOP reuses an existing detail activity
                                // instance and drops any activities above it instead of stacking
                                // another copy.
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("SPECIAL_LEC_ITEM", listItem);
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.fade, R.anim.hold);
                            } else {
                                // Copies the row's fields, including attendance flags and
                                // day_week, into the item the attendance detail screen receives.
                                AttendLectureViewingItem listItem = new AttendLectureViewingItem();
                                listItem.lecture_no = rowChildTableItem.lecture_no;
                                listItem.lecture_type = rowChildTableItem.lecture_type;
                                listItem.attend_use_yn = rowChildTableItem.attend_use_yn;
                                listItem.lecture_start_time = rowChildTableItem.lecture_start_time;
                                listItem.lecture_end_time = rowChildTableItem.lecture_end_time;
                                listItem.curriculum_nm = rowChildTableItem.curriculum_nm;
                                listItem.day_week = rowChildTableItem.day_week;
                                listItem.roomNm = rowChildTableItem.roomNm;
                                listItem.teacherNm = rowChildTableItem.teacherNm;
                                listItem.auto_attend_yn = rowChildTableItem.auto_attend_yn;

                                Intent intent = new Intent(getContext(), AttendanceViewingDetailActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("ATTEND_LEC_ITEM", listItem);
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.fade, R.anim.hold);
                            }
                        }
                    }
                }
            });

            // The list is shown only after the adapter is attached, and the empty-state text is
            // hidden.
            mTimeTableLv.setAdapter(mTimeTableListAdapter);
            ULog.e("시간표 데이터 존재");
            mTimeTableLv.setVisibility(View.VISIBLE);
            mNoScheduleTv.setVisibility(View.GONE);
        } else {
            ULog.e("시간표 데이터가 한 건도 없다.");
            mTimeTableLv.setVisibility(View.GONE);
            mNoScheduleTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rereads the database and rebuilds the list. It must only be called while the view exists,
     * because mLectureDB is null after onDestroyView.
     */
    public void refreshList() {
        setList();
    }
}
