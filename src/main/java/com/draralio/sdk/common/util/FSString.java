/*
 * String helpers for showing video durations and reducing a URL to its origin.
 */
package com.draralio.sdk.common.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

public class FSString {

    /**
     * 秒数转 "mm:ss", 满一小时为 "h:mm:ss"; 小数部分舍去, 负数按 0
     */
    public static String formatDuration(double seconds) {
        // For example, 3725.9 seconds gives total 3725, so h = 1, m = 2, s = 5, and the result is
        // "1:02:05". 59.9 seconds gives "00:59".
        long total = Math.max(0, (long) seconds);
        long h = total / 3600;
        long m = total % 3600 / 60;
        long s = total % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * "scheme://host[:port]", 不是合法地址时为 null
     */
    public static String getHost(String url) {
        if (TextUtils.isEmpty(url)) return null;
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getHost() == null) return null;
        // Uri.getPort returns -1 when no port is written, so the ":port" part appears only for an
        // explicit port. Path, query and fragment are dropped.
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
    }
}
