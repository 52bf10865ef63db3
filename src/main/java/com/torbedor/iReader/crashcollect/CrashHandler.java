/*
 * Logs a non-fatal throwable together with its stack under one tag; null is ignored, and a null
 * message is logged as "null".
 */
package com.torbedor.iReader.crashcollect;

import com.torbedor.iReader.tools.LOG;

/**
 * 自定义异常上报：记录一个不致命的异常（带调用栈）而不让程序崩溃。
 */
public class CrashHandler {
    private static final String TAG = "CustomCrash";

    public static void throwCustomCrash(Throwable e) {
        if (e == null) {
            return;
        }
        LOG.E(TAG, String.valueOf(e.getMessage()), e);
    }
}
