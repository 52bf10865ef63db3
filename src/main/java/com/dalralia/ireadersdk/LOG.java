/*
 * Wraps android.util.Log so that only error-level messages are written, and only while sDebuggable
 * is true; v, i, d and w discard their input.
 */
package com.dalralia.ireadersdk;

import android.util.Log;

public class LOG {

    public static final String TAG = "plugin_sdk";

    /**
     * Defaults to false, so nothing is logged until a caller sets it.
     */
    public static boolean sDebuggable;

    public static void e(String tag, String msg) {
        if (sDebuggable) {
            if (msg != null) {
                Log.e(tag, msg);
            }
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sDebuggable) {
            if (msg != null) {
                Log.e(tag, msg, tr);
            }
        }
    }

    public static void e(Throwable tr) {
        if (sDebuggable) {
            if (null != tr) {
                Log.e(TAG, "error is ", tr);
            }
        }
    }

    public static void v(String tag, String msg) {
    }

    public static void i(String tag, String msg) {
    }

    public static void d(String tag, String msg) {
    }

    public static void w(String tag, String msg) {
    }

}
