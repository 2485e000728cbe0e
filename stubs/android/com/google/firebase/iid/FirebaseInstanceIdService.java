/*
 * Stand-in for Firebase's FirebaseInstanceIdService (Google's push service, whose SDK works only
 * against Google's servers): a plain service whose onTokenRefresh the host calls.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
