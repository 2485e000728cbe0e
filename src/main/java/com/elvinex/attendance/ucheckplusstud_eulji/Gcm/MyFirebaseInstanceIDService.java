/*
 * Starts RegistrationIntentService whenever Firebase reports a refreshed instance-ID token, so the
 * new token is registered again.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Gcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

}
