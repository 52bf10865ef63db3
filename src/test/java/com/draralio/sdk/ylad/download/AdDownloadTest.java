package com.draralio.sdk.ylad.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;

import backend.AdsBackend;
import backend.StandInServer;

import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.web.JsBridge;
import com.draralio.sdk.ui.web.WebActivity;
import com.draralio.sdk.ylad.entity.YLAdEntity;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

/** 下载类广告: 网页触发的安装包下载交给系统下载管理器; 通知栏点按在下载中与暂停之间切换 */
@RunWith(RobolectricTestRunner.class)
public class AdDownloadTest {

    @Test
    public void pageTriggeredDownloadIsQueuedWithTheAdsTitleAndHeaders() throws Exception {
        String base = StandInServer.start();
        String page = base + "/video/channel";
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", page)).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);
        JsBridge bridge = (JsBridge) shadow.getJavascriptInterface("JsBridge");
        String apk = base + AdsBackend.FILE + "game.apk";

        bridge.onDownloadAdTrigger("{\"url\":\"" + apk + "\",\"title\":\"消消乐\",\"subTitle\":\"休闲游戏\",\"clktype\":2}", "onDown");
        waitUntil(() -> "javascript:onDown('1','success')".equals(shadow.getLastEvaluatedJavascript()));
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = Shadow.extract(dm);
        assertEquals(1, shadowDm.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowDm.getRequest(0));
        assertEquals(apk, request.getUri().toString());
        assertEquals("消消乐", request.getTitle().toString());
        assertTrue(request.getRequestHeaders().contains(new Pair<>("Referer", page)));

        // 没有下载地址: 页面得到失败, 不排下载
        bridge.onDownloadAdTrigger("{\"title\":\"空\"}", "onBad");
        waitUntil(() -> "javascript:onBad('0','data is error')".equals(shadow.getLastEvaluatedJavascript()));
        assertEquals(1, shadowDm.getRequestCount());
    }

    @Test
    public void notificationTapPausesAndResumesTheDownload() {
        Context app = RuntimeEnvironment.getApplication();
        YLAdEntity ad = new com.google.gson.Gson().fromJson("{\"materials\":[{\"title\":\"消消乐\"}]}", YLAdEntity.class);
        AdTask task = new AdTask("http://127.0.0.1/ad/file/game.apk", ad);
        task.getDownload().setProgress(30);
        YLAdDownloadService.register(task);
        int id = task.getDownload().getIntID();
        ServiceController<YLAdDownloadService> service = Robolectric.buildService(YLAdDownloadService.class).create();
        Intent tap = new Intent(app, YLAdDownloadService.class).putExtra("notify", 1).putExtra("notifyID", id);

        service.withIntent(tap).startCommand(0, 1);
        assertEquals(AdTask.STATE_PAUSED, task.getDownload().getState());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(id));
        service.withIntent(tap).startCommand(0, 2);
        assertEquals(AdTask.STATE_RUNNING, task.getDownload().getState());

        // 任务注销后点按不再起作用
        YLAdDownloadService.unregister(id);
        service.withIntent(tap).startCommand(0, 3);
        assertEquals(AdTask.STATE_RUNNING, task.getDownload().getState());
    }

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
