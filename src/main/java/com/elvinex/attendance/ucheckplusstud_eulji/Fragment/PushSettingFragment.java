/*
 * Shows ten on/off notification preferences for the signed-in user, loads them from the university
 * server and posts edited values back. refreshList starts a load through requestUserPref, whose
 * JSON reply parsePushSetting turns into switch items in mPushSettingItemArr, the list handed to
 * the adapter, before the adapter is notified. The save button asks for confirmation, then
 * requestSaveUserPref posts the token with every switch's key and Y/N value; on success
 * mSaveSuccessHandler shows a dialog whose OK reloads the list. mLoadingDialog and mProcessLock
 * are shared by both requests and are both released in dismissLoadingDialog. A reply saying the
 * token is invalid or the phone is incorrect sends the user to re-registration through
 * tokenInvalidProc.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Adapter.PushSettingListAdapter;
import com.elvinex.attendance.ucheckplusstud_eulji.Etc.SimpleDividerItemDecoration;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_PushSetting.PushSettingItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_PushSetting.PushSettingSwitchItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * say, mPolicy and mRequestQueue used below come from BaseFragment.
 */
public class PushSettingFragment extends BaseFragment {
    /**
     * Holds the progress dialog of the latest request; each request replaces it, and
     * dismissLoadingDialog hides it only while it is still showing, so dismissing twice does
     * nothing extra.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * True from refreshList until dismissLoadingDialog runs, so a second refreshList during a load
     * is ignored. Only refreshList sets it; requestSaveUserPref does not check it, but its
     * completion still clears it through dismissLoadingDialog.
     */
    private boolean mProcessLock;
    private RecyclerView mPushSettingLv;
    private PushSettingListAdapter mPushSettingListAdapter;
    /**
     * 설정 항목 모음
     */
    private ArrayList<PushSettingItem> mPushSettingItemArr = new ArrayList<>();

    private Button mPushCancelBtn;
    private Button mPushSaveBtn;

    /**
     * Message 0 is sent after a successful save and shows a confirmation dialog whose OK calls
     * refreshList, so the switches are reloaded from what the server stored. Any other message
     * code only reaches the superclass.
     */
    private Handler mSaveSuccessHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                say(getString(R.string.push_save_success_msg));
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getContext());
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(getString(R.string.push_save_success_msg));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        refreshList();
                    }
                });
                // Skips showing when the host activity is finishing, because a dialog cannot be
                // attached to a window that is being torn down.
                if (!getActivity().isFinishing()) {
                    builder.show();
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.push_setting_fragment, null);
        // Views and listeners must be wired before returning root, since refreshList and
        // parsePushSetting later use mPushSettingLv and mPushSettingListAdapter.
        bindEvent(root);
        return root;
    }

    private void bindEvent(View root) {
        mPushSettingLv = root.findViewById(R.id.qna_article_recycler_list);

        mPushCancelBtn = root.findViewById(R.id.push_setting_cancel_btn);
        mPushSaveBtn = root.findViewById(R.id.push_setting_save_btn);

        // The adapter is built with mPushSettingItemArr; parsePushSetting later clears and refills
        // this same list object instead of assigning a new one, then notifies the adapter.
        mPushSettingListAdapter = new PushSettingListAdapter(mPushSettingItemArr, getContext());
        mPushSettingLv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        mPushSettingLv.setLayoutManager(new LinearLayoutManager(getContext()));
        mPushSettingLv.setItemAnimator(new DefaultItemAnimator());
        mPushSettingLv.setAdapter(mPushSettingListAdapter);
        // Fires when the adapter reports a toggled switch. It only builds and speaks a sentence;
        // nothing is sent to the server here, the values go out when the save button posts them.
        mPushSettingListAdapter.setOnPushSettingEventListener(new PushSettingListAdapter.OnPushSettingEventListener() {
            @Override
            public void onSwitchValueChanged(PushSettingSwitchItem item) {
                // The sentence is the formatted state-change text with the item title, followed by
                // the on phrase when isYn equals Y ignoring case and the off phrase otherwise, so
                // N or any other value picks off.
                StringBuilder sb = new StringBuilder(String.format(getString(R.string.tts_push_item_state_change),
                        item.titleMsg))
                .append(getString(item.isYn.equalsIgnoreCase("Y") ? R.string.tts_push_item_state_on : R.string.tts_push_item_state_off));

                say(sb.toString());
            }
        });
        // Saving always goes through a confirmation dialog; only its OK button calls
        // requestSaveUserPref.
        mPushSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                say(getString(R.string.push_save_confirm_msg));
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getContext());
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(getString(R.string.push_save_confirm_msg));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestSaveUserPref();
                    }
                });
                // A null listener lets Cancel just close the dialog without posting anything.
                builder.setNegativeButton(getString(R.string.cancel_btn), null);
                if (!getActivity().isFinishing()) {
                    builder.show();
                }
            }
        });
        // Closes the host activity, dropping switch changes that were not saved; no request is
        // made.
        mPushCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
    }

    /**
     * Posts the token plus every switch as key=Y/N. Result 1 shows the success dialog through
     * mSaveSuccessHandler. Result 0 shows a message or goes to re-registration. Any other result only
     * closes the loading dialog.
     */
    private void requestSaveUserPref() {
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));
        // The endpoint path is appended to the university's base URL.
        final String URL = UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/saveUserPref.do";
        StringRequest request = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            ULog.i("requestSavePref : " + response.toString());
                            JSONObject obj = new JSONObject(response);
                            // optInt returns 0 when result is missing or not a number, so such
                            // replies take the error branch of case 0, and results other than 0
                            // and 1 fall through to the finally block.
                            int result = obj.optInt("result");

                            switch (result) {
                                case 0:
                                    String value = obj.optString("value");
                                    // An empty or missing value yields the generic network error
                                    // in speech and toast.
                                    if (TextUtils.isEmpty(value)) {
                                        say(getString(R.string.network_error));
                                        Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Both codes, compared ignoring case, mean the stored
                                        // credentials are no longer accepted, so the user is sent
                                        // to register again.
                                        if ("error.api.tokeninvalid".equalsIgnoreCase(value)
                                                || "error.api.incorrect_phone".equalsIgnoreCase(value)) {
                                            tokenInvalidProc();
                                        } else {
                                            // Any other code is turned into a displayable message
                                            // by CommonUtil, then spoken, shown and logged.
                                            String remoteMsg = CommonUtil.getResultMsgResFromResultString(value, getContext());
                                            say(remoteMsg);
                                            Toast.makeText(getContext(), remoteMsg, Toast.LENGTH_SHORT).show();
                                            ULog.e("[오류] 사용자 환경설정 통신 실패 , result : " + result + " msg : " + value.toString());
                                        }
                                    }
                                    break;
                                case 1:
                                    // The success dialog is built by the handler; message 0 is the
                                    // only code it acts on.
                                    mSaveSuccessHandler.sendEmptyMessage(0);
                                    break;
                            }
                        } catch (Exception e) {
                            // A malformed body is only logged here; unlike requestUserPref nothing
                            // is spoken.
                            ULog.e("[오류] 환경설정 목록 예외 발생 : " + e.getMessage());
                        } finally {
                            // Runs on every path, even after tokenInvalidProc has already
                            // dismissed the dialog, so the lock is always released.
                            dismissLoadingDialog();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                say(getString(R.string.network_error));
                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                dismissLoadingDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this while building the request body, so the switches are read as
                // they are at send time, not when the request was created. Example: push_attend_yn
                // with isYn Y and push_etc_yn with an empty isYn give token, push_attend_yn=Y and
                // push_etc_yn=N.
                Map<String, String> params = new HashMap<>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                if (mPushSettingItemArr != null) {
                    for (PushSettingItem item : mPushSettingItemArr) {
                        // Items that are not switches add no parameter.
                        if (item instanceof PushSettingSwitchItem) {
                            PushSettingSwitchItem pushItem = (PushSettingSwitchItem) item;
                            // Each item's key becomes a parameter name; if two items shared a key,
                            // the HashMap would keep the later value.
                            params.put(pushItem.key, TextUtils.isEmpty(pushItem.isYn) ? "N" : pushItem.isYn);
                        }
                    }
                }
                return params;
            }
        };

        // The request only starts once it is added to the queue; the callbacks above run when the
        // reply or error arrives.
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    private void requestUserPref() {
        mLoadingDialog = ProgressDialog.show(getContext(), getString(R.string.system_in_progress), getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));
        // Same base URL as the save request, with the view endpoint; only the token is posted.
        final String URL = UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/viewUserPref.do";
        StringRequest request = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            ULog.i("requestUserPref : " + response.toString());
                            JSONObject obj = new JSONObject(response);
                            // As in the save reply, a missing or non-numeric result reads as 0.
                            int result = obj.optInt("result");

                            switch (result) {
                                case 0: {
                                    String value = obj.optString("value");
                                    if (TextUtils.isEmpty(value)) {
                                        say(getString(R.string.network_error));
                                        Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                    } else {
                                        if ("error.api.tokeninvalid".equalsIgnoreCase(value)
                                                || "error.api.incorrect_phone".equalsIgnoreCase(value)) {
                                            tokenInvalidProc();
                                        } else {
                                            String remoteMsg = CommonUtil.getResultMsgResFromResultString(value, getContext());
                                            say(remoteMsg);
                                            Toast.makeText(getContext(), remoteMsg, Toast.LENGTH_SHORT).show();
                                            ULog.e("[오류] 사용자 환경설정 통신 실패 , result : " + result + " msg : " + value.toString());
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    // A result of 1 without a JSON object in value leaves the
                                    // current list as it was.
                                    JSONObject value = obj.optJSONObject("value");
                                    if (value != null) {
                                        ULog.e("value : " + value.toString());
                                        parsePushSetting(value);
                                    }
                                    break;
                                }
                                // Result 2 means the server holds no settings; the list is not
                                // cleared, only the no-data message is given.
                                case 2: {
                                    say(getString(R.string.no_data));
                                    Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                                    ULog.i("환경설정값이 하나도 없다.");
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            ULog.e("[오류] 환경설정 목록 예외 발생 : " + e.getMessage());
                            // Unlike the save reply, a parsing failure here is also spoken as a
                            // network error.
                            say(getString(R.string.network_error));
                        } finally {
                            dismissLoadingDialog();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 미확정 기능 관련 메세지 출력
                say(getString(R.string.unable_yet_warning));
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getContext());
                // Not cancelable, so the only way out is OK, which leaves this screen.
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(getString(R.string.unable_yet_warning));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        say(getString(R.string.ok));
                        Intent intent = new Intent(getContext(), AttendanceCheckActivity.class);
                        // CLEAR_TOP with SINGLE_TOP removes activities above an existing
                        // AttendanceCheckActivity in the task and reuses that instance instead of
                        // creating a second one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
                if (!getActivity().isFinishing()) {
                    builder.show();
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // The load request posts only the token.
                Map<String, String> params = new HashMap<>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                return params;
            }
        };

        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    /**
     * Rebuilds all ten switch items in a fixed order from the server object, replacing whatever
     * the list held. Each value is normalized: a missing key gives an empty string from optString
     * and becomes N, y or Y becomes Y, and any other text such as 1 becomes N. The key stored in
     * each item is the parameter name getParams later sends back.
     */
    private void parsePushSetting(JSONObject obj) {
        // Clearing first makes a reload replace the items instead of appending a second set.
        mPushSettingItemArr.clear();
        Pair<String, String> push_attend_yn = new Pair<>("push_attend_yn", obj.optString("push_attend_yn"));                         // 출결결과 푸시 여부
        Pair<String, String> push_middle_yn = new Pair<>("push_middle_yn", obj.optString("push_middle_yn"));                        // 중간고사 푸시 여부
        Pair<String, String> push_leave_yn = new Pair<>("push_leave_yn", obj.optString("push_leave_yn"));                          // 휴강 푸시 여부
        Pair<String, String> push_auth_yn = new Pair<>("push_auth_yn", obj.optString("push_auth_yn"));                            // 수업 인증 푸시 여부
        Pair<String, String> push_notify_yn = new Pair<>("push_notify_yn", obj.optString("push_notify_yn"));                        // 알림 푸시 여부
        Pair<String, String> push_supplement_yn = new Pair<>("push_supplement_yn", obj.optString("push_supplement_yn"));        // 보강 푸시 여부
        Pair<String, String> push_objection_yn = new Pair<>("push_objection_yn", obj.optString("push_objection_yn"));              // 이의 신청 푸시 여부
        Pair<String, String> push_change_plan_yn = new Pair<>("push_change_plan_yn", obj.optString("push_change_plan_yn"));        // 변경결과 안내 푸시 여부
        Pair<String, String> push_caution_yn = new Pair<>("push_caution_yn", obj.optString("push_caution_yn"));                    // 경고 안내 푸시 여부
        Pair<String, String> push_etc_yn = new Pair<>("push_etc_yn", obj.optString("push_etc_yn"));                               // 기타 푸시 여부

        PushSettingSwitchItem pushAttendAlarmItem = new PushSettingSwitchItem(); // 출결결과 푸시 여부
        // Every switch built here gets type 0.
        pushAttendAlarmItem.type = 0;
        pushAttendAlarmItem.key = push_attend_yn.first;
        pushAttendAlarmItem.isYn = TextUtils.isEmpty(push_attend_yn.second) ? "N" : push_attend_yn.second.equalsIgnoreCase("Y") ? "Y" : "N";
        pushAttendAlarmItem.titleMsg = getString(R.string.push_attend_title_msg);
        pushAttendAlarmItem.descriptionMsg = getString(R.string.push_attend_description_msg);

        PushSettingSwitchItem pushMiddleAlarmItem = new PushSettingSwitchItem(); // 중간고사 푸시 여부
        pushMiddleAlarmItem.type = 0;
        pushMiddleAlarmItem.key = push_middle_yn.first;
        pushMiddleAlarmItem.isYn = TextUtils.isEmpty(push_middle_yn.second) ? "N" : push_middle_yn.second.equalsIgnoreCase("Y") ? "Y" : "N";
        pushMiddleAlarmItem.titleMsg = getString(R.string.push_middle_title_msg);
        pushMiddleAlarmItem.descriptionMsg = getString(R.string.push_middle_description_msg);

        PushSettingSwitchItem pushLeaveAlarmItem = new PushSettingSwitchItem(); // 휴강 푸시 여부
        pushLeaveAlarmItem.type = 0;
        pushLeaveAlarmItem.key = push_leave_yn.first;
        pushLeaveAlarmItem.isYn = TextUtils.isEmpty(push_leave_yn.second) ? "N" : push_leave_yn.second.equalsIgnoreCase("Y") ? "Y" : "N";
        pushLeaveAlarmItem.titleMsg = getString(R.string.push_leave_title_msg);
        pushLeaveAlarmItem.descriptionMsg = getString(R.string.push_leave_description_msg);

        PushSettingSwitchItem pushAuthAlarmItem = new PushSettingSwitchItem(); // 수업 인증 푸시 여부
        pushAuthAlarmItem.type = 0;
        pushAuthAlarmItem.key = push_auth_yn.first;
        pushAuthAlarmItem.isYn = TextUtils.isEmpty(push_auth_yn.second) ? "N" : push_auth_yn.second.equalsIgnoreCase("Y") ? "Y" : "N";
        pushAuthAlarmItem.titleMsg = getString(R.string.push_auth_title_msg);
        pushAuthAlarmItem.descriptionMsg = getString(R.string.push_auth_description_msg);

        PushSettingSwitchItem pushNotifyAlarmItem = new PushSettingSwitchItem(); // 알림 푸시 여부
        pushNotifyAlarmItem.type = 0;
        pushNotifyAlarmItem.key = push_notify_yn.first;
        pushNotifyAlarmItem.isYn = TextUtils.isEmpty(push_notify_yn.second) ? "N" : push_notify_yn.second.equalsIgnoreCase("Y") ? "Y" : "N";
        pushNotifyAlarmItem.titleMsg = getString(R.string.push_notify_title_msg);
        pushNotifyAlarmItem.descriptionMsg = getString(R.string.push_notify_description_msg);

        PushSettingSwitchItem pushSupplementAlarmItem = new PushSettingSwitchItem(); // 보강 푸시 여부
        pushSupplementAlarmItem.type = 0;
        pushSupplementAlarmItem.key = push_supplement_yn.first;
        pushSupplementAlarmItem.isYn = TextUtils.isEmpty(push_supplement_yn.second) ? "N" : push_supplement_yn.second.equalsIgnoreCase("Y") ? "Y" : "N";
        pushSupplementAlarmItem.titleMsg = getString(R.string.push_supplement_title_msg);
        pushSupplementAlarmItem.descriptionMsg = getString(R.string.push_supplement_description_msg);

        PushSettingSwitchItem pushObjectionAlarmItem = new PushSettingSwitchItem(); // 이의 신청 푸시 여부
        pushObjectionAlarmItem.type = 0;
        pushObjectionAlarmItem.key = push_objection_yn.first;
        pushObjectionAlarmItem.isYn = TextUtils.isEmpty(push_objection_yn.second) ? "N" : push_objection_yn.second.equalsIgnoreCase("Y") ? "Y" : "N";
        pushObjectionAlarmItem.titleMsg = getString(R.string.push_objection_title_msg);
        pushObjectionAlarmItem.descriptionMsg = getString(R.string.push_objection_description_msg);

        PushSettingSwitchItem pushChangePlanAlarmItem = new PushSettingSwitchItem(); // 변경결과 안내 푸시 여부
        pushChangePlanAlarmItem.type = 0;
        pushChangePlanAlarmItem.key = push_change_plan_yn.first;
        pushChangePlanAlarmItem.isYn = TextUtils.isEmpty(push_change_plan_yn.second) ? "N" : push_change_plan_yn.second.equalsIgnoreCase("Y") ? "Y" : "N";
        pushChangePlanAlarmItem.titleMsg = getString(R.string.push_change_plan_title_msg);
        pushChangePlanAlarmItem.descriptionMsg = getString(R.string.push_change_plan_description_msg);

        PushSettingSwitchItem pushCautionAlarmItem = new PushSettingSwitchItem(); // 경고 안내 푸시 여부
        pushCautionAlarmItem.type = 0;
        pushCautionAlarmItem.key = push_caution_yn.first;
        pushCautionAlarmItem.isYn = TextUtils.isEmpty(push_caution_yn.second) ? "N" : push_caution_yn.second.equalsIgnoreCase("Y") ? "Y" : "N";
        pushCautionAlarmItem.titleMsg = getString(R.string.push_caution_title_msg);
        pushCautionAlarmItem.descriptionMsg = getString(R.string.push_caution_description_msg);

        PushSettingSwitchItem pushEtcAlarmItem = new PushSettingSwitchItem(); // 기타 푸시 여부
        pushEtcAlarmItem.type = 0;
        pushEtcAlarmItem.key = push_etc_yn.first;
        pushEtcAlarmItem.isYn = TextUtils.isEmpty(push_etc_yn.second) ? "N" : push_etc_yn.second.equalsIgnoreCase("Y") ? "Y" : "N";
        pushEtcAlarmItem.titleMsg = getString(R.string.push_etc_title_msg);
        pushEtcAlarmItem.descriptionMsg = getString(R.string.push_etc_description_msg);

        // Insertion order is both the display order and the order getParams walks when saving.
        mPushSettingItemArr.add(pushAttendAlarmItem);
        mPushSettingItemArr.add(pushMiddleAlarmItem);
        mPushSettingItemArr.add(pushLeaveAlarmItem);
        mPushSettingItemArr.add(pushAuthAlarmItem);
        mPushSettingItemArr.add(pushNotifyAlarmItem);
        mPushSettingItemArr.add(pushSupplementAlarmItem);
        mPushSettingItemArr.add(pushObjectionAlarmItem);
        mPushSettingItemArr.add(pushChangePlanAlarmItem);
        mPushSettingItemArr.add(pushCautionAlarmItem);
        mPushSettingItemArr.add(pushEtcAlarmItem);

        // Redraws from the refilled list; the adapter itself is not rebuilt.
        mPushSettingListAdapter.notifyDataSetChanged();
    }

    /**
     * Releases mProcessLock as well as the dialog, so every request path must end here or
     * refreshList stays blocked.
     */
    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        mProcessLock = false;
    }

    /**
     * Public entry point for loading the settings; in this fragment it is called from the
     * save-success dialog. While mProcessLock is set the call does nothing.
     */
    public void refreshList() {
        if (!mProcessLock) {
            mProcessLock = true;
            requestUserPref();
            // The adapter is reattached right after queuing, before any reply; loaded data appears
            // later through parsePushSetting and notifyDataSetChanged.
            mPushSettingLv.setAdapter(mPushSettingListAdapter);
        }
    }

    /**
     * Drops the stored user data and resets the last update date, then restarts at registration so
     * a new token can be issued.
     */
    private void tokenInvalidProc() {
        say(getString(R.string.error_api_tokeninvalid));
        // Dismissing here also clears mProcessLock before this screen is left.
        dismissLoadingDialog();
        UserInformation.getInstance(getContext()).clearData(); // 기존 토큰 제거
        Setting.getInstance(getContext()).setLastUpdateDate(null);
        Intent intent = new Intent(getContext(), RegistStudActivity.class); // 토큰 재발행을 위해 학생 정보 등록 Activity로 이동
        // NEW_TASK with CLEAR_TASK makes registration the root of a fresh task, removing every
        // earlier activity so Back cannot return to screens that used the old token.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Finishing the host activity as well ends this fragment with it.
        getActivity().finish();
    }
}
