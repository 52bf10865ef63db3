/*
 * Checks ProxyFactory's proxies when no ad plugin is present. The ad proxy has no binder, is
 * cached, and answers with defaults. The host MainProxy has a binder and downloads an APK from
 * AdsBackend's file path into the download directory. The private waitUntil polls its condition,
 * running 50 ms of main-looper time and sleeping 20 ms of real time per round, and fails after 20
 * seconds.
 */
package com.torbedor.iReader.module.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.AdsBackend;
import backend.StandInServer;

import com.torbedor.iReader.module.idriver.ad.AdUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import download.DownloadTask;

/** 模块桥: 广告插件不在时开关默认开着但拿不到广告视图, 激励视频不可用; 插件经宿主模块下载广告安装包 */
@RunWith(RobolectricTestRunner.class)
public class ModuleBridgeTest {

    @Test
    public void withoutTheAdPluginNoAdViewOrRewardVideoIsOffered() {
        AdProxy ad = ProxyFactory.createProxy(AdProxy.class);
        assertNull(ad.mBinder);
        // A second createProxy call for the same interface returns the same instance.
        assertSame(ad, ProxyFactory.createProxy(AdProxy.class));
        assertTrue(AdUtil.isShowAd(ad, "BOOKSHELF"));
        assertNull(ad.getAdView("BOOKSHELF", null));
        assertFalse(AdUtil.isRewardVideoValid(ad, "chapter", "501"));
        assertNull(AdUtil.getAdChapterEndRewardVideoStr(ad, "POS_CHAP_END"));
        // Without the plugin the page-click random value is exactly 0, so the delta is 0.
        assertEquals(0f, AdUtil.getPageClickRandom(ad), 0f);
    }

    @Test
    public void pluginDownloadsAnAdApkThroughTheHost() throws Exception {
        String base = StandInServer.start();
        byte[] apk = new byte[4096];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 7);
        }
        AdsBackend.FILES.put("xxl.apk", apk);
        // The file URL is the server base, then AdsBackend.FILE, then the file name.
        String url = base + AdsBackend.FILE + "xxl.apk";
        MainProxy main = ProxyFactory.createProxy(MainProxy.class);
        assertNotNull("the host module is always there", main.mBinder);

        main.downloadApk("开始下载消消乐", "消消乐", url, "pos1", "com.example.xxl", "", false, false);
        waitUntil(() -> main.getDownloadStatus(url) == DownloadTask.STATUS_FINISH);
        // The saved name is the URL's hash code with the sign bit cleared, plus .apk; a hash of -5
        // gives 2147483643.
        File file = new File(com.torbedor.iReader.fileDownload.FileDownloadConfig.getDownloadFullPath((url.hashCode() & 0x7fffffff) + ".apk"));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // A URL that was never requested reports STATUS_STOP.
        assertEquals(DownloadTask.STATUS_STOP, main.getDownloadStatus(base + AdsBackend.FILE + "other.apk"));
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling the looper runs posted callbacks, and the real sleep gives the download
            // thread time to advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
