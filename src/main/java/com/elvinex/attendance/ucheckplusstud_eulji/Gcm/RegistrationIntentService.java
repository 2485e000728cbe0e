/*
 * Fetches the current Firebase instance-ID token on the IntentService worker thread and registers
 * it with the university server through GCMSendTask. The SENT_TOKEN_TO_SERVER preference records
 * the outcome where it is known here. A local REGISTRATION_COMPLETE broadcast follows every
 * attempt so listeners can react.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.elvinex.attendance.ucheckplusstud_eulji.Gcm.task.GCMSendTask;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            String token = FirebaseInstanceId.getInstance().getToken();

            sendRegistrationToServer(token);

        } catch (Exception e) {
            ULog.e("onHandleIntent: Failed to complete token refresh : " + e.getMessage());
            // Any exception while getting or sending the token marks the token as not sent.
            sharedPreferences.edit().putBoolean(GCMPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }

        // Broadcast whether registration succeeded, was skipped or failed; listeners must read
        // SENT_TOKEN_TO_SERVER for the outcome.
        Intent registrationComplete = new Intent(GCMPreferences.REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * PUSH ID를 SERVER로 전송
     *
     * @param GCMToken 전송할 push token
     * */
    private void sendRegistrationToServer(String GCMToken) {
        // Registers the token only when the university URL, the user ID, the user's token and the
        // push token are all non-empty; otherwise it marks the token as not sent.
        ULog.i("[수신된 GCM 토큰] ; " + GCMToken);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String university_url = UniversityInformation.getInstance(this).getUniversityUrl();
        String mobile_no = UserInformation.getInstance(this).getUserID();
        String token = UserInformation.getInstance(this).getToken();
        String server_saved_gcm_id = UserInformation.getInstance(this).getServerSavedGCDRegistrationToken();
        if (!TextUtils.isEmpty(university_url) && !TextUtils.isEmpty(mobile_no) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(GCMToken)) {
            // If the server already holds this exact push token, the call is skipped and the token
            // counts as sent.
            if(GCMToken.equals(server_saved_gcm_id)) {
                ULog.i("GCM ID가 이미 전송된 것이므로 재전송 하지 않는다 : " + server_saved_gcm_id);
                sharedPreferences.edit().putBoolean(GCMPreferences.SENT_TOKEN_TO_SERVER, true).apply();
                return;
            }
            GCMSendTask gcmSendTask = new GCMSendTask(this);
            // The preference is not set on this path; after the send is started the method returns
            // and leaves the flag unchanged.
            gcmSendTask.sendGCMToken(university_url, token, GCMToken, this);
            ULog.i("GCM ID 전송시도, gcm_id : " + GCMToken);
            return;
        }

        // Reached only when one of the four required values is empty.
        sharedPreferences.edit().putBoolean(GCMPreferences.SENT_TOKEN_TO_SERVER, false).apply();
    }
}
