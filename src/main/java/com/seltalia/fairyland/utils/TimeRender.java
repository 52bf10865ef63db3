/*
 * Static date helpers built on SimpleDateFormat and Calendar. They format the current time or a
 * given Date with the listed pattern constants, parse strings, and find the first or last day of a
 * year or of the current month. They also count days between two yyyy-MM-dd strings, turn
 * milliseconds into HH:mm:ss, and show a date picker that writes the chosen date into an EditText.
 * Formatters are created per call with the default locale; getDate and dateCompare first store
 * theirs in a shared static field.
 */
package com.seltalia.fairyland.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeRender {

    /**
     * Shared static formatter, reassigned on every call to getDate and dateCompare.
     */
    private static SimpleDateFormat formatBuilder;
    public static String DEFAULT_FORMAT = "yyyy-MM-dd";
    public static String DEFAULT_FORMAT_DAY = "dd";
    public static String DEFAULT_FORMAT_MONTH_DAY = "MM月dd日";
    public static String DEFAULT_FORMAT_LINE = "yyyy/MM/dd";
    public static String DEFAULT_FORMAT_TIME = "HH:mm:ss";
    public static String ALL_FORMAT_LINE = "yyyy-MM-dd HH:mm:ss";
    public static String ALL_FORMAT = "yyyyMMddHHmmss";
    public static String DEFAULT_FORMAT_SHOW = "yyyy年MM月dd日";

    /**
     * Formats the current moment with any pattern, for example DEFAULT_FORMAT_TIME gives hours,
     * minutes and seconds only.
     */
    public static String getDate(String format) {
        formatBuilder = new SimpleDateFormat(format);
        return formatBuilder.format(new java.util.Date());
    }

    public static String getDate() {
        return getDate(ALL_FORMAT_LINE);
    }

    public static String formatDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat(DEFAULT_FORMAT);
        return f.format(date);
    }

    public static String formatDay(Date date) {
        SimpleDateFormat f = new SimpleDateFormat(DEFAULT_FORMAT_DAY);
        return f.format(date);
    }

    public static String formatMonthDay(Date date) {
        SimpleDateFormat f = new SimpleDateFormat(DEFAULT_FORMAT_MONTH_DAY);
        return f.format(date);
    }


    public static String formatDate(Date date, String format) {
        SimpleDateFormat f = new SimpleDateFormat(format);
        return f.format(date);
    }

    /**
     * An input that does not match the pattern throws ParseException to the caller.
     */
    public static Date parseStringDate(String dates, String format) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat(format);
        return f.parse(dates);
    }

    /**
     * 获取某年第一天日期
     *
     * @param year 年份
     * @return Date
     */
    public static Date getCurrYearFirst(int year) {
        Calendar calendar = Calendar.getInstance();
        // Clearing all fields first makes the result midnight on 1 January of the given year.
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        return calendar.getTime();
    }

    /**
     * 获取某年最后一天日期
     *
     * @param year 年份
     * @return Date
     */
    public static Date getCurrYearLast(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        // Rolling day of year back from 1 wraps within the same year without changing it, so 2024
        // gives 31 December 2024.
        calendar.roll(Calendar.DAY_OF_YEAR, -1);
        return calendar.getTime();
    }

    /**
     * 得到本月的第一天
     */
    public static String getMonthStart() {
        Calendar calendar = new GregorianCalendar();
        // Keeps the current time of day; only the day of the month changes to 1.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return formatDate(calendar.getTime());

    }

    /**
     * 得到本月的最后一天
     */
    public static String getMonthEnd() {
        Calendar calendar = new GregorianCalendar();
        calendar.add(calendar.MONTH, 1);
        // Day 0 resolves to the last day of the month before, which is the current month after the
        // add; for example, 31 Jan 2024 plus one month clamps to 29 Feb, and day 0 then gives 31
        // Jan.
        calendar.set(calendar.DAY_OF_MONTH, 0);
        return formatDate(calendar.getTime());
    }

    /**
     * 获取当天日期
     */
    public static String getDayNew() {
        Calendar calendar = Calendar.getInstance();
        return formatDate(calendar.getTime());
    }

    /**
     * Scratch fields written by the picker callback while it builds the text.
     */
    private static String nqDay;
    private static String nqMonth;

    /**
     * 获取时间
     */
    public static void GetTime(Context context, final String data, final EditText editText) {
        // data must be yyyy-MM-dd; a shorter or non-numeric string throws while parsing the parts.
        // The month is reduced by one because Calendar months start at zero.
        String[] split = data.split("-");
        int yearZ = Integer.parseInt(split[0]);
        int monthZ = Integer.parseInt(split[1]) - 1;
        int dayZ = Integer.parseInt(split[2]);
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker's month is zero-based, so one is added, and both month and day are
                // padded to two digits: March 5 gives monthOfYear 2, which becomes "03" and "05".
                if (monthOfYear + 1 < 10) {
                    nqMonth = "0" + (monthOfYear + 1);
                } else {
                    nqMonth = String.valueOf(monthOfYear + 1);
                }
                if (dayOfMonth < 10) {
                    nqDay = "0" + dayOfMonth;
                } else {
                    nqDay = String.valueOf(dayOfMonth);
                }
                editText.setText(year + "-" + nqMonth + "-" + nqDay);
            }
        }, yearZ, monthZ, dayZ).show();
    }


    /**
     * 得到二个日期间的间隔日期
     */
    public static int dateCompare(String startDate, String endDate) {
        formatBuilder = new SimpleDateFormat(DEFAULT_FORMAT);
        Date d1 = null;
        Date d2 = null;
        try {
            d1 = formatBuilder.parse(startDate);
            d2 = formatBuilder.parse(endDate);
        } catch (ParseException e) {
            // Parse failures are rethrown as unchecked exceptions, so callers need no
            // ParseException handling.
            throw new IllegalArgumentException(e);
        }
        // Integer division truncates toward zero. startDate one day before endDate gives 1, and an
        // earlier endDate gives a negative count.
        long diff = (d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24);
        return (int) diff;
    }

    /**
     * For example, 3725000 ms is 3725 s, which becomes 01:02:05; hours of 100 or more print in
     * full rather than wrapping.
     */
    public static String ms2HMS(int _ms) {
        String HMStime = "";
        // Integer division drops any sub-second remainder.
        int totalSeconds = _ms / 1000;

        int hour = totalSeconds / 3600;
        int minute = totalSeconds % 3600 / 60;
        int second = totalSeconds % 60;

        String strHour = String.valueOf(hour);
        if (hour < 10) {
            strHour = "0" + strHour;
        }
        String strMinute = String.valueOf(minute);
        if (minute < 10) {
            strMinute = "0" + strMinute;
        }
        String strSecond = String.valueOf(second);
        if (second < 10) {
            strSecond = "0" + strSecond;
        }


        HMStime = strHour + ":" + strMinute + ":" + strSecond;


        return HMStime;
    }
}
