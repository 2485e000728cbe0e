/*
 * Lets a student file an objection against the attendance record of one lecture week, or read the
 * outcome of an objection already filed, by sending Volley POST requests to the university server.
 * Building the view wires up the entry and result panels and attaches the reason spinner to
 * mSpinnerItemArr. It then asks objectionDetail.do for the current state at once. The
 * objection_status in that reply picks the panel: 1 fills the spinner for a new entry, and 2 or 3
 * fills the read-only result fields. The save button checks the form, asks for confirmation and
 * posts to objection.do, while a token or phone error from either request sends the user back to
 * registration through tokenInvalidProc.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.ObjectionReasonSpinnerAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_AttendViewingList.AttendLectureViewingItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_ObjectionCode.ObjectionReasonSpinnerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses mRequestQueue, mPolicy and say from BaseFragment. Both requests read mLecItem and
 * mLecDetailItem in getParams, so these must be set through the three-argument constructor before
 * the view is created.
 */
public class ObjectionFragment extends BaseFragment{

    /**
     * The lecture and the week being objected to. Their lecture_no, class_no, lecture_week,
     * attend_type and objection_status are copied into the request parameters.
     */
    private AttendLectureViewingItem mLecItem;
    private AttendLectureViewingDetailItem mLecDetailItem;
    /**
     * Sent as is_cascade_yn: Y when true and N when false.
     */
    private boolean mIsCascade;

    private LinearLayout mEntryLL;

    private Spinner mEntryReasonSpinner;
    private EditText mEntryReasonContentsEt;
    private Button mObjectionSaveBtn;
    private Button mObjectionCancelBtn;

    private LinearLayout mResultLL;
    private EditText mResultStatusEt;
    private EditText mResultReasonEt;
    private EditText mResultReasonContentsEt;
    private EditText mResultResultContentsEt;
    private Button mObjectionCloseBtn;

    /**
     * Backing list of the reason spinner. Once the detail reply fills it, index 0 holds a
     * placeholder with an empty code. It stays empty if objection_cd_list is missing.
     */
    private ArrayList<ObjectionReasonSpinnerItem> mSpinnerItemArr = new ArrayList<>();


    private ObjectionReasonSpinnerAdapter mReasonSpinnerAdapter;

    private ObjectionReasonSpinnerItem mCurrentReasonItem;   // 선택된 이의신청 사유 항목

    /**
     * Progress dialog shared by both requests. Each request replaces it when it starts, and its
     * response or error path dismisses it.
     */
    private ProgressDialog mLoadingDialog;


    /**
     * Leaves mLecItem, mLecDetailItem and mIsCascade at their defaults; only the other constructor
     * supplies them.
     */
    public ObjectionFragment(){}

    public ObjectionFragment(AttendLectureViewingItem item, AttendLectureViewingDetailItem detailItem, boolean isCascade){
        mLecItem = item;
        mLecDetailItem = detailItem;
        mIsCascade = isCascade;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout parameters are not applied to the
        // root view.
        View root = inflater.inflate(R.layout.objection_fragment, null);
        bindEvent(root);
        return root;
    }

    /**
     * Looks up every view, installs the listeners and the spinner adapter, and starts the detail
     * request only at the end. This way the panels and the spinner are ready before any response
     * can touch them.
     */
    private void bindEvent(View root) {
        mEntryLL = root.findViewById(R.id.objection_entry_ll);

        mEntryReasonSpinner = root.findViewById(R.id.objection_reason_entry_spinner);
        mEntryReasonContentsEt = root.findViewById(R.id.objection_entry_reason_contents_et);
        mObjectionSaveBtn = root.findViewById(R.id.objection_save_btn);

        mObjectionCancelBtn = root.findViewById(R.id.objection_cancel_btn);

        mResultLL = root.findViewById(R.id.objection_result_ll);
        mResultStatusEt = root.findViewById(R.id.objection_result_status_et);
        mResultReasonEt = root.findViewById(R.id.objection_result_reason_et);
        mResultReasonContentsEt = root.findViewById(R.id.objection_result_reason_contents_et);
        mResultResultContentsEt = root.findViewById(R.id.objection_result_result_contents_et);
        mObjectionCloseBtn = root.findViewById(R.id.objection_result_close_btn);

        mEntryReasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the chosen row for getParams of the save request. The placeholder at
                // position 0 has an empty code, and the save button rejects that before anything
                // is sent.
                mCurrentReasonItem = mSpinnerItemArr.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The checks run in order: a reason must be chosen, then the detail text must be
        // non-empty. Only after both pass is the confirmation dialog built.
        mObjectionSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 이의신청 저장
                if(mEntryReasonSpinner.getSelectedItemPosition() < 0
                        || TextUtils.isEmpty(mSpinnerItemArr.get(mEntryReasonSpinner.getSelectedItemPosition()).objectionReasonCode)){
                    // An empty spinner (no reason list came) or an empty code, which means the
                    // placeholder at index 0 is still selected. Validation stops here before any
                    // dialog is shown.
                    say(getContext().getString(R.string.objection_no_reason));
                    Toast.makeText(getContext(), getContext().getString(R.string.objection_no_reason), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The text is checked only for emptiness, so a text of spaces alone passes.
                if(TextUtils.isEmpty(mEntryReasonContentsEt.getText().toString())){
                    say(getContext().getString(R.string.objection_reason_warning));
                    Toast.makeText(getContext(), getContext().getString(R.string.objection_reason_warning), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only the positive button leads to requestObjectionSave. The negative button and
                // a back-press cancel just announce the cancel and leave the form as it is.
                say(getString(R.string.objection_save_tag));
                AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
                dlg.setTitle(getString(R.string.dialog_tag));
                dlg.setMessage(getString(R.string.objection_save_tag));
                dlg.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        say(getString(R.string.confirm_btn));
                        // 이의신청 하기
                        requestObjectionSave();
                    }
                });
                dlg.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        say(getString(R.string.cancel_btn));
                    }
                });
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        say(getString(R.string.cancel_btn));
                    }
                });
                // The dialog is skipped when the host activity is already finishing, so a tap
                // during shutdown saves nothing.
                if(!getActivity().isFinishing()){
                    dlg.show();
                }
            }
        });

        // Asks before the form is discarded. Confirming finishes the whole host activity, not only
        // this fragment.
        mObjectionCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 취소
                say(getString(R.string.objection_cancel_tag));
                AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
                dlg.setTitle(getString(R.string.dialog_tag));
                dlg.setMessage(getString(R.string.objection_cancel_tag));
                dlg.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        say(getString(R.string.confirm_btn));
                        getActivity().finish();
                    }
                });
                dlg.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        say(getString(R.string.cancel_btn));
                    }
                });
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        say(getString(R.string.cancel_btn));
                    }
                });
                dlg.show();
            }
        });

        // Used from the result panel, where there is nothing to save, so it finishes the activity
        // without asking.
        mObjectionCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 이의신청 화면 닫기
                say(getString(R.string.close_btn));
                getActivity().finish();
            }
        });

        // The adapter gets mSpinnerItemArr itself. The detail response later clears and refills
        // that same list and then notifies this adapter, so the field must keep pointing to this
        // one list object.
        mReasonSpinnerAdapter = new ObjectionReasonSpinnerAdapter(getContext(), android.R.layout.simple_spinner_item, mSpinnerItemArr);
        mEntryReasonSpinner.setAdapter(mReasonSpinnerAdapter);

        // Runs last, so every view and the adapter above are in place when the response arrives.
        requestObjectionDetail();
    }

    // 이의신청 등록 (서버와 통신)
    private void requestObjectionSave(){
        // Reached only from the confirmation dialog, after the spinner choice and the detail text
        // have been checked.
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress),
                getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        String currentUnivUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();
        // The path is added to the university base URL stored on this device, the same base the
        // detail request uses.
        StringRequest request = new StringRequest(Request.Method.POST, currentUnivUrl + "/sacApp2/objection.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    ULog.i("responseObjectionSave : " + response.toString());
                    JSONObject jsonObject = new JSONObject(response);
                    // optInt gives 0 when result is missing or is not a number, so such a reply
                    // falls into the error branch. A value other than 0, 1 or 2 matches no case,
                    // and only the dialog is dismissed.
                    int result = jsonObject.optInt("result");
                    switch(result){
                        case 1:
                            // 이의신청을 성공적으로 마치면 Activity를 종료한다.
                            say(getString(R.string.objection_saved));
                            AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
                            dlg.setTitle(getString(R.string.dialog_tag));
                            dlg.setMessage(getString(R.string.objection_saved));
                            // Not cancelable, so after a successful save the only way out is the
                            // confirm button, which finishes the activity.
                            dlg.setCancelable(false);
                            dlg.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    say(getString(R.string.confirm_btn));
                                    getActivity().finish();
                                }
                            });
                            if(!getActivity().isFinishing()){
                                dlg.show();
                            }
                            break;
                        case 0:
                            // 웹서비스에서 오류가 발생한 경우
                            String errorStr = jsonObject.optString("value");
                            // value carries an error key. An empty key is treated as a network
                            // error.
                            if(!TextUtils.isEmpty(errorStr)){
                                // Either key means the stored login can no longer be used, so the
                                // user is sent to registration instead of seeing a message.
                                if("error.api.tokeninvalid".equalsIgnoreCase(errorStr)
                                        || "error.api.incorrect_phone".equalsIgnoreCase(errorStr)){
                                    tokenInvalidProc();
                                }else{
                                    // Any other key is turned into a localized message by
                                    // CommonUtil.
                                    String errMsg = CommonUtil.getResultMsgResFromResultString(errorStr, getContext());
                                    say(errMsg);
                                    Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                ULog.e("[오류] 이의신청 저장 획득 통신 실패 , result : " + result + " msg : " + errorStr.toString());
                            }
                            break;
                        case 2:
                            say(getString(R.string.network_error));
                            Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            ULog.e("[오류] 이의신청 저장 통신 실패");
                            break;
                    }
                }catch(Exception e){
                    ULog.e("[오류] 이의신청 저장 예외 발생 : " + e.getMessage());
                    say(getString(R.string.network_error));
                }finally{
                    // Runs after every branch, including the catch for a reply that does not
                    // parse, so the progress dialog is closed after any reply.
                    if(mLoadingDialog != null && mLoadingDialog.isShowing()){
                        mLoadingDialog.dismiss();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Called when the request fails once the retry policy is used up. The success
                // listener does not run then, so the loading dialog is dismissed here.
                say(getString(R.string.network_error));
                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();

                if(mLoadingDialog != null && mLoadingDialog.isShowing()){
                    mLoadingDialog.dismiss();
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the POST body, so the spinner choice and the
                // text are read at send time, not when the request object is created.
                Map<String, String> params = new HashMap<>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("lno", String.valueOf(mLecItem.lecture_no));
                params.put("cno", mLecDetailItem.class_no);
                params.put("lecture_week", String.valueOf(mLecDetailItem.lecture_week));

                // Comes from the last onItemSelected call. The save button has already made sure
                // the selected row has a non-empty code.
                params.put("objection_cd", mCurrentReasonItem.objectionReasonCode);
                params.put("objection_detail", mEntryReasonContentsEt.getText().toString());

                params.put("user_type", "S");
                params.put("attend_type", mLecDetailItem.attend_type);
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                params.put("is_cascade_yn", mIsCascade ? "Y" : "N");
                return params;
            }
        };
        // The request runs asynchronously, and Volley delivers both listeners on the main thread.
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    // 이의신청 상태 받음 (서버와 통신)
    private void requestObjectionDetail(){
        // Called once from bindEvent. The progress dialog stays up until the state reply or an
        // error arrives.
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress),
                getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));

        String currentUnivUrl = UniversityInformation.getInstance(getContext()).getUniversityUrl();
        StringRequest request = new StringRequest(Request.Method.POST, currentUnivUrl + "/sacApp2/objectionDetail.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    ULog.i("responseObjectionDetail : " + response.toString());

                    JSONObject jsonObject = new JSONObject(response);
                    // As in the save reply, a missing or non-numeric result reads as 0.
                    int result = jsonObject.optInt("result");
                    switch(result){
                        case 1:
                            // The fields of the current objection sit under value, while the list
                            // of reason codes sits at the top level of the reply.
                            JSONObject valueObj = jsonObject.optJSONObject("value");
                            if(valueObj != null){
                                String status = valueObj.optString("objection_status");
                                JSONArray reasonCodeArr = jsonObject.optJSONArray("objection_cd_list");

                                // The status must be a non-empty run of digits before
                                // Integer.parseInt. For example, "3" goes on, while "" or "3a"
                                // returns here and leaves both panels as the layout set them. The
                                // finally block still dismisses the dialog.
                                if(TextUtils.isEmpty(status) || !TextUtils.isDigitsOnly(status)){
                                    return;
                                }

                                // 1 shows the entry form, and 2 or 3 show the result panel. Any
                                // other number changes nothing.
                                switch(Integer.parseInt(status)){
                                    case 2:
                                    case 3:
                                        // 이의신청 결과 화면 출력
                                        mEntryLL.setVisibility(View.GONE);
                                        mResultLL.setVisibility(View.VISIBLE);

                                        // Maps each reason code to its display text, so the stored
                                        // objection_cd can be shown as words. An entry without
                                        // code or string throws, and that ends in the catch below.
                                        HashMap<String, String> codeHashMap = new HashMap<>();
                                        if(reasonCodeArr != null){
                                            for(int i = 0; i< reasonCodeArr.length(); i++){
                                                codeHashMap.put(reasonCodeArr.optJSONObject(i).getString("code"), reasonCodeArr.optJSONObject(i).getString("string"));
                                            }
                                        }

                                        String reasonCode = valueObj.optString("objection_cd");
                                        String reasonDetail = valueObj.optString("objection_detail");
                                        String reasonReply = valueObj.optString("objection_reply");

                                        // CommonUtil turns the numeric status into its label.
                                        mResultStatusEt.setText(CommonUtil.getStringFromObjectionCode(getContext(), Integer.parseInt(status)));

                                        if(!TextUtils.isEmpty(reasonCode)){
                                            // Looked up in codeHashMap, so the reason text depends
                                            // on the same reply also carrying objection_cd_list.
                                            mResultReasonEt.setText(codeHashMap.get(reasonCode));
                                        }

                                        // optString returns the text "null" for a JSON null. That
                                        // text is therefore shown as an empty field instead of the
                                        // word null.
                                        if(reasonDetail != null && reasonDetail.equalsIgnoreCase("null")){
                                            mResultReasonContentsEt.setText("");
                                        }else{
                                            if(reasonDetail == null){
                                                mResultReasonContentsEt.setText("");
                                            }else{
                                                mResultReasonContentsEt.setText(reasonDetail);
                                            }
                                        }

                                        // The reply written for the objection gets the same
                                        // handling as the detail above.
                                        if(reasonReply != null && reasonReply.equalsIgnoreCase("null")){
                                            mResultResultContentsEt.setText("");
                                        }else{
                                            if(reasonReply == null){
                                                mResultResultContentsEt.setText("");
                                            }else{
                                                mResultResultContentsEt.setText(reasonReply);
                                            }
                                        }
                                        break;
                                    case 1:

                                        // 이의신청 등록 화면 출력
                                        mEntryLL.setVisibility(View.VISIBLE);
                                        mResultLL.setVisibility(View.GONE);

                                        if(reasonCodeArr != null){
                                            // Cleared first, so a repeated reply does not add a
                                            // second copy of the reasons.
                                            mSpinnerItemArr.clear();

                                            // Placeholder row with an empty code at index 0. With
                                            // two reasons in the reply, the spinner holds three
                                            // rows, and only positions 1 and 2 pass the save
                                            // check.
                                            ObjectionReasonSpinnerItem selectItem = new ObjectionReasonSpinnerItem();
                                            selectItem.objectionReasonCode = "";
                                            selectItem.objectionReasonString = getString(R.string.objection_select_reason);
                                            mSpinnerItemArr.add(selectItem);

                                            for(int i = 0; i< reasonCodeArr.length(); i++){
                                                ObjectionReasonSpinnerItem reasonObj = new ObjectionReasonSpinnerItem();
                                                reasonObj.objectionReasonCode = reasonCodeArr.optJSONObject(i).getString("code");
                                                reasonObj.objectionReasonString = reasonCodeArr.optJSONObject(i).getString("string");
                                                mSpinnerItemArr.add(reasonObj);
                                            }

                                            // Redraws the spinner from the refilled list, with the
                                            // placeholder shown first.
                                            mReasonSpinnerAdapter.notifyDataSetChanged();

                                        }else{
                                            // Without a reason list the spinner stays empty, so
                                            // its selected position is -1 and the save button
                                            // reports that no reason was chosen.
                                            ULog.e("이의신청 상태 획득 통신 실패, objection_cd_list 데이터가 없다.");
                                        }
                                        break;
                                }
                            }else{
                                ULog.e("[오류] 이의신청 상태 획득 통신 실패, value 데이터가 없다.");
                            }
                            break;
                        case 0:
                            // 웹서비스에서 오류가 발생한 경우
                            String errorStr = jsonObject.optString("value");
                            // Handles error keys the same way as the save reply, but here the
                            // mapped message is also logged.
                            if(!TextUtils.isEmpty(errorStr)){
                                if("error.api.tokeninvalid".equalsIgnoreCase(errorStr)
                                        || "error.api.incorrect_phone".equalsIgnoreCase(errorStr)){
                                    tokenInvalidProc();
                                }else{
                                    String errMsg = CommonUtil.getResultMsgResFromResultString(errorStr, getContext());
                                    say(errMsg);
                                    Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
                                    ULog.e("[오류] 이의신청 상태 획득 통신 실패 , result : " + result + " msg : " + errorStr.toString());
                                }
                            }else{
                                say(getString(R.string.network_error));
                                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 2:
                            say(getString(R.string.network_error));
                            Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            ULog.e("[오류] 이의신청 상태 획득 통신 실패");
                            break;
                    }
                }catch(Exception e){
                    // A failure here is only logged, and the user sees no message. The dialog is
                    // still dismissed in finally.
                    ULog.e("[오류] 이의신청 상태 획득 예외 발생 : " + e.getMessage());
                }finally{
                    // Also runs after the early return for a bad status.
                    dismissLoadingDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                say(getString(R.string.network_error));
                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                // The success listener does not run on failure, so the dialog is closed here.
                dismissLoadingDialog();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                params.put("lno", String.valueOf(mLecItem.lecture_no));
                params.put("cno", mLecDetailItem.class_no);
                params.put("lecture_week", String.valueOf(mLecDetailItem.lecture_week));
                // Sends the objection_status already known from the week item, together with the
                // lecture keys.
                params.put("objection_status", mLecDetailItem.objection_status);
                params.put("user_type", "S");
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
        };
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    /**
     * Handles a login that can no longer be used: it dismisses the progress dialog, clears the
     * stored user data and the last update date, and then opens registration.
     */
    private void tokenInvalidProc(){
        say(getString(R.string.error_api_tokeninvalid));
        dismissLoadingDialog();
        UserInformation.getInstance(getContext()).clearData();
        Setting.getInstance(getContext()).setLastUpdateDate(null);
        Intent intent = new Intent(getContext(), RegistStudActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity of the task, so registration
        // starts in a fresh task and back cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Finishes this host activity as well, after registration has been started.
        getActivity().finish();
    }

    /**
     * Does nothing when no dialog was created or it is already closed, so every response path can
     * call it.
     */
    private void dismissLoadingDialog(){
        if(mLoadingDialog != null && mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }
    }
}
