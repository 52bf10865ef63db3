/*
 * Checks GDTRewardAd and GDTUnifiedInterstitialAD by the ad-action codes they log under the
 * gamesdk_report tag, read back in order from ShadowLog. Loading and showing go through the main
 * looper, so each step idles it before the codes are compared. The reward test also records each
 * RewardAdListener callback as a word, to check what the game is told.
 */
package com.talrario.gdtfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cmcm.cmgame.ad.RewardAdListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The game SDK's GDT ads: each loads and shows through the GDT SDK (its stand-in has no ad) and
 * reports what happened through the game SDK's ad-action report.
 */
@RunWith(RobolectricTestRunner.class)
public class GDTAdFitTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets its own set-up plain
     * Activity.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void rewardAdWithoutAnAdReportsAndTellsTheGame() {
        List<String> events = new ArrayList<>();
        GDTRewardAd ad = new GDTRewardAd(mActivity);
        ad.loadAd("1110001", "7020001", "2048", "g2048");
        idle();
        // Loading with all ids logs code 21 once.
        assertEquals(Arrays.asList(21), reported());

        // 没有可展示的广告: 上报展示失败, 以同样的 id 重新加载, 游戏收到出错
        assertFalse(ad.showAd(listener(events)));
        idle();
        // The failed show logs 4, then the reload with the same ids logs another 21.
        assertEquals(Arrays.asList(21, 4, 21), reported());
        assertEquals(Arrays.asList("error"), events);
    }

    @Test
    public void rewardAdWithoutIdsIsNotRequested() {
        // The second id is empty, so only code 28 is logged and no load code follows.
        new GDTRewardAd(mActivity).loadAd("1110001", "", "2048", "g2048");
        idle();
        assertEquals(Arrays.asList(28), reported());
    }

    @Test
    public void interstitialShownWhileLoadingWaitsThenReloadsAfterNoAd() {
        GDTUnifiedInterstitialAD ad = new GDTUnifiedInterstitialAD(mActivity, "1110001", "8030001", "2048");
        // 还没加载过: 先去加载
        assertFalse(ad.showAd());
        // 加载中: 等加载完再展示
        assertTrue(ad.showAd());
        // Both show calls log nothing themselves. After idling, only the single load's 21 appears.
        idle();
        assertEquals(Arrays.asList(21), reported());
        // 加载失败后再要展示: 重新加载, 这次仍没有广告
        assertFalse(ad.showAd());
        // The show after the failed load starts one new load, so a second 21 is appended.
        idle();
        assertEquals(Arrays.asList(21, 21), reported());
    }

    private static RewardAdListener listener(List<String> events) {
        return new RewardAdListener() {
            @Override
            public void onAdShow() {
                events.add("show");
            }

            @Override
            public void onAdClick() {
                events.add("click");
            }

            @Override
            public void onAdPlayComplete() {
                events.add("complete");
            }

            @Override
            public void onAdClose() {
                events.add("close");
            }

            @Override
            public void onAdError() {
                events.add("error");
            }
        };
    }

    private static void idle() {
        // Runs every task already queued on the main looper, so callbacks posted by the ad code
        // have happened before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ad actions the game SDK's report call received, in order */
    private static List<Integer> reported() {
        List<Integer> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("gamesdk_report")) {
            // The second space-separated word of each message is taken as the action code. A
            // message with fewer words or a non-number there throws and fails the test.
            out.add(Integer.parseInt(item.msg.split(" ")[1]));
        }
        return out;
    }
}
