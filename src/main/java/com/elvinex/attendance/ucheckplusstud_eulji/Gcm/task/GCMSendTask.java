/*
 * Sends push-messaging data to the university server with Volley. One method registers the
 * device's push token together with the user's session token, and the other acknowledges a
 * received notice. Each builds a POST StringRequest against the given server base path, attaches a
 * 10-second retry policy and enqueues it on the queue created in the constructor, so results
 * arrive later in the listeners. For registration, the JSON "result" field sets the
 * "sentTokenToServer" flag in the default shared preferences and, on success, records the token in
 * UserInformation. The acknowledgement reply is only logged.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Gcm.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GCMSendTask {

    /**
     * Initial socket timeout in milliseconds (10 * 1000 = 10 seconds) given to DefaultRetryPolicy;
     * Volley's default retry count and backoff multiplier apply on top of it.
     */
    protected final int SOCKET_TIMEOUT = 10 * 1000;

    protected RequestQueue mRequestQueue;
    protected RetryPolicy mPolicy;

    private Context mContext;

    public GCMSendTask(Context mContext) {
        this.mRequestQueue = Volley.newRequestQueue(mContext);
        this.mContext = mContext;
    }

    /**
     * Returns at once; the outcome shows up only in the "sentTokenToServer" preference once Volley
     * delivers a reply or an error. The endpoint path is appended with its own leading slash, so
     * serverUrlPath is expected without a trailing one.
     */
    public void sendGCMToken(String serverUrlPath, final String userToken, final String token, Context context) {
        mPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        StringRequest stringGcmRequest = new StringRequest(Request.Method.POST,
                serverUrlPath + "/sacApp2/setGcmId.do",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // optInt yields 0 when "result" is missing or not numeric, so such a
                            // reply takes the failure branch.
                            int resultCode = jsonObject.optInt("result");
                            switch (resultCode) {
                                case 0:
                                    sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
                                    break;

                                // Only result 1 counts as registered: the token is saved as the
                                // server-held one and the flag set true. Results 0 and 2 clear the
                                // flag, and any other value leaves it as it was.
                                case 1:
                                    //
                                    //  정상 등록
                                    //
                                    UserInformation.getInstance(mContext).setServerSavedGCDRegistrationToken(token);
                                    sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
                                    break;

                                case 2:
                                    sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
                                    break;

                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            // A body that is not valid JSON is treated like a rejected
                            // registration.
                            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors and timeouts, once retries are used up, also clear the
                        // flag.
                        sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the form body, so the device language is
                // read at send time.
                Map<String, String> params = new HashMap<>();

                params.put("token", userToken);
                params.put("gubun", "");
                params.put("locale", CommonUtil.getDeviceLanguage(mContext));
                params.put("gcm_id", token);
                return params;
            }
        };
        stringGcmRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringGcmRequest);
    }



    /**
     * Posts the notice number and push token to ackPush.do. No stored state changes; parse
     * failures and network errors lead to no further action.
     */
    public void responseGCMNotification(String serverUrlPath, final String noticeNo, final String token) {
        mPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        StringRequest stringGcmRequest = new StringRequest(Request.Method.POST,
                serverUrlPath + "/sacApp2/ackPush.do",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing result reads as 0 and is logged as a failure; values other
                            // than 0, 1 and 2 are not logged.
                            int resultCode = jsonObject.optInt("result");
                            switch (resultCode) {
                                case 0:
                                    ULog.e("[오류] 공지푸시 피드백 전송 실패, 0");
                                    break;

                                case 1:
                                    //
                                    //  정상 등록
                                    //
                                    ULog.i("공지푸시 피드백 전송 성공 : " + token);
                                    break;

                                case 2:
                                    ULog.e("[오류] 공지푸시 피드백 전송 실패, 2");
                                    break;

                            }
                        } catch (Exception e) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("notify_no", noticeNo);
                params.put("locale", CommonUtil.getDeviceLanguage(mContext));
                params.put("gcm_id", token);
                return params;
            }
        };
        stringGcmRequest.setRetryPolicy(mPolicy);
        mRequestQueue.add(stringGcmRequest);
    }
}
