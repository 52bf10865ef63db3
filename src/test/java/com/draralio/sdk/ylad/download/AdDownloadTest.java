package com.draralio.sdk.ylad.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import backend.AdsBackend;
import backend.StandInServer;

import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.web.JsBridge;
import com.draralio.sdk.ui.web.WebActivity;
import com.draralio.sdk.ylad.download.db.DBEntity;
import com.draralio.sdk.ylad.download.db.DownloadSQLiteHelper;
import com.draralio.sdk.ylad.entity.YLAdEntity;
import com.seltalia.fairyland.HostTestSupport;
import com.seltalia.fairyland.ui.activitys.MainActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** 下载类广告: 网页或视频页广告触发的安装包由模块的下载任务下到本地并记入下载库; 通知栏点按在下载中与暂停之间切换 */
@RunWith(RobolectricTestRunner.class)
public class AdDownloadTest {

    @Test
    public void pageTriggeredDownloadGoesThroughTheModulesDownloader() throws Exception {
        String base = StandInServer.start();
        String page = base + "/video/channel";
        // The page address goes in the "url" extra, and setup() takes the activity through create,
        // start and resume, so the web view and its bridge exist before the lookups below.
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", page)).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);
        // The bridge is read back from the shadow under the name it was registered with, so
        // calling it here acts like the page calling it from JavaScript.
        JsBridge bridge = (JsBridge) shadow.getJavascriptInterface("JsBridge");
        // Fixed text bytes, so the downloaded file can be compared as a string further down.
        AdsBackend.FILES.put("game.apk", "game-apk-bytes".getBytes(StandardCharsets.UTF_8));

        // A clktype of 2 with a down block is the download payload used here; the second argument
        // names the page callback that receives the result.
        bridge.onDownloadAdTrigger("{\"url\":\"" + base + AdsBackend.FILE + "game.apk\",\"title\":\"消消乐\",\"clktype\":2,"
                + "\"down\":{\"package_name\":\"com.example.match\",\"app_name\":\"消消乐\"}}", "onDown");
        // The result comes back as evaluated JavaScript carrying the callback name, a '1' flag and
        // a message, so waiting on the last evaluated script avoids guessing at timing.
        waitUntil(() -> "javascript:onDown('1','success')".equals(shadow.getLastEvaluatedJavascript()));
        DownloadSQLiteHelper db = DownloadSQLiteHelper.getInstance(activity);
        // The table stores the state as the enum's ordinal, so the wait compares against
        // DownState.DOWNLOAD_SUCCESS.ordinal().
        waitUntil(() -> db.selectByPackage("com.example.match").getState() == DownState.DOWNLOAD_SUCCESS.ordinal());
        assertEquals("game-apk-bytes", new String(Files.readAllBytes(Paths.get(db.selectByPackage("com.example.match").getApkPath())),
                StandardCharsets.UTF_8));

        // 没有下载地址: 页面得到失败, 不下载
        bridge.onDownloadAdTrigger("{\"title\":\"空\"}", "onBad");
        // A payload without a url is answered with '0' and 'data is error'.
        waitUntil(() -> "javascript:onBad('0','data is error')".equals(shadow.getLastEvaluatedJavascript()));
        // Exactly one hit on game.apk: the bad trigger made no request, and the good one fetched
        // the file only once.
        assertEquals(1, (int) AdsBackend.FILE_HITS.get("game.apk"));
    }

    @Test
    @Config(qualifiers = "h3000dp")
    public void downloadAdInTheVideoTabFetchesItsApkIntoTheDownloadTable() throws Exception {
        // freshDevice starts the server and resets the guest; FILE is appended to build the base
        // of the download address the own ad carries.
        String files = HostTestSupport.freshDevice("ad-apk-" + System.nanoTime()) + AdsBackend.FILE;
        byte[] apk = new byte[40000];
        // A fixed seed gives the same 40000 random bytes on every run, and any truncated or
        // altered file fails the array comparison.
        new Random(7).nextBytes(apk);
        AdsBackend.FILES.put("puzzle.apk", apk);
        // One scripted server failure for this file, so the first tap's download ends in the fail
        // state.
        AdsBackend.FAILS.put("puzzle.apk", 1);
        HostTestSupport.ownAd("feed", "{\"pid\":\"d1\",\"materials\":[{\"title\":\"拼图大师\",\"subTitle\":\"益智小游戏\",\"downloadUrl\":\""
                + files + "puzzle.apk\"}],\"extraData\":{\"clktype\":2,\"down\":{\"package_name\":\"com.example.puzzle\",\"app_name\":\"拼图大师\"}}}");
        MainActivity main = HostTestSupport.openVideoTab().get();
        // The own ad sits at row 3; the h3000dp qualifier makes the screen tall enough for that
        // row to be bound, and the wait is for its action button to exist.
        HostTestSupport.waitUntil(() -> HostTestSupport.feedRow(main, 3).findViewById(com.draralio.sdk.ylad.R.id.tv_look) != null);
        assertEquals("立即下载", ((TextView) HostTestSupport.feedRow(main, 3).findViewById(com.draralio.sdk.ylad.R.id.tv_look)).getText().toString());
        DownloadSQLiteHelper db = DownloadSQLiteHelper.getInstance(main);

        // 第一次服务器出错: 库里记为失败; 再点一次重新下载
        HostTestSupport.feedRow(main, 3).performClick();
        HostTestSupport.waitUntil(() -> db.selectByPackage("com.example.puzzle").getState() == DownState.DOWNLOAD_FAIL.ordinal());
        // Without this 1.1 s pause the second tap would land inside the one-second tap filter and
        // be dropped.
        HostTestSupport.pauseBetweenTaps();
        HostTestSupport.feedRow(main, 3).performClick();
        HostTestSupport.waitUntil(() -> db.selectByPackage("com.example.puzzle").getState() == DownState.DOWNLOAD_SUCCESS.ordinal());
        DBEntity row = db.selectByPackage("com.example.puzzle");
        assertEquals("拼图大师", row.getAppName());
        assertArrayEquals(apk, Files.readAllBytes(Paths.get(row.getApkPath())));
        // After a successful download the test expects no active notification to remain.
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        HostTestSupport.waitUntil(() -> shadowOf(nm).getActiveNotifications().length == 0);
    }

    @Test
    public void notificationTapPausesAndResumesTheDownload() {
        Context app = RuntimeEnvironment.getApplication();
        // A minimal entity with one titled material is all the task needs here.
        YLAdEntity ad = new com.google.gson.Gson().fromJson("{\"materials\":[{\"title\":\"消消乐\"}]}", YLAdEntity.class);
        AdTask task = new AdTask("http://127.0.0.1/ad/file/game.apk", ad);
        // Progress 30 puts the task mid-download before the service sees any tap.
        task.getDownload().setProgress(30);
        // Registering makes the task findable by its int id, which the tap intent carries as
        // notifyID.
        YLAdDownloadService.register(task);
        int id = task.getDownload().getIntID();
        ServiceController<YLAdDownloadService> service = Robolectric.buildService(YLAdDownloadService.class).create();
        // notify=1 plus notifyID is the notification-tap intent; the same intent is reused for
        // each of the three commands.
        Intent tap = new Intent(app, YLAdDownloadService.class).putExtra("notify", 1).putExtra("notifyID", id);

        // The last argument is the start id, increased on each call as the system would.
        service.withIntent(tap).startCommand(0, 1);
        assertEquals(AdTask.STATE_PAUSED, task.getDownload().getState());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While paused, the service keeps a notification posted under the task's id.
        assertNotNull(shadowOf(nm).getNotification(id));
        service.withIntent(tap).startCommand(0, 2);
        assertEquals(AdTask.STATE_RUNNING, task.getDownload().getState());

        // 任务注销后点按不再起作用
        YLAdDownloadService.unregister(id);
        service.withIntent(tap).startCommand(0, 3);
        // The state stays running because the unregistered id no longer finds the task.
        assertEquals(AdTask.STATE_RUNNING, task.getDownload().getState());
    }

    /**
     * Polls for up to 10 s of real time; each round idles the main looper so callbacks posted from
     * download threads run, then sleeps 20 ms so those threads can progress.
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
