package com.draralio.sdk.ylad.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import backend.StandInServer;

import com.draralio.sdk.ylad.YLAdSimpleListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.entity.YLAdEntity;
import com.draralio.sdk.ylad.service.AdConfigService;
import com.draralio.sdk.ylad.service.AdEngineService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 广告位按服务器的设置依次请求第三方来源: 来源(此处的 SDK 替身)没有广告时换下一个, 都没有时告诉调用方;
 * 没有设置的广告位直接告知无广告
 */
@RunWith(RobolectricTestRunner.class)
public class YLAdEngineTest {

    @Test
    public void rewardSlotFallsThroughEverySourceThenReportsNoAd() throws Exception {
        StandInServer.start();
        // The first call only starts the fetch and may return null; the wait below repeats the
        // call until the cached config comes back.
        AdConfigService.service.getAdConfig(YLAdConstants.AdName.REWARD_VIDEO.value);
        waitUntil(() -> AdConfigService.service.getAdConfig(YLAdConstants.AdName.REWARD_VIDEO.value) != null);
        // The config for this slot holds two bottoms entries.
        assertEquals(2, AdConfigService.service.getAdConfig(YLAdConstants.AdName.REWARD_VIDEO.value).getBottoms().size());

        List<String> events = new ArrayList<>();
        IYLAdEngine engine = AdEngineService.instance.createEngine(YLAdConstants.AdName.REWARD_VIDEO);
        engine.setAdListener(new YLAdSimpleListener() {
            @Override
            public void onSuccess(int alli, boolean isCache, YLAdEntity entity) {
                events.add("success " + alli);
            }

            @Override
            public void onAdEmpty(int alli, boolean isInner, YLAdEntity entity) {
                events.add("empty " + alli);
            }

            @Override
            public void onError(int alli, YLAdEntity entity, int code, String message) {
                events.add("error " + alli);
            }
        });
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        // A filled ad would be added to this container; it must stay empty when every source
        // fails.
        engine.request(container);
        waitUntil(() -> !events.isEmpty());
        // Extra idling after the first event gives late callbacks time to arrive, so a duplicate
        // or an earlier source's error would show up in the list.
        idle();
        // 穿山甲(2005)无广告后换到广点通(1006), 它也没有: 只有最后一个来源的结果交给调用方
        assertEquals("[error 1006]", events.toString());
        assertEquals(0, container.getChildCount());

        events.clear();
        IYLAdEngine none = AdEngineService.instance.createEngine(YLAdConstants.AdName.H5_INTERSTITIAL);
        none.setAdListener(new YLAdSimpleListener() {
            @Override
            public void onAdEmpty(int alli, boolean isInner, YLAdEntity entity) {
                events.add("empty " + alli);
            }
        });
        none.request(container);
        // No config for this slot, so onAdEmpty fires inside request itself and no wait is needed.
        assertEquals("[empty 0]", events.toString());
        // Id 4001 resolves to a third-party engine, while 9001 yields null.
        assertNotNull(AdEngineService.instance.getThirdEngine(4001));
        assertEquals(null, AdEngineService.instance.getThirdEngine(9001));
    }

    @Test
    public void kuaishouSlotReachesTheSdkWithItsNumericPositionId() throws Exception {
        StandInServer.start();
        AdConfigService.service.getAdConfig(YLAdConstants.AdName.VERTICAL_BOX.value);
        waitUntil(() -> AdConfigService.service.getAdConfig(YLAdConstants.AdName.VERTICAL_BOX.value) != null);
        List<String> errors = new ArrayList<>();
        IYLAdEngine engine = AdEngineService.instance.createEngine(YLAdConstants.AdName.VERTICAL_BOX);
        engine.setAdListener(new YLAdSimpleListener() {
            @Override
            public void onError(int alli, YLAdEntity entity, int code, String message) {
                // Source id and message are joined so that one startsWith check below pins both of
                // them.
                errors.add(alli + " " + message);
            }
        });
        engine.request(new FrameLayout(RuntimeEnvironment.getApplication()));
        waitUntil(() -> !errors.isEmpty());
        // 快手 SDK(替身)自己的无广告回调, 不是广告位 id 配置错误
        assertTrue(errors.get(0), errors.get(0).startsWith("3000 code:40003"));
    }

    /**
     * Ten rounds of idling plus a 20 ms sleep, about 200 ms of real time, for background work to
     * post its results.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Polls for up to 10 s of real time, idling the main looper between checks.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
