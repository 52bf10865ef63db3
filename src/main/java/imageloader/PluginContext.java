/*
 * Helpers for image loading: an empty check for strings, a task key built from width, height and
 * address, and a check for null or recycled bitmaps.
 */
package imageloader;

import android.graphics.Bitmap;

/**
 * 图片加载的小工具: 空串判断、按地址与尺寸生成的任务 key、位图有效性
 */
public class PluginContext {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * 同一地址不同尺寸各有一个 key, 如 ("http://a/b.jpg", 100, 200) 得 "#W100#H200http://a/b.jpg"
     */
    public static String buildKey(String url, int maxWidth, int maxHeight) {
        return "#W" + maxWidth + "#H" + maxHeight + url;
    }

    public static boolean isBitmapInvalid(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }
}
