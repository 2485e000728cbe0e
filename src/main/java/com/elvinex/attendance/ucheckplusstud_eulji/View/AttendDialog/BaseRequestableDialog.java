/*
 * Provides a Dialog base class for dialogs that send network calls. The constructor creates the
 * dialog's own Volley RequestQueue and one shared retry policy, and subclasses read both through
 * the getters when they queue a request.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.View.AttendDialog;

import android.app.Dialog;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

public class BaseRequestableDialog extends Dialog {
    /**
     * Socket timeout in milliseconds (10000 = 10 s) given to the retry policy.
     */
    protected final int SOCKET_TIMEOUT = 10000;
    protected RequestQueue mRequestQueue;
    protected RetryPolicy mPolicy;

    public BaseRequestableDialog(Context context) {
        super(context);
        mRequestQueue = Volley.newRequestQueue(getContext());
        // Requests sent with this policy wait up to SOCKET_TIMEOUT per attempt, and retry count
        // and backoff come from Volley's defaults.
        mPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    public RequestQueue getRequestQueue() { return mRequestQueue; }
    public RetryPolicy getRequestPolicy() { return mPolicy; }
}
