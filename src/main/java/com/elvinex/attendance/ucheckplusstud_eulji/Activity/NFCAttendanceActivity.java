/*
 * Records attendance from an NFC tag. onCreate sends a user with no stored token to student
 * registration; otherwise it posts the tag values from the launching intent to nfcAttend, together
 * with the token, Android ID, rooted flag and locale. Every response or error ends in showResult,
 * which fills the icon, lecture, state and time views and reads the lecture and state aloud. The
 * confirm button returns to the attendance home screen, and a rejected token clears the stored
 * user and restarts registration in a new task.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.RootUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Attendance by an NFC tag of the lecture room (NFC_MAC, NFC_TAG, NFC_TYPE from IntroActivity):
 * the tag goes to nfcAttend and the result is shown; confirming opens the home screen.
 */
public class NFCAttendanceActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_attendance_activity);
        disableDrawer();
        getSupportActionBar().setTitle(getString(R.string.nfc_attend_title));

        findViewById(R.id.nfc_attend_confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AttendanceCheckActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an attendance home already in the task and
                // closes the screens above it instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });

        // This check comes before the request because getParams sends the token.
        if (TextUtils.isEmpty(UserInformation.getInstance(this).getToken())) {
            // 학생 등록 전에는 출석할 수 없다.
            startActivity(new Intent(this, RegistStudActivity.class));
            finish();
            return;
        }
        // The intent's extras are read later, inside getParams, when Volley builds the request
        // body.
        requestNfcAttend(getIntent());
    }

    private void requestNfcAttend(final Intent nfcIntent) {
        String url = UniversityInformation.getInstance(this).getUniversityUrl() + "/sacApp2/nfcAttend.do";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String message = CommonUtil.getResultMsgResFromResultString(object.optString("value"), getContext());
                    // result 1 means the tag was accepted, and attend_type then picks the icon: 1,
                    // 4 or 5 gives a green check, 2 a red check, and any other value a red x. For
                    // example, type 2 shows check_red with the code's text and the server message
                    // on the next line.
                    if (object.optInt("result") == 1) {
                        int attendType = object.optInt("attend_type");
                        showResult(attendType == 1 || attendType == 4 || attendType == 5 ? R.drawable.check_green
                                        : attendType == 2 ? R.drawable.check_red : R.drawable.x_red,
                                object.optString("curriculum_nm"),
                                CommonUtil.getStringFromAttendCode(getContext(), attendType) + "\n" + message,
                                object.optString("attend_time"));
                    } else if ("error.api.tokeninvalid".equalsIgnoreCase(object.optString("value"))) {
                        // Stored user data is cleared and registration opens as the only screen of
                        // a new task, so Back cannot return here.
                        UserInformation.getInstance(getContext()).clearData();
                        Intent intent = new Intent(getContext(), RegistStudActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        // Other failures show no lecture name and no time.
                        showResult(R.drawable.x_red, "", getString(R.string.error_failed_to_attendance) + "\n" + message, null);
                    }
                } catch (Exception e) {
                    // A body that is not JSON lands here and is shown like a network error.
                    ULog.e("nfc attend failed : " + e.getMessage());
                    showResult(R.drawable.x_red, "", getString(R.string.network_error), null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showResult(R.drawable.x_red, "", getString(R.string.network_error), null);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", UserInformation.getInstance(getContext()).getToken());
                // maddr carries the Android ID from Setting.
                params.put("maddr", Setting.getInstance(getContext()).getAndroidID());
                params.put("nfc_mac", nfcIntent.getStringExtra("NFC_MAC"));
                params.put("nfc_tag", nfcIntent.getStringExtra("NFC_TAG"));
                params.put("nfc_type", nfcIntent.getStringExtra("NFC_TYPE"));
                params.put("is_rooted", RootUtil.isDeviceRooted() ? "Y" : "N");
                params.put("locale", CommonUtil.getDeviceLanguage(getContext()));
                return params;
            }
        };
        // Uses the base class's 10 s retry policy.
        request.setRetryPolicy(mPolicy);
        mRequestQueue.add(request);
    }

    private void showResult(int iconRes, String lectureName, String state, String attendTime) {
        ((ImageView) findViewById(R.id.nfc_attend_result_iv)).setImageResource(iconRes);
        ((TextView) findViewById(R.id.nfc_attend_lecture_nm_tv)).setText(lectureName);
        ((TextView) findViewById(R.id.nfc_attend_state_tv)).setText(state);
        String time = "";
        try {
            // The server's 14-digit yyyyMMddHHmmss value is shown with dashes, a space and colons;
            // a null or unparsable value throws here and leaves the field empty.
            time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new SimpleDateFormat("yyyyMMddHHmmss").parse(attendTime));
        } catch (Exception e) {
            // 시간이 없는 실패 결과
        }
        ((TextView) findViewById(R.id.nfc_attend_time_tv)).setText(time);
        // The lecture name and the state are joined with no separator before being spoken.
        say(lectureName + state);
    }
}
