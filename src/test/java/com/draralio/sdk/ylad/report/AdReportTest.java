package com.draralio.sdk.ylad.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import backend.AdsBackend;
import backend.StandInServer;

import com.draralio.sdk.ylad.entity.YLAdEntity;
import com.google.gson.Gson;
import com.seltalia.fairyland.HostTestSupport;
import com.seltalia.fairyland.ui.activitys.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** 广告监测上报: 点击等曝光上报完成后才发, 宏替换后到达服务器, 同一事件只报一次; 视频页自有广告的曝光与点击 */
@RunWith(RobolectricTestRunner.class)
public class AdReportTest {

    @Test
    public void clickWaitsForTheShowReportsAndEachIsSentOnce() throws Exception {
        String base = StandInServer.start();
        String track = base + AdsBackend.TRACK;
        // Two show URLs and one click URL; __WIDTH__ and __DOWN_X__ are macros replaced before
        // sending.
        String json = "{\"pid\":\"pid7\",\"reportEvent\":{"
                + "\"show\":{\"urls\":[\"" + track + "show?n=1&w=__WIDTH__\",\"" + track + "show?n=2\"]},"
                + "\"click\":{\"urls\":[\"" + track + "click?x=__DOWN_X__\"]}}}";
        YLAdEntity entity = new Gson().fromJson(json, YLAdEntity.class);
        // These values fill the macros, so w=__WIDTH__ arrives as w=640 and x=__DOWN_X__ as x=12.
        entity.getAdReportParams().width = 640;
        entity.getAdReportParams().downX = 12;
        List<Integer> showStates = new ArrayList<>();
        // The listener runs when the show report finishes; calling reportAdClick with true from
        // there sends the click that was held.
        entity.getReportEvent().setOnEventState(new ReportEvent.OnEventState() {
            @Override
            public void onShowState(int state) {
                showStates.add(state);
                // 曝光报完后补发被挡住的点击
                AdReport.getInstance().reportAdClick(entity, true);
            }
        });
        AdsBackend.TRACKS.clear();

        AdReport.getInstance().reportAdClick(entity, false);
        idle();
        // The click reads state 2 while it is held, and nothing has reached the server yet.
        assertEquals("held until the show is reported", 2, entity.getReportEvent().getClick().getState());
        assertTrue(AdsBackend.TRACKS.isEmpty());

        AdReport.getInstance().reportAdShow(entity);
        // The test waits for click state 4; by then all three requests have been answered.
        waitUntil(() -> entity.getReportEvent().getClick().getState() == 4);
        // 两条曝光各自异步发出, 到达先后不定; 点击必在两条曝光都答复之后
        assertEquals(3, AdsBackend.TRACKS.size());
        // Compared as a set because the two show requests may arrive in either order; the click
        // must still be third.
        assertEquals(new HashSet<>(Arrays.asList("/ad/track/show?n=1&w=640", "/ad/track/show?n=2")),
                new HashSet<>(AdsBackend.TRACKS.subList(0, 2)));
        assertEquals("/ad/track/click?x=12", AdsBackend.TRACKS.get(2));
        // The listener ran exactly once, with state 4.
        assertEquals(Arrays.asList(4), showStates);

        AdReport.getInstance().reportAdShow(entity);
        AdReport.getInstance().reportAdClick(entity, false);
        idle();
        // Still three hits: a second show and a second click of the same entity send nothing.
        assertEquals(3, AdsBackend.TRACKS.size());
    }

    @Test
    @Config(qualifiers = "h3000dp")
    public void ownFeedAdInTheVideoTabReportsItsShowAndOneClick() throws Exception {
        HostTestSupport.freshDevice("ad-track-" + System.nanoTime());
        HostTestSupport.ownAd("feed", "{\"pid\":\"f7\",\"materials\":[{\"title\":\"健身月卡\",\"subTitle\":\"首月一元\"}]}");
        AdsBackend.TRACKS.clear();
        MainActivity main = HostTestSupport.openVideoTab().get();
        // The track paths carry the pid, so the show hit for f7 is told apart from others; it
        // comes once the row is shown, with no tap.
        HostTestSupport.waitUntil(() -> AdsBackend.TRACKS.contains("/ad/track/show?pid=f7"));

        // 连点两下: 同一条广告的点击只报一次
        View ad = HostTestSupport.feedRow(main, 3);
        ad.performClick();
        // The pause gets past the one-second tap filter, so only the report's own once-per-event
        // rule can stop the second click report.
        HostTestSupport.pauseBetweenTaps();
        ad.performClick();
        HostTestSupport.waitUntil(() -> AdsBackend.TRACKS.contains("/ad/track/click?pid=f7"));
        // Idling after the first click hit lets a second one, if it were sent, arrive before the
        // count.
        idle();
        assertEquals(1, Collections.frequency(AdsBackend.TRACKS, "/ad/track/click?pid=f7"));
    }

    /**
     * 15 rounds, each advancing the main looper clock by 60 ms, about 900 ms of simulated time, so
     * delayed posts run.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(60));
            Thread.sleep(20);
        }
    }

    /**
     * Polls for up to 10 s of real time.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // 小步推进主线程时钟, 免得 2s 兜底先于服务器答复触发
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(20);
        }
    }
}
