/*
 * Thin wrappers over android.util.Log for debug and error levels.
 */
package com.draralio.sdk.common.util;

import android.util.Log;

/**
 * 视频/广告 SDK 的日志入口, 统一走 android.util.Log
 */
public class FSLogcat {

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it is logged.
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
