package com.elvinex.attendance.ucheckplusstud_eulji.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.BaseFragmentActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;

public class BaseFragment extends Fragment {

    protected RequestQueue mRequestQueue;
    protected RetryPolicy mPolicy;
    protected final int SOCKET_TIMEOUT = 1000 * 10; //10000;

    public BaseFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each fragment creates its own Volley request queue when it is created.
        mRequestQueue = Volley.newRequestQueue(getContext());
        // A 10-second timeout with one retry and a multiplier of 1.0, so the retry waits 20
        // seconds.
        mPolicy = new DefaultRetryPolicy(SOCKET_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The queue made in onCreate stops with the fragment, so its dispatcher threads end, and
        // a request still pending is cancelled: its reply or error never reaches a fragment that
        // is gone.
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        mRequestQueue.stop();
        super.onDestroy();
    }

    /**
     * Speech goes through the host activity only when it is a BaseFragmentActivity and this
     * fragment is attached. Otherwise the message is dropped, and errors are logged rather than
     * thrown.
     */
    protected void say(String msg) {
        try {
            if (getActivity() instanceof BaseFragmentActivity && isAdded()) {
                ((BaseFragmentActivity) getActivity()).say(msg);
            }
        } catch (Exception ex) {
            ULog.e("TTS Error");
        }
    }
}
