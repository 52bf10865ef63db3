package com.seltalia.fairyland.utils;

import android.util.Log;

import com.seltalia.fairyland.BuildConfig;

/**
 * 日志：只在调试包输出
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
