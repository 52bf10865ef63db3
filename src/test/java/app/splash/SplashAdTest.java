/*
 * Parses splash configs with SplashAd and watches the image file and AdsBackend's counters: the
 * download is retried past the backend's planned failures, skipped when the file is present, and
 * the file is deleted once a config has expired. waitUntil idles the main looper between polls so
 * posted work runs.
 */
package app.splash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.AdsBackend;
import backend.StandInServer;

import com.torbedor.iReader.tools.DATE;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 自有开屏图: 解析配置, 下载失败时重试直到拿到图片; 过期后删除图片 */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

    @Test
    public void splashImageIsDownloadedAfterFailuresAndRemovedOnceExpired() throws Exception {
        String base = StandInServer.start();
        // Fills 2048 bytes with i*31 cut to a byte, so a partial or wrong file fails
        // assertArrayEquals.
        byte[] png = new byte[2048];
        for (int i = 0; i < png.length; i++) {
            png[i] = (byte) (i * 31);
        }
        String name = "splash_" + System.nanoTime() + ".png";
        AdsBackend.FILES.put(name, png);
        // Two planned failures before a success mean three requests, which FILE_HITS shows below.
        AdsBackend.FAILS.put(name, 2);
        long now = DATE.currDateLong();
        // starttime a second ago and endtime an hour ahead put now inside the window.
        String json = "{\"splashurl\":\"" + base + AdsBackend.FILE + name + "\",\"starttime\":" + (now - 1000)
                + ",\"endtime\":" + (now + 3600000) + ",\"showtime\":3,\"action\":\"web\",\"data\":\"https://example.org/a\"}";

        SplashAd ad = new SplashAd();
        assertTrue(ad.parseSplashJson(json));
        assertFalse(ad.expired);
        assertEquals("web", ad.action);
        File image = new File(ad.filePath);
        waitUntil(() -> image.exists() && !SplashAdRegistry.isRegistered(ad.filePath));
        assertArrayEquals(png, Files.readAllBytes(image.toPath()));
        assertEquals(Integer.valueOf(3), AdsBackend.FILE_HITS.get(name));

        // 同一张图已在本地: 不再下载
        new SplashAd().parseSplashJson(json);
        // Still three hits: the second parse found the file and made no request.
        assertEquals(Integer.valueOf(3), AdsBackend.FILE_HITS.get(name));

        // 过期: 图片删除
        String expired = json.replace("\"endtime\":" + (now + 3600000), "\"endtime\":" + (now - 10));
        SplashAd old = new SplashAd();
        // An expired config still parses as true; expiry shows in the expired field.
        assertTrue(old.parseSplashJson(expired));
        assertTrue(old.expired);
        assertFalse(image.exists());
        assertFalse("no url, no ad", new SplashAd().parseSplashJson("{\"starttime\":1,\"endtime\":2}"));
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
