/*
 * Drives the shared image cache through VolleyLoader. It stores three bitmaps and checks lookup
 * and byte-size accounting. It then sends two trim-memory levels through the image loader and
 * checks which entries survive and which are refused once recycled.
 */
package app.memcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;

import com.torbedor.iReader.cache.VolleyLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 图片内存缓存: 放入后按 key 取回; 系统要求释放内存时后台级减半、moderate 清空;
 * 被挤出的图片仍被别处持有时可从弱引用找回, 已回收的不再返回。
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapLruCacheTest {

    @Test
    public void bitmapsAreCachedAndGivenBackUnderMemoryPressure() {
        VolleyLoader loader = VolleyLoader.getInstance();
        BitmapLruCache cache = (BitmapLruCache) loader.getImageLoader().getBitmapCache();
        ComponentCallbacks2 system = (ComponentCallbacks2) loader.getImageLoader();
        // The loader is a process-wide singleton, so the cache is emptied first to keep entries
        // from other tests out of the size checks.
        cache.clearMemory();

        Bitmap a = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Bitmap c = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        loader.addCache("cover://a", a);
        loader.addCache("cover://b", b);
        loader.addCache("", c); // 空 key 不缓存
        assertSame(a, loader.getCachedBitmap("cover://a"));
        assertTrue(loader.isCached("cover://b"));
        // Size counts bytes, not entries: each 40x40 ARGB_8888 bitmap takes 40*40*4 = 6400 bytes,
        // so a and b give 12800, and c under the empty key adds nothing.
        assertEquals(2 * a.getByteCount(), cache.size());

        // 后台: 减半, 最久未用的 a 被挤出; 它仍在内存里, 取时放回缓存
        system.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertEquals(a.getByteCount(), cache.size());
        assertTrue(cache.contains("cover://b"));
        assertSame(a, loader.getCachedBitmap("cover://a"));
        assertTrue(cache.contains("cover://a"));

        // moderate: 清空; 已回收的图片不再给出
        system.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertEquals(0, cache.size());
        // Recycling b after the cache was cleared is what makes the lookup refuse it, even though
        // the test still holds a reference.
        b.recycle();
        assertNull(loader.getCachedBitmap("cover://b"));
        assertTrue(!loader.isCached("cover://b"));
    }
}
