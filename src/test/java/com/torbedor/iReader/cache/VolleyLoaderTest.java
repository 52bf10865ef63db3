/*
 * Loads a cover through the VolleyLoader singleton three times. The first call is a network fetch
 * written to a disk path, the second is a repeat served from memory with no new request, and the
 * third uses an address the server fails. Results from both listener callbacks go into one list in
 * arrival order, and awaitResults runs the main looper until the expected count has arrived.
 */
package com.torbedor.iReader.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import backend.StandInServer;
import backend.ToolsBackend;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.base.ErrorVolley;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 封面: 从服务器下载到磁盘缓存并放入内存, 再取时直接从内存给出; 取不到的地址回调错误 */
@RunWith(RobolectricTestRunner.class)
public class VolleyLoaderTest {

    private final List<Object> mResults = new ArrayList<>();

    @Test
    public void coverIsFetchedCachedAndGivenAgainFromMemory() throws Exception {
        // The path carries the requested size. The checks expect a 120x160 bitmap back.
        String url = StandInServer.start() + ToolsBackend.COVER_PATH + "120x160/book_7.png";
        String disk = PATH.getCacheDir() + "cover_7.jpg";
        VolleyLoader loader = VolleyLoader.getInstance();

        loader.get(url, disk, listener());
        awaitResults(1);
        Bitmap cover = ((ImageContainer) mResults.get(0)).mBitmap;
        // The disk path given to get also comes back as the container's cache key.
        assertEquals(disk, ((ImageContainer) mResults.get(0)).mCacheKey);
        assertEquals(120, cover.getWidth());
        assertEquals(160, cover.getHeight());
        assertTrue(new File(disk).exists());

        loader.get(url, disk, listener()); // 内存命中: 立即回调, 不再请求
        assertEquals(2, mResults.size());
        // The server counted exactly one hit for this path, so the second get never reached it.
        assertEquals(Integer.valueOf(1), ToolsBackend.COVER_HITS.get(ToolsBackend.COVER_PATH + "120x160/book_7.png"));

        // Asking for a 0x0 size under the same path, with its own disk path, must end in the error
        // callback.
        loader.get(url.replace("120x160", "0x0"), PATH.getCacheDir() + "cover_none.jpg", listener());
        awaitResults(3);
        assertTrue(mResults.get(2) instanceof ErrorVolley);
    }

    private ImageListener listener() {
        return new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                mResults.add(response);
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
                mResults.add(error);
            }
        };
    }

    /**
     * Alternates short sleeps with draining the main looper, because callbacks are posted there.
     * It stops after 30 seconds and then fails on the count.
     */
    private void awaitResults(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (mResults.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, mResults.size());
    }
}
