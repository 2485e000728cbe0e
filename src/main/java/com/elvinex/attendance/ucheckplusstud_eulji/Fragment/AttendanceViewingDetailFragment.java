/*
 * Shows one lecture's attendance record and lets the user contest entries. The header comes from
 * the lecture item passed to the constructor. refreshList posts to the university's attendList.do,
 * then requestAttendanceResultList fills mViewingDetailAllItems with every parsed record and sets
 * one counter per attend type. Tapping one of the seven counter blocks copies a subset of that
 * full list into mViewingDetailItems, which is the list the adapter was built with. Tapping a
 * record shows a refusal message, loads supplementary-class times into a dialog, or opens
 * ObjectionActivity. onCreateView must have run before refreshList, because both response handlers
 * write to the views and lists that bindEvent creates.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Fragment;

import android.app.AlertDialog;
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
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.ObjectionActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.AttendanceViewingDetailListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingDetailItem.AttendViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingList.AttendLectureViewingItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceViewingDetailFragment extends BaseFragment {
    /**
     * Filters rather than sorts. Each block clears the shown list and refills it with the records
     * of one attend type, or with all records for the total block. The mapping is attended 1, not
     * attended 4, half attended 6, lateness 2, early leave 3 and rest lecture 5. These are the
     * same codes the counters in requestAttendanceResultList use, so a block's count equals the
     * number of rows it shows. A tap before any response has arrived leaves the list empty.
     */
    private View.OnClickListener mSortMethodBlockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cleared first so that the new selection replaces the previous one instead of being
            // appended to it. The list object itself is refilled in place and never reassigned,
            // because it is the one passed to the adapter's constructor.
            mViewingDetailItems.clear();
            showTabHint(v.getId());
            switch(v.getId()){
                case R.id.attend_viewing_detail_total_block_ll:
                    mViewingDetailItems.addAll(mViewingDetailAllItems);
                    break;
                case R.id.attend_viewing_detail_attended_block_ll:
                    mViewingDetailItems.addAll(getItemArrayAtAttendType("1"));
                    break;
                case R.id.attend_viewing_detail_not_attended_block_ll:
                    mViewingDetailItems.addAll(getItemArrayAtAttendType("4"));
                    break;
                case R.id.attend_viewing_detail_half_attended_block_ll:
                    mViewingDetailItems.addAll(getItemArrayAtAttendType("6"));
                    break;
                case R.id.attend_viewing_detail_lateness_block_ll:
                    mViewingDetailItems.addAll(getItemArrayAtAttendType("2"));
                    break;
                case R.id.attend_viewing_detail_early_leave_block_ll:
                    mViewingDetailItems.addAll(getItemArrayAtAttendType("3"));
                    break;
                case R.id.attend_viewing_detail_rest_lecture_block_ll:
                    mViewingDetailItems.addAll(getItemArrayAtAttendType("5"));
                    break;
            }
            // A single full refresh is needed because the contents may have changed completely,
            // not just one row.
            mViewingDetailAdapter.notifyDataSetChanged();
        }
    };
    private TextView mAttendanceViewingDetailUnitNameTv;
    private TextView mAttendanceViewingDetailProfTv;
    private TextView mAttendanceViewingDetailTimeRangeTv;
    private TextView mAttendanceViewingLocationTv;

    private LinearLayout mAttendanceLectureCellLL;

    private TextView mAttendanceTotalCntTv;
    private TextView mAttendanceAttendedCntTv;
    private TextView mAttendanceNotAttendedCntTv;
    private TextView mAttendanceHalfAttendedCntTv;
    private TextView mAttendanceLatenessCntTv;
    private TextView mAttendanceEarlyLeaveCntTv;
    private TextView mAttendanceRestLectureCntTv;

    /**
     * The seven tappable blocks that hold the counters; all of them share
     * mSortMethodBlockClickListener, which tells them apart by view id.
     */
    private LinearLayout mAttendanceTotalBlockLL;
    private LinearLayout mAttendanceAttendedBlockLL;
    private LinearLayout mAttendanceNotAttendedBlockLL;
    private LinearLayout mAttendanceHalfAttendedBlockLL;
    private LinearLayout mAttendanceLatenessBlockLL;
    private LinearLayout mAttendanceEarlyLeaveLL;
    private LinearLayout mAttendanceRestLectureLL;

    /**
     * These two views are toggled as a pair: records go in the list block, and the no-lecture
     * block is shown when there is nothing to list.
     */
    private LinearLayout mAttendanceListBlockLL;
    private RelativeLayout mAttendanceNoLectureBlockRL;

    private RecyclerView mViewingDetailLv;
    private AttendanceViewingDetailListAdapter mViewingDetailAdapter;
    /**
     * The filtered rows on screen. It is the list given to the adapter, so it is only cleared and
     * refilled, followed by notifyDataSetChanged.
     */
    private ArrayList<AttendViewingDetailItem> mViewingDetailItems;
    /**
     * Every record from the last attendance response, already sorted. Filters read from it and
     * never change it; only requestAttendanceResultList clears and refills it.
     */
    private ArrayList<AttendViewingDetailItem> mViewingDetailAllItems;
    /**
     * Supplies the header texts, and its lecture_no is sent as "lno" in both requests.
     */
    private AttendLectureViewingItem mLecItem;
    /**
     * Holds the most recent progress dialog. Each request overwrites it, so the previous one must
     * be dismissed before a new one is shown.
     */
    private ProgressDialog mLoadingDialog;

    /**
     * Leaves mLecItem null. bindEvent reads mLecItem's fields, so a view can only be built by an
     * instance created with the lecture item.
     */
    public AttendanceViewingDetailFragment() {

    }

    public AttendanceViewingDetailFragment(AttendLectureViewingItem lecItem) {
        mLecItem = lecItem;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent, so layout params from a container are not applied to the root
        // view.
        View view = inflater.inflate(R.layout.attendance_viewing_detail_fragment, null);
        bindEvent(view);
        return view;
    }

    /**
     * Looks up all views, attaches the filter listener to the seven blocks, and fills the header
     * from mLecItem. It then creates both lists and the adapter. The lists must exist before the
     * adapter is built, because the adapter receives mViewingDetailItems and every later update
     * mutates that same object.
     */
    private void bindEvent(View v){
        mAttendanceViewingDetailUnitNameTv = v.findViewById(R.id.attendance_viewing_lecture_detail_unit_name_tv);
        mAttendanceViewingLocationTv = v.findViewById(R.id.attendance_viewing_lecture_detail_location_tv);
        mAttendanceViewingDetailProfTv = v.findViewById(R.id.attendance_viewing_lecture_detail_prof_tv);
        mAttendanceViewingDetailTimeRangeTv = v.findViewById(R.id.attendance_viewing_lecture_detail_time_range_tv);

        mAttendanceTotalCntTv = v.findViewById(R.id.attend_viewing_detail_total_cnt_tv);
        mAttendanceAttendedCntTv = v.findViewById(R.id.attend_viewing_detail_attended_cnt_tv);
        mAttendanceNotAttendedCntTv = v.findViewById(R.id.attend_viewing_detail_not_attended_cnt_tv);
        mAttendanceHalfAttendedCntTv = v.findViewById(R.id.attend_viewing_detail_half_attended_cnt_tv);
        mAttendanceLatenessCntTv = v.findViewById(R.id.attend_viewing_detail_lateness_cnt_tv);
        mAttendanceEarlyLeaveCntTv = v.findViewById(R.id.attend_viewing_detail_early_leave_cnt_tv);
        mAttendanceRestLectureCntTv = v.findViewById(R.id.attend_viewing_detail_rest_lecture_cnt_tv);

        mAttendanceTotalBlockLL = v.findViewById(R.id.attend_viewing_detail_total_block_ll);
        mAttendanceAttendedBlockLL = v.findViewById(R.id.attend_viewing_detail_attended_block_ll);
        mAttendanceNotAttendedBlockLL = v.findViewById(R.id.attend_viewing_detail_not_attended_block_ll);
        mAttendanceHalfAttendedBlockLL = v.findViewById(R.id.attend_viewing_detail_half_attended_block_ll);
        mAttendanceLatenessBlockLL = v.findViewById(R.id.attend_viewing_detail_lateness_block_ll);
        mAttendanceEarlyLeaveLL = v.findViewById(R.id.attend_viewing_detail_early_leave_block_ll);
        mAttendanceRestLectureLL = v.findViewById(R.id.attend_viewing_detail_rest_lecture_block_ll);

        mAttendanceListBlockLL = v.findViewById(R.id.attendance_viewing_detail_list_block_ll);
        mAttendanceNoLectureBlockRL = v.findViewById(R.id.attendance_no_lecture_rl);
        mViewingDetailLv = v.findViewById(R.id.attendance_viewing_detail_list);
        mAttendanceLectureCellLL = v.findViewById(R.id.attendance_viewing_lecture_detail_cell_ll);
        mAttendanceLectureCellLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        mAttendanceTotalBlockLL.setOnClickListener(mSortMethodBlockClickListener);
        mAttendanceAttendedBlockLL.setOnClickListener(mSortMethodBlockClickListener);
        mAttendanceNotAttendedBlockLL.setOnClickListener(mSortMethodBlockClickListener);
        mAttendanceHalfAttendedBlockLL.setOnClickListener(mSortMethodBlockClickListener);
        mAttendanceLatenessBlockLL.setOnClickListener(mSortMethodBlockClickListener);
        mAttendanceEarlyLeaveLL.setOnClickListener(mSortMethodBlockClickListener);
        mAttendanceRestLectureLL.setOnClickListener(mSortMethodBlockClickListener);

        mAttendanceViewingDetailUnitNameTv.setText(mLecItem.curriculum_nm);
        mAttendanceViewingLocationTv.setText(mLecItem.roomNm);
        mAttendanceViewingDetailProfTv.setText(mLecItem.teacherNm);
        // Joins the two times with "~" and no spaces. For example, a start of "0900" and an end of
        // "1015" display as "0900~1015".
        mAttendanceViewingDetailTimeRangeTv.setText(mLecItem.lecture_start_time+"~"+mLecItem.lecture_end_time);

        mViewingDetailAllItems = new ArrayList<>();
        mViewingDetailItems = new ArrayList<>();
        mViewingDetailAdapter = new AttendanceViewingDetailListAdapter(getContext(), mViewingDetailItems);
        mViewingDetailAdapter.setOnAttendanceViewingDetailListEventListener(new AttendanceViewingDetailListAdapter.OnAttendanceViewingDetailListEventListener() {
            @Override
            public void onListItemSelected(int section, int position, AttendViewingDetailItem item) {
                // Only calls with position 0 are acted on; any other position is ignored. The cast
                // assumes the item is a lecture record, which is the only item type this class
                // ever adds.
                if(position == 0){
                    AttendLectureViewingDetailItem lecDetailItem = (AttendLectureViewingDetailItem)item;
                    // A record with attend type 1 and an objection status below 2 cannot be
                    // contested, so the message is shown instead. parseInt only runs when the type
                    // is 1, because && stops early otherwise. For type 1, objection_status must
                    // therefore parse as an int.
                    if(lecDetailItem.attend_type.equalsIgnoreCase("1") && (Integer.parseInt(lecDetailItem.objection_status) < 2)){
                        say(getString(R.string.attendance_list_error));
                        Toast.makeText(getContext(),getString(R.string.attendance_list_error),Toast.LENGTH_SHORT).show();
                    }else if(lecDetailItem.attend_type.equalsIgnoreCase("5")){
                        // For attend type 5, the supplementary-class plan is requested using this
                        // record's class number and week rather than opening the objection form.
                        StringBuilder URL = new StringBuilder(UniversityInformation.getInstance(getContext()).getUniversityUrl()).append("/sacApp2/supplementList.do");
                        requestSupplementLectureList(URL.toString(),lecDetailItem.class_no,String.valueOf(lecDetailItem.lecture_week));
                    }else if(("-1").equalsIgnoreCase(lecDetailItem.objection_status)) {
                        say(getString(R.string.attendance_list_expired_error));
                        Toast.makeText(getContext(),getString(R.string.attendance_list_expired_error),Toast.LENGTH_SHORT).show();
                    }else{
                        // Every other record opens the objection form with the cascade flag off.
                        moveToObjectionForm(lecDetailItem,false);
                    }
                }
            }
        });
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        mViewingDetailLv.setLayoutManager(layoutManager);
        mViewingDetailLv.setItemAnimator(new DefaultItemAnimator());
        mViewingDetailLv.setAdapter(mViewingDetailAdapter);
    }

    /**
     * Posts the lecture, class number and week, and shows the reply in an AlertDialog titled with
     * the supplementary tag. The loading dialog is dismissed in the finally block on success or
     * parse failure, and in the error listener otherwise.
     */
    private void requestSupplementLectureList(String requestUrl,String class_no,String lecture_week){
        mLoadingDialog = ProgressDialog.show(getContext(),getString(R.string.attendance_list_header_title),getString(R.string.attendance_list_searching) + "\n" + getString(R.string.waiting));
        StringRequest stringRequest = new StringRequest(Request.Method.POST, requestUrl, new Response.Listener<String>(){

            @Override
            public void onResponse(String response) {
                try {
                    // The dialog is built before the JSON is parsed so that every result branch
                    // only has to set its message. It is shown once, after the switch.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setTitle(getString(R.string.supp_dialog_tag));
                    dialog.setPositiveButton(getString(R.string.ok),null);
                    JSONObject responseObject = new JSONObject(response);
                    // optInt returns 0 when "result" is missing or not a number, so such a reply
                    // takes the case 0 path.
                    int result = responseObject.optInt("result");
                    switch(result){
                        case 1:
                            JSONArray valueArray=responseObject.optJSONArray("value");
                            // A null or empty "value" array and result 2 all show the same no-plan
                            // message.
                            if(valueArray != null){
                                StringBuilder builder = new StringBuilder("");
                                if(valueArray.length() > 0){
                                    // A single formatter is reused for the whole loop, switching
                                    // between the input and the output pattern.
                                    SimpleDateFormat sdf = new SimpleDateFormat();
                                    for(int i=0;i<valueArray.length();i++){
                                        // The pattern is reset at the top of each pass because the
                                        // previous pass left the output pattern applied after
                                        // formatting. Without this reset, every entry after the
                                        // first would fail to parse.
                                        sdf.applyPattern("yyyyMMddHHmmss");
                                        String start_time = valueArray.optJSONObject(i).optString("start_time");
                                        String end_time = valueArray.optJSONObject(i).optString("end_time");
                                        String roomName = valueArray.optJSONObject(i).optString("room_nm");
                                        try{
                                            Date startDate = sdf.parse(start_time);
                                            Date endDate = sdf.parse(end_time);
                                            // Applied only after both times have parsed. A
                                            // fourteen-digit yyyyMMddHHmmss input thus comes out
                                            // as "yyyy-MM-dd HH:mm" with the seconds dropped.
                                            sdf.applyPattern("yyyy-MM-dd HH:mm");
                                            builder.append(sdf.format(startDate)+ " ~ "+sdf.format(endDate) +"\n");
                                            builder.append(roomName);
                                            // blank line between entries, not after the last one
                                            if(i<valueArray.length()-1){
                                                builder.append("\n\n");
                                            }
                                        }catch(Exception e){
                                            // An entry with an unparsable time is logged and
                                            // skipped, so it adds nothing to the message; the
                                            // other entries are still shown.
                                            ULog.e("failed to parse supplement lecture date "+e.getMessage());
                                        }
                                    }
                                }else{
                                    builder.append(getString(R.string.supp_dialog_no_plan));
                                }
                                dialog.setMessage(builder.toString());
                            }else{
                                dialog.setMessage(getString(R.string.supp_dialog_no_plan));
                            }
                            break;
                        // Result 2 means no supplementary plan exists, so the no-plan message is
                        // used.
                        case 2:
                            dialog.setMessage(getString(R.string.supp_dialog_no_plan));
                            break;
                        case 0:
                            // optString returns "" when "value" is missing, which leads to the
                            // generic network error below.
                            String result_msg = responseObject.optString("value");
                            if(!TextUtils.isEmpty(result_msg)){
                                // Either of these two codes logs the user out through
                                // tokenInvalidProc; all other codes are mapped to a message by
                                // CommonUtil.
                                if("error.api.tokeninvalid".equalsIgnoreCase(result_msg) ||
                                        "error.api.incorrect_phone".equalsIgnoreCase(result_msg)){
                                    tokenInvalidProc();
                                }else{
                                    String alertMsg = CommonUtil.getResultMsgResFromResultString(result_msg,getContext());
                                    say(alertMsg);
                                    Toast.makeText(getContext(),alertMsg,Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(),getString(R.string.network_error),Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                    // tokenInvalidProc finishes the activity, so after a logout this check keeps
                    // the dialog from being shown. In the other case 0 branches and for unknown
                    // result codes, the dialog has a title but no message.
                    if(!getActivity().isFinishing()){
                        dialog.show();
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    // Runs on every outcome of onResponse, including JSON errors caught above.
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A VolleyError with an empty message gets the rest-error text, and any other
                // error gets the network-error text.
                if(TextUtils.isEmpty(error.getMessage())){
                    say(getString(R.string.attendance_list_rest_error));
                    Toast.makeText(getContext(),getString(R.string.attendance_list_rest_error),Toast.LENGTH_SHORT).show();
                }else{
                    say(getString(R.string.network_error));
                    Toast.makeText(getContext(),getString(R.string.network_error),Toast.LENGTH_SHORT).show();
                }
                dismissLoadingDialog();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // The form fields the server reads: token, lno from mLecItem, cno, lecture_week
                // and locale.
                Map<String,String> params = new HashMap<String, String>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("lno",String.valueOf(mLecItem.lecture_no));
                params.put("cno",class_no);
                params.put("lecture_week",lecture_week);
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                // keep the token out of the log
                Map<String,String> logParams = new HashMap<String, String>(params);
                logParams.remove("token");
                ULog.e("data : "+logParams.toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }
        };
        // mPolicy and mRequestQueue come from BaseFragment; the request is sent asynchronously,
        // and its listeners run later.
        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * Orders lecture records by class_no as an integer, highest first. It returns at once for a
     * null or empty list.
     */
    private void sortAttendListItemWithClassNo(ArrayList<AttendViewingDetailItem> list){
        if(list == null || list.size() == 0){
            return;
        }

        Collections.sort(list, new Comparator<AttendViewingDetailItem>() {
            @Override
            public int compare(AttendViewingDetailItem item1, AttendViewingDetailItem item2) {
                // Any pair that includes a non-lecture item compares as equal, so such items keep
                // their relative order.
                if(item1 instanceof AttendLectureViewingDetailItem && item2 instanceof AttendLectureViewingDetailItem) {
                    AttendLectureViewingDetailItem o1 = (AttendLectureViewingDetailItem) item1;
                    AttendLectureViewingDetailItem o2 = (AttendLectureViewingDetailItem) item2;
                    // class_no must parse as an int. Otherwise NumberFormatException leaves
                    // onResponse through its catch, which reports it and redraws the cleared lists.
                    int class_no1 = Integer.parseInt(o1.class_no);
                    int class_no2 = Integer.parseInt(o2.class_no);
                    // Returning 1 when the first number is smaller puts larger numbers first. For
                    // example, comparing 3 with 5 gives 1, so 5 sorts ahead of 3.
                    if (class_no1 < class_no2) {
                        return 1;
                    } else if (class_no2 < class_no1) {
                        return -1;
                    } else {
                        return 0;
                    }
                }else{
                    return 0;
                }
            }
        });
    }

    /**
     * Orders lecture records by lecture_week, highest first. Because Collections.sort is stable,
     * records with the same week keep the class_no order set by the earlier sort.
     */
    private void sortAttendListItemWithWeek(ArrayList<AttendViewingDetailItem> list){
        if(list == null || list.size() == 0){
            return;
        }

        Collections.sort(list, new Comparator<AttendViewingDetailItem>() {
            @Override
            public int compare(AttendViewingDetailItem item1, AttendViewingDetailItem item2) {
                if(item1 instanceof AttendLectureViewingDetailItem && item2 instanceof AttendLectureViewingDetailItem) {
                    AttendLectureViewingDetailItem o1 = (AttendLectureViewingDetailItem) item1;
                    AttendLectureViewingDetailItem o2 = (AttendLectureViewingDetailItem) item2;
                    int week1 = o1.lecture_week;
                    int week2 = o2.lecture_week;
                    // For example, records (week 1, class 3), (week 2, class 1) and (week 1, class
                    // 5) become (1,5), (1,3), (2,1) after the class sort. They then become (2,1),
                    // (1,5), (1,3) after this week sort.
                    if (week1 < week2) {
                        return 1;
                    } else if (week2 < week1) {
                        return -1;
                    } else {
                        return 0;
                    }
                }else{
                    return 0;
                }
            }
        });
    }

    /**
     * Opens ObjectionActivity with both the lecture and the chosen record as extras.
     * Intent.putExtra accepts these objects, so both are Serializable or Parcelable. The only
     * caller here passes false for the cascade flag.
     */
    private void moveToObjectionForm(AttendLectureViewingDetailItem item,boolean cascadingFlag){
        Intent intent = new Intent(getContext(), ObjectionActivity.class);
        // If an ObjectionActivity is already in the task, CLEAR_TOP removes the activities above
        // it, and SINGLE_TOP delivers this intent to that instance rather than creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("LEC_ITEM",mLecItem);
        intent.putExtra("LEC_DETAIL_ITEM",item);
        intent.putExtra("OBJECTION_CASCADE_FLAG",cascadingFlag);
        startActivity(intent);
    }

    private void showTabHint(int id){
        // getString requires the fragment to be attached, so hints are skipped when it is not. The
        // filter still runs in that case.
        if(!isAdded()){
            return;
        }

        // Each block id produces its own hint, which is passed to say and also shown as a short
        // toast; an unknown id does nothing.
        switch(id){
            case R.id.attend_viewing_detail_total_block_ll:
                say(getString(R.string.attend_viewing_detail_subj_total_hint));
                Toast.makeText(getContext(),getString(R.string.attend_viewing_detail_subj_total_hint),Toast.LENGTH_SHORT).show();
                break;
            case R.id.attend_viewing_detail_attended_block_ll:
                say(getString(R.string.attend_viewing_detail_subj_attended_hint));
                Toast.makeText(getContext(),getString(R.string.attend_viewing_detail_subj_attended_hint),Toast.LENGTH_SHORT).show();
                break;
            case R.id.attend_viewing_detail_not_attended_block_ll:
                say(getString(R.string.attend_viewing_detail_subj_not_attended_hint));
                Toast.makeText(getContext(),getString(R.string.attend_viewing_detail_subj_not_attended_hint),Toast.LENGTH_SHORT).show();
                break;
            case R.id.attend_viewing_detail_half_attended_block_ll:
                say(getString(R.string.attend_viewing_detail_subj_half_attended_hint));
                Toast.makeText(getContext(),getString(R.string.attend_viewing_detail_subj_half_attended_hint),Toast.LENGTH_SHORT).show();
                break;
            case R.id.attend_viewing_detail_lateness_block_ll:
                say(getString(R.string.attend_viewing_detail_subj_lateness_hint));
                Toast.makeText(getContext(),getString(R.string.attend_viewing_detail_subj_lateness_hint),Toast.LENGTH_SHORT).show();
                break;
            case R.id.attend_viewing_detail_early_leave_block_ll:
                say(getString(R.string.attend_viewing_detail_subj_early_leave_hint));
                Toast.makeText(getContext(),getString(R.string.attend_viewing_detail_subj_early_leave_hint),Toast.LENGTH_SHORT).show();
                break;
            case R.id.attend_viewing_detail_rest_lecture_block_ll:
                say(getString(R.string.attend_viewing_detail_subj_rest_lecture_hint));
                Toast.makeText(getContext(),getString(R.string.attend_viewing_detail_subj_rest_lecture_hint),Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Returns a new list holding, in their sorted order, the lecture records whose attend_type
     * matches case-insensitively. Non-lecture items are skipped. The result is empty if nothing
     * matches or no response has arrived yet.
     */
    private ArrayList<AttendViewingDetailItem> getItemArrayAtAttendType(String attendType){
        ArrayList<AttendViewingDetailItem> arrayList = new ArrayList<>();
        for(AttendViewingDetailItem item:mViewingDetailAllItems){
            if(item instanceof AttendLectureViewingDetailItem){
                AttendLectureViewingDetailItem lecViewingDetailItem = (AttendLectureViewingDetailItem)item;
                if(lecViewingDetailItem.attend_type.equalsIgnoreCase(attendType)){
                    arrayList.add(lecViewingDetailItem);
                }
            }
        }
        return arrayList;
    }

    /**
     * Posts lno, token and locale, and rebuilds both lists and all seven counters from the reply.
     * The full list is sorted and copied into the shown list, which resets any filter the user had
     * chosen back to showing all records.
     */
    private void requestAttendanceResultList(String requestUrl){
        mLoadingDialog = ProgressDialog.show(getContext(),getString(R.string.attendance_list_header_title),getString(R.string.attendance_list_searching) + "\n" + getString(R.string.waiting));
        StringRequest stringRequest = new StringRequest(Request.Method.POST, requestUrl, new Response.Listener<String>(){

            @Override
            public void onResponse(String response) {
                try {
                    // Both lists are emptied before parsing, so a failed or empty reply leaves no
                    // rows from the previous response. The adapter is notified of this in the
                    // finally block.
                    mViewingDetailAllItems.clear();
                    mViewingDetailItems.clear();
                    JSONObject responseObject = new JSONObject(response);
                    int result = responseObject.optInt("result");
                    switch(result){
                        case 1:
                            JSONArray valueArray=responseObject.optJSONArray("value");
                            // A null "value" with result 1 counts as no data and shows the
                            // no-lecture block.
                            if(valueArray != null){
                                int total_cnt = 0;
                                int attend_cnt = 0;
                                int not_attend_cnt = 0;
                                int half_attend_cnt = 0;
                                int late_cnt = 0;
                                int earlyleave_cnt = 0;
                                int rest_lecture_cnt = 0;
                                // Counts are accumulated while parsing. For example, attend types
                                // "1", "1", "4" and "7" give a total of 4, attended 2, not
                                // attended 1 and every other counter 0. An unknown code adds only
                                // to the total.
                                for(int i=0;i<valueArray.length();i++){
                                    AttendLectureViewingDetailItem lectureViewingDetailItem = new AttendLectureViewingDetailItem();
                                    lectureViewingDetailItem.type = 0;
                                    // Missing fields become 0 for lecture_week and "" for the
                                    // strings, so attend_type is never null for the comparisons in
                                    // this class.
                                    lectureViewingDetailItem.lecture_week = valueArray.optJSONObject(i).optInt("lecture_week");
                                    lectureViewingDetailItem.attend_type = valueArray.optJSONObject(i).optString("attend_type");
                                    lectureViewingDetailItem.class_no = valueArray.optJSONObject(i).optString("class_no");
                                    lectureViewingDetailItem.objection_status = valueArray.optJSONObject(i).optString("objection_status");
                                    lectureViewingDetailItem.attend_time = valueArray.optJSONObject(i).optString("attend_time");
                                    lectureViewingDetailItem.leave_time = valueArray.optJSONObject(i).optString("leave_time");
                                    total_cnt++;
                                    if(lectureViewingDetailItem.attend_type.equalsIgnoreCase("1")) {
                                        attend_cnt++;
                                    }else if(lectureViewingDetailItem.attend_type.equalsIgnoreCase("4")) {
                                        not_attend_cnt++;
                                    }else if(lectureViewingDetailItem.attend_type.equalsIgnoreCase("2")){
                                        late_cnt++;
                                    }else if(lectureViewingDetailItem.attend_type.equalsIgnoreCase("3")){
                                        earlyleave_cnt++;
                                    }else if(lectureViewingDetailItem.attend_type.equalsIgnoreCase("5")){
                                        rest_lecture_cnt++;
                                    }else if(lectureViewingDetailItem.attend_type.equalsIgnoreCase("6")){
                                        half_attend_cnt++;
                                    }
                                    // Each record is added whatever its attend type, so the total
                                    // block shows records that no other block shows.
                                    mViewingDetailAllItems.add(lectureViewingDetailItem);
                                }
                                // stable sorts: newest week first, then highest class number within a week
                                sortAttendListItemWithClassNo(mViewingDetailAllItems);
                                sortAttendListItemWithWeek(mViewingDetailAllItems);
                                // The shown list starts as a copy of the full sorted list, which
                                // matches the total block.
                                mViewingDetailItems.addAll(mViewingDetailAllItems);

                                // Counters are written only on this path. With result 2, result 0
                                // or an exception they keep their previous values.
                                mAttendanceTotalCntTv.setText(String.valueOf(total_cnt));
                                mAttendanceAttendedCntTv.setText(String.valueOf(attend_cnt));
                                mAttendanceNotAttendedCntTv.setText(String.valueOf(not_attend_cnt));
                                mAttendanceHalfAttendedCntTv.setText(String.valueOf(half_attend_cnt));
                                mAttendanceLatenessCntTv.setText(String.valueOf(late_cnt));
                                mAttendanceEarlyLeaveCntTv.setText(String.valueOf(earlyleave_cnt));
                                mAttendanceRestLectureCntTv.setText(String.valueOf(rest_lecture_cnt));
                                mViewingDetailAdapter.notifyDataSetChanged();
                                mAttendanceListBlockLL.setVisibility(View.VISIBLE);
                                mAttendanceNoLectureBlockRL.setVisibility(View.GONE);
                            }else{
                                say(getString(R.string.no_data));
                                Toast.makeText(getContext(),getString(R.string.no_data),Toast.LENGTH_SHORT).show();
                                mAttendanceListBlockLL.setVisibility(View.GONE);
                                mAttendanceNoLectureBlockRL.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Result 2 means there is no attendance history. Only say is called here,
                        // with no toast, and the no-lecture block is shown.
                        case 2:
                            say(getString(R.string.tts_no_attend_history));
                            mAttendanceListBlockLL.setVisibility(View.GONE);
                            mAttendanceNoLectureBlockRL.setVisibility(View.VISIBLE);
                            break;
                        case 0:
                            // Handled the same way as in the supplementary request: token or phone
                            // codes log the user out, other codes are mapped to a message, and an
                            // empty value means a network error.
                            String result_msg = responseObject.optString("value");
                            if(!TextUtils.isEmpty(result_msg)){
                                if("error.api.tokeninvalid".equalsIgnoreCase(result_msg) ||
                                        "error.api.incorrect_phone".equalsIgnoreCase(result_msg)){
                                    tokenInvalidProc();
                                }else{
                                    String alertMsg = CommonUtil.getResultMsgResFromResultString(result_msg,getContext());
                                    say(alertMsg);
                                    Toast.makeText(getContext(),alertMsg,Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 출결조회 통신 실패 , result : "+result+" msg : "+result_msg.toString());
                                }
                            }else{
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(),getString(R.string.network_error),Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    // A JSON error or a class_no parse failure during sorting ends up here. The
                    // lists have already been cleared, so the screen shows no rows.
                    say(getString(R.string.network_error));
                    Toast.makeText(getContext(),getString(R.string.network_error),Toast.LENGTH_SHORT).show();
                }finally{
                    // The lists were cleared above, so the adapter is told on every path.
                    mViewingDetailAdapter.notifyDataSetChanged();
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure shows the network error. The lists are not cleared on this
                // path, so the previous rows stay on screen.
                say(getString(R.string.network_error));
                Toast.makeText(getContext(),getString(R.string.network_error),Toast.LENGTH_SHORT).show();
                dismissLoadingDialog();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // The same parameters as the supplementary request except cno and lecture_week,
                // which belong to a single record.
                Map<String,String> params = new HashMap<String, String>();
                params.put("lno",String.valueOf(mLecItem.lecture_no));
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }
        };
        // The request goes onto the same shared queue with the same retry policy as the
        // supplementary request.
        stringRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringRequest);
    }

    /**
     * Logs the user out. It dismisses the progress dialog, clears the stored user data, resets the
     * last update date to null, and restarts at RegistStudActivity. The context is used before the
     * activity finishes.
     */
    private void tokenInvalidProc(){
        dismissLoadingDialog();
        say(getResources().getString(R.string.error_api_tokeninvalid));
        UserInformation.getInstance(getContext()).clearData();
        Setting.getInstance(getContext()).setLastUpdateDate(null);
        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK with CLEAR_TASK starts a fresh task, so Back cannot return to this screen after
        // the logout.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Entry point for loading or reloading the attendance list. The URL is the university base URL
     * followed by the attendList.do path.
     */
    public void refreshList(){
        say(getResources().getString(R.string.reload));
        // Any dialog still showing from an earlier request is dismissed here.
        // requestAttendanceResultList overwrites mLoadingDialog, which would otherwise lose the
        // only reference to it.
        dismissLoadingDialog();
        StringBuilder URL = new StringBuilder(UniversityInformation.getInstance(getContext()).getUniversityUrl()).append("/sacApp2/attendList.do");
        requestAttendanceResultList(URL.toString());
    }

    /**
     * Does nothing before the first request, when the field is still null, or when the dialog is
     * already gone, so every path can call it more than once.
     */
    private void dismissLoadingDialog(){
        if(mLoadingDialog != null){
            if(mLoadingDialog.isShowing()){
                mLoadingDialog.dismiss();
            }
        }
    }
}
