/*
 * Shows the attendance record of one special lecture: a header taken from the lecture item, five
 * count blocks that also act as filters, and a list of attendance rows sorted newest first.
 * refreshList builds the request URL and requestSpecialResultList posts the lecture number, token
 * and locale; the reply handler rebuilds the full list, counts each attend_type, sorts the list
 * and copies it into the list the adapter shows. Tapping a count block refills the shown list from
 * the full list, keeping only rows of that block's attend_type. mProcessLock is set before a
 * request and cleared in dismissLoadingDialog, so only one request runs at a time. A token or
 * phone error reply clears the stored user data and restarts the app at the registration screen.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.SpecialViewingDetailListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingDetailItem.AttendViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_SpecialLecture.SpecialLectureViewingItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for one special lecture, built from a SpecialLectureViewingItem that must be given
 * through the one-argument constructor so that onCreate can read it from the arguments.
 */
public class SpecialViewingDetailFragment extends BaseFragment {
    private TextView mAttendanceViewingDetailUnitNameTv;
    private TextView mAttendanceViewingLocationTv;
    private TextView mAttendanceViewingDetailProfTv;
    private TextView mAttendanceViewingDetailTimeRangeTv;

    private TextView mAttendanceTotalCntTv;
    private TextView mAttendanceAttendedCntTv;
    private TextView mAttendanceNotAttendedCntTv;
    private TextView mAttendanceLatenessCntTv;
    private TextView mAttendanceEarlyLeaveCntTv;

    private LinearLayout mAttendanceTotalBlockLL;
    private LinearLayout mAttendanceAttendedBlockLL;
    private LinearLayout mAttendanceNotAttendedBlockLL;
    private LinearLayout mAttendanceLatenessBlockLL;
    private LinearLayout mAttendanceEarlyLeaveLL;
    private LinearLayout mAttendanceListBlockLL;

    private RelativeLayout mAttendanceNoLectureBlockRL;

    private RecyclerView mViewingDetailLv;
    private SpecialViewingDetailListAdapter mViewingDetailAdapter;

    /**
     * Rows the adapter shows. It is handed to the adapter in bindEvent, and each change to it is
     * followed by notifyDataSetChanged.
     */
    private ArrayList<AttendViewingDetailItem> mViewingDetailItems;
    /**
     * Every row of the last successful reply, already sorted. The filters read from it and never
     * change it, so switching tabs needs no new request.
     */
    private ArrayList<AttendViewingDetailItem> mViewingDetailAllItems;

    /**
     * Created in requestSpecialResultList, and closed only through dismissLoadingDialog.
     */
    private ProgressDialog mLoadingDialog;

    /**
     * True while a request is in flight. refreshList sets it and dismissLoadingDialog clears it,
     * so a second refresh during a request does nothing.
     */
    private boolean mProcessLock;

    /**
     * 개별 강의 정보
     */
    private SpecialLectureViewingItem mLecItem;

    public SpecialViewingDetailFragment() {}

    public SpecialViewingDetailFragment(SpecialLectureViewingItem lecItem) {
        this.mLecItem = lecItem;
        // Kept in the arguments too, so a fragment that the system makes again with the
        // no-argument constructor reads the lecture back in onCreate.
        Bundle args = new Bundle();
        args.putParcelable("SPECIAL_LEC_ITEM", lecItem);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the lecture that the one-argument constructor stored under this key;
        // bindEvent and getParams both depend on mLecItem being set here.
        this.mLecItem = getArguments().getParcelable("SPECIAL_LEC_ITEM");
    }

    @Override
    public void onDestroy() {
        // BaseFragment drops a reply that comes after the fragment is gone, so its loading dialog
        // is closed here.
        dismissLoadingDialog();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The null root means the view is not attached here; the fragment system adds it to the
        // container.
        View view = inflater.inflate(R.layout.special_viewing_detail_fragment, null);
        bindEvent(view);
        return view;
    }

    /**
     * UI 정보를 셋팅
     */
    private void bindEvent(View view) {
        // Finds every view, hooks up the filters, fills the header, creates both lists and the
        // adapter, then starts the first load. It must run before any reply arrives, because the
        // reply handler writes to these views and lists.
        mAttendanceViewingDetailUnitNameTv = view.findViewById(R.id.special_viewing_lecture_detail_unit_name_tv);
        mAttendanceViewingLocationTv = view.findViewById(R.id.special_viewing_lecture_detail_location_tv);
        mAttendanceViewingDetailProfTv = view.findViewById(R.id.special_viewing_lecture_detail_prof_tv);
        mAttendanceViewingDetailTimeRangeTv = view.findViewById(R.id.special_viewing_lecture_detail_time_range_tv);

        mAttendanceTotalCntTv = view.findViewById(R.id.special_viewing_detail_total_cnt_tv);
        mAttendanceAttendedCntTv = view.findViewById(R.id.special_viewing_detail_attended_cnt_tv);
        mAttendanceNotAttendedCntTv = view.findViewById(R.id.special_viewing_detail_not_attended_cnt_tv);
        mAttendanceLatenessCntTv = view.findViewById(R.id.special_viewing_detail_lateness_cnt_tv);
        mAttendanceEarlyLeaveCntTv = view.findViewById(R.id.special_viewing_detail_early_leave_cnt_tv);

        mAttendanceTotalBlockLL = view.findViewById(R.id.special_viewing_detail_total_block_ll);
        mAttendanceAttendedBlockLL = view.findViewById(R.id.special_viewing_detail_attended_block_ll);
        mAttendanceNotAttendedBlockLL = view.findViewById(R.id.special_viewing_detail_not_attended_block_ll);
        mAttendanceLatenessBlockLL = view.findViewById(R.id.special_viewing_detail_lateness_block_ll);
        mAttendanceEarlyLeaveLL = view.findViewById(R.id.special_viewing_detail_early_leave_block_ll);
        mAttendanceListBlockLL = view.findViewById(R.id.special_viewing_detail_list_block_ll);

        mAttendanceNoLectureBlockRL = view.findViewById(R.id.special_no_lecture_rl);

        mViewingDetailLv = view.findViewById(R.id.special_viewing_detail_list);

        // All five blocks share one listener, which tells them apart by view id.
        mAttendanceTotalBlockLL.setOnClickListener(mSortMethodBlockClickListener);
        mAttendanceAttendedBlockLL.setOnClickListener(mSortMethodBlockClickListener);
        mAttendanceNotAttendedBlockLL.setOnClickListener(mSortMethodBlockClickListener);
        mAttendanceLatenessBlockLL.setOnClickListener(mSortMethodBlockClickListener);
        mAttendanceEarlyLeaveLL.setOnClickListener(mSortMethodBlockClickListener);

        // mLecItem comes from the arguments that the one-argument constructor set.
        mAttendanceViewingDetailUnitNameTv.setText(this.mLecItem.curriculum_nm);
        mAttendanceViewingLocationTv.setText(this.mLecItem.room_nm);
        mAttendanceViewingDetailProfTv.setText(this.mLecItem.teacher_nm);
        // Shown as start and end joined by a tilde, with both values taken as the item holds them.
        mAttendanceViewingDetailTimeRangeTv.setText(this.mLecItem.start_time + "~" + this.mLecItem.end_time);

        // Both lists start empty, so a filter tapped before the reply arrives shows an empty list.
        mViewingDetailAllItems = new ArrayList<>();
        mViewingDetailItems = new ArrayList<>();

        // The item selection listener is set with an empty body, so tapping a row does nothing.
        mViewingDetailAdapter = new SpecialViewingDetailListAdapter(getContext(), mViewingDetailItems);
        mViewingDetailAdapter.setOnAttendanceViewingDetailListEventListener(new SpecialViewingDetailListAdapter.OnAttendanceViewingDetailListEventListener() {
            @Override
            public void onListItemSelected(int position, int viewType, AttendViewingDetailItem model) {
            }
        });

        mViewingDetailLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mViewingDetailLv.setItemAnimator(new DefaultItemAnimator());
        mViewingDetailLv.setAdapter(mViewingDetailAdapter);

        // The first load starts as soon as the view is built; later loads come only from outside
        // callers of refreshList.
        refreshList();
    }

    /**
     * Clears the shown rows, announces the tapped block, then refills from mViewingDetailAllItems.
     * Because the filter walks the sorted full list, filtered rows keep the newest-first order.
     */
    private View.OnClickListener mSortMethodBlockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mViewingDetailItems.clear();

            showTabHint(v.getId());

            // An id that matches no case leaves the list empty, but the adapter is still notified.
            switch(v.getId()) {
                case R.id.special_viewing_detail_total_block_ll:
                    // The total block shows every row, including rows whose attend_type matches
                    // none of the four codes.
                    mViewingDetailItems.addAll(mViewingDetailAllItems);
                    break;
                case R.id.special_viewing_detail_attended_block_ll:
                    // Each block is paired with one attend_type code, the same pairing the reply
                    // handler uses for its counts.
                    mViewingDetailItems.addAll(getItemArrayAtAttendType("1"));
                    break;
                case R.id.special_viewing_detail_not_attended_block_ll:
                    mViewingDetailItems.addAll(getItemArrayAtAttendType("4"));
                    break;
                case R.id.special_viewing_detail_lateness_block_ll:
                    mViewingDetailItems.addAll(getItemArrayAtAttendType("2"));
                    break;
                case R.id.special_viewing_detail_early_leave_block_ll:
                    mViewingDetailItems.addAll(getItemArrayAtAttendType("3"));
                    break;
            }

            mViewingDetailAdapter.notifyDataSetChanged();
        }
    };

    private void showTabHint(int id) {
        // getString needs the fragment to be attached to an activity, so nothing is announced
        // after it is detached.
        if(!isAdded())
            return;

        switch(id) {
            case R.id.special_viewing_detail_total_block_ll:
                // Each block passes the same hint string both to say and to a short Toast.
                say(getString(R.string.attend_viewing_detail_subj_total_hint));
                Toast.makeText(getContext(), getString(R.string.attend_viewing_detail_subj_total_hint), Toast.LENGTH_SHORT).show();
                break;
            case R.id.special_viewing_detail_attended_block_ll:
                say(getString(R.string.attend_viewing_detail_subj_attended_hint));
                Toast.makeText(getContext(), getString(R.string.attend_viewing_detail_subj_attended_hint), Toast.LENGTH_SHORT).show();
                break;
            case R.id.special_viewing_detail_not_attended_block_ll:
                say(getString(R.string.attend_viewing_detail_subj_not_attended_hint));
                Toast.makeText(getContext(), getString(R.string.attend_viewing_detail_subj_not_attended_hint), Toast.LENGTH_SHORT).show();
                break;
            case R.id.special_viewing_detail_lateness_block_ll:
                say(getString(R.string.attend_viewing_detail_subj_lateness_hint));
                Toast.makeText(getContext(), getString(R.string.attend_viewing_detail_subj_lateness_hint), Toast.LENGTH_SHORT).show();
                break;
            case R.id.special_viewing_detail_early_leave_block_ll:
                say(getString(R.string.attend_viewing_detail_subj_early_leave_hint));
                Toast.makeText(getContext(), getString(R.string.attend_viewing_detail_subj_early_leave_hint), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Returns a new list of the rows whose attend_type equals the given code, in the order of
     * mViewingDetailAllItems. On an empty full list it returns an empty list.
     */
    private ArrayList<AttendViewingDetailItem> getItemArrayAtAttendType(String type) {
        ArrayList<AttendViewingDetailItem> resultArray = new ArrayList<>();

        for(AttendViewingDetailItem viewingItem : mViewingDetailAllItems) {
            // Rows of any other type are skipped. Every row built by the reply handler is of this
            // type, so in practice all rows are checked.
            if(viewingItem instanceof AttendLectureViewingDetailItem) {
                AttendLectureViewingDetailItem item = (AttendLectureViewingDetailItem) viewingItem;

                // attend_type comes from optString, which yields an empty string rather than null
                // when the key is missing, so the call is made on a non-null value and an empty
                // code matches no filter.
                if(item.attend_type.equalsIgnoreCase(type)) {
                    resultArray.add(item);
                }
            }
        }

        return resultArray;
    }

    private void requestSpecialResultList(String requestUrl) {
        // The dialog is shown before the request is queued. Every path that ends the request calls
        // dismissLoadingDialog, which also releases mProcessLock.
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.attendance_list_header_title), getString(R.string.attendance_list_searching) + "\n" + getString(R.string.waiting));

        // Volley delivers this reply callback on the main thread, so it may touch views directly.
        StringRequest req = new StringRequest(Request.Method.POST, requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ULog.i("responseSpecialResultList : " + response);

                try{
                    // Both lists are emptied and the adapter notified before parsing, so a reply
                    // that fails to parse leaves an empty list rather than stale rows.
                    mViewingDetailAllItems.clear();
                    mViewingDetailItems.clear();
                    mViewingDetailAdapter.notifyDataSetChanged();

                    JSONObject jsonData = new JSONObject(response);
                    // optInt returns 0 when "result" is missing or not a number, so such a reply
                    // goes down the error branch with an empty message and shows the network
                    // error.
                    int responseCode = jsonData.optInt("result");

                    // A result code other than 0, 1 or 2 changes nothing beyond the emptied lists
                    // and the closed dialog.
                    switch(responseCode) {
                        case 0: {
                            // 오류 응답 (토큰 무효, 단말사용자 오류 등)
                            String errorMsg = jsonData.optString("value");
                            // With no message there is nothing to translate, so the generic
                            // network error is shown and logged.
                            if(TextUtils.isEmpty(errorMsg))
                            {
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                ULog.e("[오류] 특강 출결 목록 데이터 통신 실패 , result : " + responseCode + " msg : " + errorMsg);
                            }
                            else
                            {
                                // These two messages end the session rather than showing a
                                // message.
                                if("error.api.tokeninvalid".equalsIgnoreCase(errorMsg) || "error.api.incorrect_phone".equalsIgnoreCase(errorMsg))
                                {
                                    tokenInvalidProc();
                                }
                                else
                                {
                                    // Any other message string is turned into display text by
                                    // CommonUtil before being shown.
                                    String resultMsg = CommonUtil.getResultMsgResFromResultString(errorMsg, getContext());

                                    say(resultMsg);
                                    Toast.makeText(getContext(), resultMsg, Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        }
                        case 1: {
                            // optJSONArray returns null when "value" is missing or is not an
                            // array, which leads to the no-data branch below.
                            JSONArray jsonArr = jsonData.optJSONArray("value");

                            if(jsonArr != null) {
                                int totalCnt = 0;
                                int attendedCnt = 0;
                                int notAttendedCnt = 0;
                                int latenessCnt = 0;
                                int earlyLeaveCnt = 0;

                                // One pass both builds the rows and counts them. For example,
                                // codes 1, 1, 4 and 9 give a total of 4, attended 2, not attended
                                // 1, and 0 for the other two blocks, since 9 matches no code.
                                for(int i = 0 ; i < jsonArr.length(); i ++) {
                                    AttendLectureViewingDetailItem item = new AttendLectureViewingDetailItem();
                                    item.type = SpecialViewingDetailListAdapter.ATTENDANCE_VIEWING_DETAIL_TYPE_LECTURE_ROW;
                                    // optJSONObject returns null for an element that is not an
                                    // object, and the next call on it would then throw into the
                                    // catch below.
                                    item.attend_type = jsonArr.optJSONObject(i).optString("attend_type");
                                    item.attend_time = jsonArr.optJSONObject(i).optString("attend_time");

                                    // 개수 매칭
                                    totalCnt ++;

                                    if(item.attend_type.equalsIgnoreCase("1")) {
                                        attendedCnt ++;
                                    }
                                    else if(item.attend_type.equalsIgnoreCase("4")) {
                                        notAttendedCnt ++;
                                    }
                                    else if(item.attend_type.equalsIgnoreCase("2")) {
                                        latenessCnt ++;
                                    }
                                    else if(item.attend_type.equalsIgnoreCase("3")) {
                                        earlyLeaveCnt ++;
                                    }

                                    // Rows are added in server order and sorted only after the
                                    // loop.
                                    mViewingDetailAllItems.add(item);
                                }

                                // Sorting the full list once keeps both the total view and every
                                // filtered view newest first.
                                sortAttendListItemWithAttendDate(mViewingDetailAllItems);

                                // After a refresh the shown list is reset to the total view,
                                // whatever filter was selected before.
                                mViewingDetailItems.addAll(mViewingDetailAllItems);

                                // The counts come from the loop above, so the total always equals
                                // the number of rows added.
                                mAttendanceTotalCntTv.setText(String.valueOf(totalCnt));
                                mAttendanceAttendedCntTv.setText(String.valueOf(attendedCnt));
                                mAttendanceNotAttendedCntTv.setText(String.valueOf(notAttendedCnt));
                                mAttendanceLatenessCntTv.setText(String.valueOf(latenessCnt));
                                mAttendanceEarlyLeaveCntTv.setText(String.valueOf(earlyLeaveCnt));

                                mViewingDetailAdapter.notifyDataSetChanged();

                                // 출결 목록 표시
                                mAttendanceListBlockLL.setVisibility(View.VISIBLE);
                                // The list block and the no-lecture block are toggled together, so
                                // only one of them is visible.
                                mAttendanceNoLectureBlockRL.setVisibility(View.GONE);
                            }
                            else {
                                // This branch also shows a Toast, while result 2 below only passes
                                // the message to say.
                                say(getString(R.string.no_data));
                                Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                                mAttendanceListBlockLL.setVisibility(View.GONE);
                                mAttendanceNoLectureBlockRL.setVisibility(View.VISIBLE);
                            }

                            break;
                        }
                        // Result 2 shows the no-lecture block and logs that there is no special
                        // lecture data.
                        case 2: {
                            ULog.i("특강 출결 데이터가 하나도 없습니다.");
                            say(getString(R.string.no_data));
                            mAttendanceListBlockLL.setVisibility(View.GONE);
                            mAttendanceNoLectureBlockRL.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
                catch(Exception e) {
                    // A parse error is only announced and printed; the lists stay empty from the
                    // clearing above.
                    say(getString(R.string.network_error));
                    e.printStackTrace();
                }
                finally {
                    // Runs on every path through the reply handler, including a token error where
                    // tokenInvalidProc has already closed the dialog; the isShowing check makes
                    // the second call harmless.
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures from Volley show the network error and release the lock, but
                // leave the lists and counts as they were.
                say(getString(R.string.network_error));
                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                dismissLoadingDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these as the form body of the POST: the lecture number from
                // mLecItem, the saved token, and the device language.
                Map<String, String> params = new HashMap<>();
                params.put("lno", String.valueOf(mLecItem.lecture_no));
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }
        };

        // mPolicy and mRequestQueue are not declared in this class and are used as the fragment
        // inherits them.
        req.setRetryPolicy(mPolicy);
        mRequestQueue.add(req);
    }

    /**
     * Starts a load only when no request is in flight; calls made while one is running are
     * dropped, not queued.
     */
    public void refreshList() {
        if(mProcessLock == false) {
            mProcessLock = true;

            // The endpoint is a fixed path added to the base URL of the saved university.
            String requestUrl = new StringBuilder(UniversityInformation.getInstance(getContext()).getUniversityUrl())
                    .append("/sacApp2/attendList2.do")
                    .toString();

            requestSpecialResultList(requestUrl);
        }
    }

    /**
     * Closes the dialog only if one exists and is showing, so it can be called repeatedly and
     * before any request. Clearing mProcessLock here is what allows the next refreshList to run.
     */
    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        mProcessLock = false;
    }

    /**
     * 출석목록의 정렬을 담당하는 메소드. 날짜 역순(최신순)으로 정렬을 한다.
     */
    private void sortAttendListItemWithAttendDate(ArrayList<AttendViewingDetailItem> list) {
        // An empty or null list needs no sort.
        if(list == null || list.size() == 0)
            return;

        // 정렬 조건 : 날짜역순
        Collections.sort(list, new Comparator<AttendViewingDetailItem>() {
            @Override
            public int compare(AttendViewingDetailItem object1, AttendViewingDetailItem object2) {
                // Pairs where either row is not a lecture row compare as equal, so their relative
                // order is left to the stable sort.
                if(object1 instanceof AttendLectureViewingDetailItem && object2 instanceof AttendLectureViewingDetailItem) {
                    AttendLectureViewingDetailItem item1 = (AttendLectureViewingDetailItem) object1;
                    AttendLectureViewingDetailItem item2 = (AttendLectureViewingDetailItem) object2;

                    // A new formatter is made for each comparison, since SimpleDateFormat keeps
                    // parse state and is not shared between calls.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

                    try {
                        Date date1;
                        Date date2;

                        // An empty time is replaced by a fixed timestamp, so rows without a time
                        // all compare equal to each other.
                        if(!TextUtils.isEmpty(item1.attend_time)) {
                            String editAttendTime = item1.attend_time;
                            // An 8-character value is taken as a day alone and padded with six
                            // zeros to fit the 14-character pattern, so it sorts as that day at
                            // 00:00:00.
                            if(item1.attend_time.length() == 8) {
                                editAttendTime += "000000";
                            }

                            date1 = dateFormat.parse(editAttendTime);
                        }
                        else {
                            date1 = dateFormat.parse("19990101010101");
                        }

                        if(!TextUtils.isEmpty(item2.attend_time)) {
                            String editAttendTime = item2.attend_time;
                            if(item2.attend_time.length() == 8) {
                                editAttendTime += "000000";
                            }

                            date2 = dateFormat.parse(editAttendTime);
                        }
                        else {
                            date2 = dateFormat.parse("19990101010101");
                        }

                        // Returning 1 when the first row is earlier puts later times first. For
                        // example, a row at 09:00 compared with one at 10:00 on the same day
                        // returns 1, so the 10:00 row comes first.
                        if(date1.before(date2)) {
                            return 1;
                        }
                        else if (date2.before(date1)) {
                            return -1;
                        }
                        else {
                            return 0;
                        }
                    }
                    catch(Exception e) {
                        // A time that cannot be parsed makes the pair compare as equal, after
                        // logging.
                        ULog.e("sortAttendListItemWithAttendDate compare failed : " + e.getMessage());
                        return 0;
                    }
                }
                else {
                    return 0;
                }
            }
        });
    }

    private void tokenInvalidProc() {
        // Announces the token error and closes the dialog before leaving the screen.
        say(getString(R.string.error_api_tokeninvalid));
        dismissLoadingDialog();

        // Clears the saved user data and resets the last update date, so the next start begins
        // with no stored session.
        UserInformation.getInstance(getContext()).clearData();
        Setting.getInstance(getContext()).setLastUpdateDate(null);

        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK with CLEAR_TASK makes the registration screen the only activity in a new task,
        // so Back cannot return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // The host activity is finished after the new one is started.
        getActivity().finish();
    }
}
