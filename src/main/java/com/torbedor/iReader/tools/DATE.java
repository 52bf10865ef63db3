package com.torbedor.iReader.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.http.NetConfig;

/**
 * 日期工具; "fixed" times are phone time corrected by the server time offset.
 */
public class DATE {

    /** Phone time plus the offset learned from the server's Date header. */
    public static long getFixedTimeStamp() {
        return System.currentTimeMillis() + NetConfig.serverTimeOffset;
    }

    public static long currDateLong() {
        return getFixedTimeStamp();
    }

    /** today as yyyy-MM-dd */
    public static String getDateYMD() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(getFixedTimeStamp()));
    }

    /** current hour of day, without a leading zero */
    public static String getDateH() {
        return new SimpleDateFormat("H", Locale.US).format(new Date(getFixedTimeStamp()));
    }

    /** Compares two yyyy-MM-dd dates: <0, 0, >0; an unparsable one sorts first. */
    public static int compareYMD(String date1, String date2) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        long t1, t2;
        try {
            t1 = format.parse(date1).getTime();
        } catch (Exception e) {
            t1 = Long.MIN_VALUE;
        }
        try {
            t2 = format.parse(date2).getTime();
        } catch (Exception e) {
            t2 = Long.MIN_VALUE;
        }
        return Long.compare(t1, t2);
    }

    /** 00:00:00.000 of the day holding the stamp, local time */
    public static long getDayBegin(long stamp) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(stamp);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
