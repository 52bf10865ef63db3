package com.torbedor.iReader.online.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import app.jsbridge.DownloadHelper;

import backend.NetBackend;
import backend.ShellBackend;
import backend.StandInServer;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.fileDownload.UI.ActivityDownload;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.ui.fragment.WebFragment;

import web.WebNavigator;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 站内网页通过 js 接口发命令 (Enable 值), 客户端执行并经 javascript:回调 回答页面 */
@RunWith(RobolectricTestRunner.class)
public class WebJsBridgeTest {

    @Test
    public void pageCommandsAreCarriedOutAndAnswered() throws Exception {
        String base = StandInServer.start();
        BookItem book = new BookItem();
        book.mFile = "/sdcard/books/边城.epub";
        book.mName = "边城";
        book.mBookID = 8123;
        DBAdapter.getInstance().insertBook(book);
        ActivityWeb activity = open(base + ShellBackend.PAGE_PATH + "shelf_helper");
        CustomWebView web = activity.progressWebView.getWebView();
        JavascriptAction js = bridge(web);

        js.do_command("{\"Action\":\"clientDo\",\"Data\":{\"Enable\":\"getBookShelfIds\",\"Callback\":\"onIds\"}}");
        idle();
        assertEquals("javascript:onIds('8123')", shadowOf(web).getLastLoadedUrl());

        js.do_command("{\"Data\":{\"Enable\":\"download\"}}");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityDownload.class.getName(), started.getComponent().getClassName());

        js.do_command("{\"Data\":{\"Enable\":\"User\",\"Action\":\"logout\"}}");
        idle();
        assertTrue("logging out closes the page", activity.isFinishing());
    }

    @Test
    public void aPageDownloadsAnAppHearsItsProgressAndAsksItsStatus() throws Exception {
        String base = StandInServer.start();
        String apk = NetBackend.publish("notes.apk", new byte[256 * 1024]);
        CustomWebView web = open(base + ShellBackend.PAGE_PATH + "apps").progressWebView.getWebView();
        JavascriptAction js = bridge(web);
        js.do_command("{\"Action\":\"UseApp\",\"Data\":{\"AppAction\":\"RegisterProgressCallbackSingle\",\"Callback\":\"onApp\"}}");
        js.do_command("{\"Action\":\"UseApp\",\"Data\":{\"AppAction\":\"apkDown\",\"Url\":\"" + apk + "\",\"AppData\":"
                + "{\"ApkName\":\"notes.apk\",\"ShowName\":\"笔记\",\"ApkPackageName\":\"org.example.notes\",\"id\":\"77\"}}}");
        // 下载完成: 回调里是包名和状态 400 (安装包已在本地)
        waitUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl())
                .startsWith("javascript:onApp('{\"PackageName\":\"org.example.notes\",\"Id\":\"\",\"Status\":400"));
        assertEquals(256 * 1024, new File(DownloadHelper.getFullPath("notes.apk")).length());

        String status = "{\"Action\":\"UseApp\",\"Data\":{\"AppAction\":\"CheckAppStatus\",\"Callback\":\"onStatus\",\"AppList\":["
                + "{\"PackageName\":\"org.example.notes\",\"Id\":\"77\",\"ApkName\":\"notes.apk\"},"
                + "{\"PackageName\":\"org.example.other\",\"Id\":\"78\",\"ApkName\":\"other.apk\"}]}}";
        // 下载线程的最后一次进度回调可能晚于这次询问到达页面: 那时再问一次
        waitUntil(() -> {
            js.do_command(status);
            idle();
            return String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("javascript:onStatus");
        });
        assertEquals("javascript:onStatus('{\"result\":[{\"PackageName\":\"org.example.notes\",\"Id\":\"77\",\"Status\":400,"
                + "\"Version\":-1,\"Progress\":99},{\"PackageName\":\"org.example.other\",\"Id\":\"78\",\"Status\":100,"
                + "\"Version\":-1,\"Progress\":0}]}')", shadowOf(web).getLastLoadedUrl());
    }

    /** 以 WebFragment 打开的网页 (WebNavigator): 应用下完、装好的状态都经下载广播回到这一页 */
    @Test
    public void aPageShownAsFragmentHearsItsAppDownloadAndInstall() throws Exception {
        String base = StandInServer.start();
        String apk = NetBackend.publish("maps.apk", new byte[128 * 1024]);
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        WebNavigator.open(activity, base + ShellBackend.PAGE_PATH + "apps");
        waitUntil(() -> activity.getCoverFragmentManager().getTopFragment() instanceof WebFragment
                && ((WebFragment) activity.getCoverFragmentManager().getTopFragment()).getProgressView() != null);
        CustomWebView web = ((WebFragment) activity.getCoverFragmentManager().getTopFragment()).getProgressView().getWebView();
        JavascriptAction js = bridge(web);
        js.do_command("{\"Action\":\"UseApp\",\"Data\":{\"AppAction\":\"RegisterProgressCallbackSingle\",\"Callback\":\"onMaps\",\"packName\":\"org.example.maps\"}}");
        js.do_command("{\"Action\":\"UseApp\",\"Data\":{\"AppAction\":\"apkDown\",\"Url\":\"" + apk + "\",\"AppData\":"
                + "{\"ApkName\":\"maps.apk\",\"ShowName\":\"地图\",\"ApkPackageName\":\"org.example.maps\",\"versioncode\":3,\"id\":\"81\"}}}");
        String answer = "javascript:onMaps('{\"PackageName\":\"org.example.maps\",\"Id\":\"\",\"Status\":";
        waitUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(answer + "400"));

        // 系统装好了这个应用: 页面收到新状态和装上的版本
        PackageInfo installed = new PackageInfo();
        installed.packageName = "org.example.maps";
        installed.versionCode = 3;
        shadowOf(activity.getPackageManager()).installPackage(installed);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.maps")));
        waitUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(answer + "300,\"Version\":3"));
    }

    @Test
    public void anOutsidePageGetsNoBridge() throws Exception {
        StandInServer.start();
        ActivityWeb activity = open("https://example.org/ad.html");
        assertNull(bridge(activity.progressWebView.getWebView()));
    }

    private static ActivityWeb open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityWeb.class).putExtra("url", url);
        return Robolectric.buildActivity(ActivityWeb.class, intent).setup().get();
    }

    private static JavascriptAction bridge(CustomWebView web) {
        return (JavascriptAction) shadowOf(web).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
