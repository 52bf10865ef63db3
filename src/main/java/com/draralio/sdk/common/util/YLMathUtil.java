/*
 * Formats counts and durations for display. Both methods clamp negative input to zero and format
 * with Locale.US, so digits and the decimal point do not follow the device locale.
 */
package com.draralio.sdk.common.util;

import java.util.Locale;

public class YLMathUtil {

    /**
     * 计数显示: 不足一万原样, 满一万为 "1.2万", 满一亿为 "1.2亿"(保留一位小数, 去掉 ".0")
     */
    public static String toRoundString(long num) {
        if (num < 10000) return String.valueOf(Math.max(0, num));
        double value;
        String unit;
        if (num < 100000000L) {
            value = num / 10000.0;
            unit = "万";
        } else {
            value = num / 100000000.0;
            unit = "亿";
        }
        // Flooring to one decimal truncates rather than rounds: 19999 gives 1.9999,
        // floor(19.999)/10 = 1.9, so the result is "1.9万".
        String s = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        // 10000 gives "1.0", which is shortened to "1万".
        if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
        return s + unit;
    }

    /**
     * 秒数转 "mm:ss", 满一小时为 "hh:mm:ss"
     */
    public static String secondTimeToString(int seconds) {
        int total = Math.max(0, seconds);
        // 3725 seconds gives h=1, m=2, s=5, so "01:02:05"; 125 seconds gives h=0, so "02:05".
        int h = total / 3600;
        int m = total % 3600 / 60;
        int s = total % 60;
        return h > 0 ? String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }
}
