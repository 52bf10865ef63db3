/*
 * Works out the minutes the bookshelf read-time layout shows for the current week, capped at one
 * week (10080 minutes). When Device.getNetType() returns -1, it adds locally counted reading time
 * to the last value cached in SPHelperTemp, and clears that cache if the cached date is outside
 * this week. Otherwise it takes the value from BookshelfSignManager, shows it and writes it back
 * to the cache with the current time. resetReadTime puts the three cache keys back to their
 * defaults.
 */
package app.bookshelf.sign;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.sign.ReadTimeLayout;
import com.torbedor.iReader.tools.Util;

import java.util.Calendar;
import java.util.Date;

public class ReadTimeHelper {

    public static boolean isSameWeek(Date date) {
        if (date == null) return false;
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setFirstDayOfWeek(Calendar.MONDAY);
        c2.setFirstDayOfWeek(Calendar.MONDAY);
        c1.setTime(new Date());
        c2.setTime(date);
        int week1 = c1.get(Calendar.WEEK_OF_YEAR);
        int week2 = c2.get(Calendar.WEEK_OF_YEAR);
        // WEEK_OF_YEAR alone would match the same week number in another year, so the two times
        // must also lie less than 8 days apart.
        return week1 == week2 && Math.abs(c1.getTimeInMillis() - c2.getTimeInMillis()) < 8L * 24 * 60 * 60 * 1000;
    }

    /**
     * 同步阅读时长
     */
    public static void syncReadTime(final ReadTimeLayout readTimeLayout) {
        int totalMinute = 60 * 24 * 7;
        if (readTimeLayout == null) {
            return;
        }
        if (Device.getNetType() == -1) {
            int sp_readTime = SPHelperTemp.getInstance().getInt("shelfReadTime", 0);
            int sp_totalTime = SPHelperTemp.getInstance().getInt("shelfTotalTime", -1);

            // A missing date defaults to now, so a cache that was never synced still counts as
            // this week.
            long sp_shelfReadDate = SPHelperTemp.getInstance().getLong("shelfReadDate", System.currentTimeMillis());
            // Dividing by 60 gives the minutes later passed to setReadMinutes.
            long allTime = Util.getLocalAllReadingTime() / 60;
            if (allTime >= Integer.MAX_VALUE) {
                allTime = 60 * 24 * 7;
            }

            // 超过一个星期需要清掉阅读时长缓存
            Date localDate = Util.transferLongToDate("MM/dd/yyyy", sp_shelfReadDate);
            if (!isSameWeek(localDate)) {
                readTimeLayout.showError();
                SPHelperTemp.getInstance().setInt("shelfReadTime", 0);
                return;
            }

            // 超过一周按照一周算
            allTime = (allTime + sp_readTime) > totalMinute ? totalMinute : (allTime + sp_readTime);

            readTimeLayout.setReadMinutes((int) allTime);
            return;
        }

        ReadTimeActivity activity = BookshelfSignManager.getInstance().getReadTime();
        // No activity from the manager shows 0 and leaves the cache untouched.
        if (activity == null) {
            readTimeLayout.setReadMinutes(0);
            return;
        }
        // A negative server value is shown as 0.
        int readingTime = activity.readingTime >= 0 ? activity.readingTime : 0;
        if (readingTime > totalMinute) {
            // 超过一周按照一周算
            readingTime = totalMinute;
        }
        readTimeLayout.setReadMinutes(readingTime);
        int totalTime = activity.totalTime <= 0 ? totalMinute : activity.totalTime;

        // The stored time is what the offline branch later checks with isSameWeek.
        SPHelperTemp.getInstance().setLong("shelfReadDate", System.currentTimeMillis());
        SPHelperTemp.getInstance().setInt("shelfReadTime", readingTime);
        SPHelperTemp.getInstance().setInt("shelfTotalTime", totalTime);
    }

    /**
     * 活动是否到期
     */
    public static boolean isBeforeServerTime(String dateversion) {
        // Returns true only when dateversion parses as "yyyy-MM-dd HH:mm:ss" and is earlier than
        // the server or phone time; a string that does not parse gives false.
        Date timeDate = Util.stringToDate(dateversion, "yyyy-MM-dd HH:mm:ss");
        if (timeDate != null && timeDate.getTime() < Util.getServerTimeOrPhoneTime()) {
            return true;
        }

        return false;
    }


    /**
     * 消除阅读时长缓存
     */
    public static void resetReadTime() {
        SPHelperTemp.getInstance().setLong("shelfReadDate", 0);
        SPHelperTemp.getInstance().setInt("shelfReadTime", 0);
        SPHelperTemp.getInstance().setInt("shelfTotalTime", -1);
    }


}
