/*
 * Thin wrappers over android.util.Log under one default tag. The sDebuggable flag gates every
 * level except e and E, and also gates the two time helpers, which print elapsed milliseconds
 * between marks. It gates log2File too, which appends timestamped lines to a file in the log
 * directory through FILE.
 */
package com.torbedor.iReader.tools;

import android.os.SystemClock;
import android.util.Log;

import com.torbedor.iReader.app.PATH;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 阅读器日志. Errors (e/E) always go to logcat; the other levels, time marks and
 * log2File only when sDebuggable is set.
 */
public class LOG {

    public static final String TAG = "iReader";

    /**
     * While false, only e and E print, and the time helpers and log2File return at once.
     */
    public static boolean sDebuggable;

    /**
     * Time of the previous time() call; 0 means no mark yet, so the first call prints 0ms.
     */
    private static long mLastTime;
    /**
     * Set by the first timeMeasure() call and never cleared here, so every later measure counts
     * from that first call.
     */
    private static long mStartTime;

    public static void e(Throwable tr) {
        if (tr != null) {
            Log.e(TAG, "error is ", tr);
        }
    }

    public static void e(String msg) {
        if (msg != null) {
            Log.e(TAG, msg);
        }
    }

    public static void e(String msg, Throwable tr) {
        // String.valueOf turns a null message into "null", so the throwable is still logged.
        Log.e(TAG, String.valueOf(msg), tr);
    }

    public static void E(String tag, String msg) {
        if (msg != null) {
            Log.e(tag, msg);
        }
    }

    public static void E(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void I(String tag, String msg) {
        if (sDebuggable && msg != null) {
            Log.i(tag, msg);
        }
    }

    public static void D(String tag, String msg) {
        if (sDebuggable && msg != null) {
            Log.d(tag, msg);
        }
    }

    public static void W(String tag, String msg) {
        if (sDebuggable && msg != null) {
            Log.w(tag, msg);
        }
    }

    public static void d(String msg) {
        D(TAG, msg);
    }

    public static void v(String msg) {
        if (sDebuggable && msg != null) {
            Log.v(TAG, msg);
        }
    }

    /** 实时打点日志 */
    public static void dRealtime(Object config, String msg) {
        // config is ignored; the message goes out as a debug line under the tag realtime.
        D("realtime", msg);
    }

    /** 打出距上一个时间点的耗时 */
    public static void time(String msg) {
        if (!sDebuggable) return;
        // elapsedRealtime is monotonic and counts deep sleep, so wall clock changes don't distort
        // the gaps.
        long now = SystemClock.elapsedRealtime();
        Log.d("time", msg + " : " + (mLastTime == 0 ? 0 : now - mLastTime) + "ms");
        mLastTime = now;
    }

    /** First call starts the clock, later calls print the time since then. */
    public static void timeMeasure(String msg) {
        if (!sDebuggable) return;
        long now = SystemClock.elapsedRealtime();
        if (mStartTime == 0) {
            mStartTime = now;
        }
        Log.d("time", msg + " : " + (now - mStartTime) + "ms");
    }

    public static void log2File(String msg) {
        log2File(msg, null);
    }

    /** Appends the line (and params) to log.txt in the log dir; debug builds only. */
    public static void log2File(String msg, Map<String, String> params) {
        if (!sDebuggable) return;
        StringBuilder sb = new StringBuilder();
        // Locale.US keeps the timestamp digits ASCII whatever the device language.
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append(' ').append(msg);
        if (params != null) {
            sb.append(' ').append(params);
        }
        sb.append('\n');
        // FileWriter does not create missing directories, so the log dir is made first.
        FILE.createDir(PATH.getLogDir());
        FileWriter writer = null;
        try {
            // true opens in append mode; the dir string is joined directly, so it must end with a
            // separator.
            writer = new FileWriter(PATH.getLogDir() + "log.txt", true);
            writer.write(sb.toString());
        } catch (Exception ex) {
            e(ex);
        } finally {
            FILE.close(writer);
        }
    }
}
