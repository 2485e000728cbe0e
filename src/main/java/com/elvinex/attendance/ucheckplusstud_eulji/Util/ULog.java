/*
 * Sends log messages to the Android log at error, info or debug level, all under the one shared
 * tag. String.valueOf turns a null message into the text "null".
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Util;

import android.util.Log;

public class ULog {

    private static final String TAG = "UCheck";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
