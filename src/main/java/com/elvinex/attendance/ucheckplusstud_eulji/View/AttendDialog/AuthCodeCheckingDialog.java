/*
 * Shows a dialog where the student types the professor's attendance code. Sending the code posts
 * it to the university server's attendCheck endpoint with the lecture, class, room, week, request
 * type, root status and device language, using the queue and retry policy from
 * BaseRequestableDialog. The JSON answer swaps the input block for the result block. Result 1
 * shows the attendance state. A token or phone error clears the stored user and restarts at
 * registration. Any other answer, a body that cannot be parsed, or a network error shows a
 * failure. A listener set after construction hears each outcome, but onAttendProcFinish is called
 * only on success.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.View.AttendDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.RootUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureList.AttendanceLectureItem;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Attendance by the code that the professor gives out: the code is sent with the lecture to
 * attendCheck, and the result is shown as in AttendanceCheckingDialog.
 */
public class AuthCodeCheckingDialog extends BaseRequestableDialog {

    private LinearLayout mInputLL;
    private LinearLayout mResultLL;
    private EditText mAuthCodeEt;
    private ImageView mResultIconIv;
    private TextView mLectureNameTv;
    private TextView mAttendTimeTv;
    private TextView mAttendStateTv;
    private TextView mAttendResultMsgTv;

    private final Context mContext;
    private final String mTitle;
    private final AttendanceLectureItem mLectureItem;
    private final int mAttendType;
    /**
     * Optional; while it is null, results are shown in the dialog only.
     */
    private OnAttendResultListener mListener;

    /**
     * @param attendType 출결요청타입 ( 1 : 출석, 2 : 중간, 3: 퇴실 )
     */
    public AuthCodeCheckingDialog(Context context, String title, AttendanceLectureItem lectureItem, int attendType) {
        super(context);
        // Must run before setContentView, which init calls, because Android refuses window
        // features requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = context;
        mTitle = title;
        mLectureItem = lectureItem;
        mAttendType = attendType;
        // Called last because init reads mTitle, which has to be assigned by then.
        init();
    }

    public void setOnAttendResultListener(OnAttendResultListener listener) {
        mListener = listener;
    }

    private void init() {
        // Inflated without a parent and attached by setContentView at the end. The views are
        // looked up once here and kept in fields for showResult and showFailure.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.auth_code_checking_dialog, null);
        ((TextView) v.findViewById(R.id.auth_code_dialog_title_tv)).setText(mTitle);
        mInputLL = v.findViewById(R.id.auth_code_dialog_input_ll);
        mResultLL = v.findViewById(R.id.auth_code_dialog_result_ll);
        mAuthCodeEt = v.findViewById(R.id.auth_code_dialog_input_et);
        mResultIconIv = v.findViewById(R.id.auth_code_dialog_result_iv);
        mLectureNameTv = v.findViewById(R.id.auth_code_dialog_result_lecture_nm_tv);
        mAttendTimeTv = v.findViewById(R.id.auth_code_dialog_result_time_tv);
        mAttendStateTv = v.findViewById(R.id.auth_code_dialog_result_state_tv);
        mAttendResultMsgTv = v.findViewById(R.id.auth_code_dialog_result_message_tv);

        v.findViewById(R.id.auth_code_dialog_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed so that a code made only of spaces counts as empty. For example, "  "
                // shows the empty-code toast and sends nothing.
                String authCode = mAuthCodeEt.getText().toString().trim();
                if (TextUtils.isEmpty(authCode)) {
                    Toast.makeText(getContext(), getContext().getString(R.string.fingerprint_request_authcode_is_empty), Toast.LENGTH_SHORT).show();
                } else {
                    requestAttending(authCode);
                }
            }
        });
        v.findViewById(R.id.auth_code_dialog_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        setContentView(v);
    }

    private void requestAttending(final String authCode) {
        // The endpoint path is appended to the base URL stored in UniversityInformation. The body
        // is the form built in getParams.
        String url = UniversityInformation.getInstance(getContext()).getUniversityUrl() + "/sacApp2/attendCheck.do";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A body that is not JSON throws here and falls to the catch, which shows the
                    // network error message.
                    JSONObject object = new JSONObject(response);
                    // optString gives an empty string when "value" is absent, so message is never
                    // null in the comparisons below.
                    String message = object.optString("value");
                    // optInt gives 0 when "result" is missing, so such an answer takes the failure
                    // branch.
                    if (object.optInt("result") == 1) {
                        // On success, the server's attend_type becomes the shown attendance code
                        // and attend_time the shown time.
                        showResult(object.optInt("attend_type"), message, object.optString("attend_time"));
                    } else if ("error.api.tokeninvalid".equalsIgnoreCase(message) || "error.api.incorrect_phone".equalsIgnoreCase(message)) {
                        // The stored registration can't be used any more: back to registration.
                        dismiss();
                        Toast.makeText(getContext(), CommonUtil.getResultMsgResFromResultString(message, getContext()), Toast.LENGTH_SHORT).show();
                        // The stored user is cleared before registration opens, so the rejected
                        // token is not reused from the stored user data.
                        UserInformation.getInstance(getContext()).clearData();
                        Intent intent = new Intent(getContext(), RegistStudActivity.class);
                        // CLEAR_TASK together with NEW_TASK starts registration in a fresh task,
                        // so back cannot return to the old screens. The host activity is then
                        // finished too.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                        ((Activity) mContext).finish();
                    } else {
                        // Any other server code is turned into a readable message by CommonUtil
                        // and shown as a failure.
                        showFailure(CommonUtil.getResultMsgResFromResultString(message, getContext()));
                    }
                } catch (Exception e) {
                    ULog.e("auth code attend failed : " + e.getMessage());
                    showFailure(getContext().getString(R.string.network_error));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this once the retry policy set below is used up, or on an HTTP
                // error. Both show the same message as an unparsable body.
                showFailure(getContext().getString(R.string.network_error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the body, so the token and root check are
                // read at send time, not when the request object is made.
                Map<String, String> param = new HashMap<>();
                param.put("lno", String.valueOf(mLectureItem.lecture_no));
                param.put("token", UserInformation.getInstance(getContext()).getToken());
                param.put("cno", String.valueOf(mLectureItem.class_no));
                param.put("room_cd", mLectureItem.room_cd);
                param.put("lecture_week", String.valueOf(mLectureItem.cur_week));
                param.put("attend_request_type", String.valueOf(mAttendType));
                param.put("lecture_type", String.valueOf(mLectureItem.lecture_type));
                param.put("auth_code", authCode);
                param.put("is_rooted", RootUtil.isDeviceRooted() ? "Y" : "N");
                param.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return param;
            }
        };
        // Set before add, because the queue may start sending the request as soon as it is added.
        request.setRetryPolicy(getRequestPolicy());
        getRequestQueue().add(request);
    }

    /**
     * Reached only for result 1. Hides the input, fills the result block from the lecture item and
     * the server's values, then informs the listener.
     */
    private void showResult(int attendanceCode, String resultCode, String requestDate) {
        mInputLL.setVisibility(View.GONE);
        mResultLL.setVisibility(View.VISIBLE);
        // Codes 1, 4 and 5 get a green check, code 2 a red check, and every other code a red
        // cross. For example, attend_type 3 shows x_red.
        mResultIconIv.setImageResource(attendanceCode == 1 || attendanceCode == 4 || attendanceCode == 5
                ? R.drawable.check_green : attendanceCode == 2 ? R.drawable.check_red : R.drawable.x_red);
        mLectureNameTv.setText(mLectureItem.curriculum_nm);
        try {
            // Reformats the server time from yyyyMMddHHmmss to yyyy-MM-dd HH:mm:ss. A missing
            // attend_time arrives as an empty string, fails to parse, and shows "-" instead.
            Date date = new SimpleDateFormat("yyyyMMddHHmmss").parse(requestDate);
            mAttendTimeTv.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
        } catch (Exception e) {
            mAttendTimeTv.setText("-");
        }
        // The state line is the code's text with the dialog title in parentheses after it.
        String state = CommonUtil.getStringFromAttendCode(getContext(), attendanceCode) + " (" + mTitle + ")";
        String message = CommonUtil.getResultMsgResFromResultString(resultCode, getContext());
        mAttendStateTv.setText(state);
        mAttendResultMsgTv.setText(message);
        if (mListener != null) {
            // The lecture name, state and message are joined with no separator between them.
            mListener.onAttendResult(attendanceCode, mLectureItem.curriculum_nm + state + message);
            // Sent only from here, so the listener learns the final code together with the
            // lecture, class and week of a successful request.
            mListener.onAttendProcFinish(mLectureItem.lecture_no, mAttendType, attendanceCode, mLectureItem.class_no, mLectureItem.cur_week);
        }
    }

    /**
     * Uses the same result layout as showResult, but always shows the red cross, reports code -1
     * and never calls onAttendProcFinish.
     */
    private void showFailure(String message) {
        mInputLL.setVisibility(View.GONE);
        mResultLL.setVisibility(View.VISIBLE);
        mResultIconIv.setImageResource(R.drawable.x_red);
        mLectureNameTv.setText(mLectureItem.curriculum_nm);
        mAttendStateTv.setText(getContext().getString(R.string.error_failed_to_attendance) + " (" + mTitle + ")");
        mAttendResultMsgTv.setText(message);
        if (mListener != null) {
            mListener.onAttendResult(-1, mLectureItem.curriculum_nm + message);
        }
    }

    /**
     * resultCode is the server's attend_type on success and -1 on failure.
     */
    public interface OnAttendResultListener {
        void onAttendResult(int resultCode, String result);

        void onAttendProcFinish(int lectureNo, int attendType, int resultCode, int classNo, int curWeek);
    }
}
