package app.util;

import android.content.res.Resources;

import java.util.Random;

/**
 * Timing and track sizes of the cartoon danmu layer.
 */
public class TimeUtils {
    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;

    /** 弹道高度 */
    public static final int itemHeight = dp(26);
    /** 弹道间距 */
    public static final int itemGap = dp(8);
    /** 第一条弹道的上间距 */
    public static final int topPadding = dp(20);
    /** 弹幕区以外的页面高度 */
    public static final int baseHeight = dp(60);

    private static int dp(float dip) {
        return (int) (dip * DENSITY + 0.5f);
    }

    /**
     * True when more than ttl ms have passed since time; a time of 0 (never) is always expired.
     */
    public static boolean isExpired(long time, long ttl) {
        return time <= 0 || System.currentTimeMillis() - time > ttl;
    }

    /**
     * The numbers 0..count-1 in random order, one start slot per track.
     */
    public static int[] randomDelays(int count) {
        int[] delays = new int[count];
        for (int i = 0; i < count; i++) {
            delays[i] = i;
        }
        Random random = new Random();
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int tmp = delays[i];
            delays[i] = delays[j];
            delays[j] = tmp;
        }
        return delays;
    }
}
