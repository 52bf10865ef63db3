/*
 * Loads bitmaps in three layers: an optional in-memory BitmapCache, decoded local files or assets,
 * and downloads saved to a disk path. The synchronous get overloads serve resources, assets and
 * files on the calling thread and fill the memory cache. load checks memory first; otherwise it
 * runs fetch on a shared three-thread pool, and deliver posts the outcome to the main thread.
 * Sized memory keys come from PluginContext.buildKey on the path and requested size, so the same
 * image at different sizes is cached separately.
 */
package imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.glide.Glide;
import com.torbedor.iReader.cache.glide.load.model.GlideUrl;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.memcache.BitmapCache;

/**
 * 图片加载器 (VolleyLoader 持有). 内存缓存为可选的 BitmapCache; 磁盘上以调用方给的路径 (defaultCache)
 * 保存下载的原图. 异步加载在线程池里进行, 结果在主线程回调 ImageListener.
 */
public class DigestCallback {
    public static final String ASSETS_PREFIX = "/assets/";

    /**
     * Static, so all instances share three worker threads and the same main-thread handler.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected BitmapCache cache;

    public DigestCallback(BitmapCache cache) {
        this.cache = cache;
    }

    public BitmapCache getBitmapCache() {
        return cache;
    }

    public void onLowMemory() {
        if (cache != null) {
            cache.clearMemory();
        }
    }

    public void put(String key, Bitmap bitmap) {
        // Does nothing without a cache or a key, or for bitmaps PluginContext rejects, so rejected
        // bitmaps never enter memory.
        if (cache != null && key != null && !PluginContext.isBitmapInvalid(bitmap)) {
            cache.put(key, bitmap);
        }
    }

    public Bitmap get(String key) {
        Bitmap bitmap = cache == null || key == null ? null : cache.get(key);
        // Cached entries pass the same check, so an entry that PluginContext now flags reads as a
        // miss.
        return PluginContext.isBitmapInvalid(bitmap) ? null : bitmap;
    }

    /**
     * 内存中有, 或 key 是一个已存在的文件
     */
    public boolean contains(String key) {
        // True for an existing file path even when nothing has been decoded from it.
        return get(key) != null || FILE.isExist(key);
    }

    public Bitmap get(Context c, int resId) {
        // The resource id's string is the default memory key.
        return get(c, resId, String.valueOf(resId));
    }

    public Bitmap get(Context c, int resId, String key) {
        Bitmap bitmap = get(key);
        if (bitmap == null && c != null) {
            try {
                bitmap = BitmapFactory.decodeResource(c.getResources(), resId);
            } catch (Throwable e) {
                LOG.e(e);
            }
            put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * key 为文件路径, 或 "/assets/" 开头的资源文件
     */
    public Bitmap get(Context c, String key) {
        return get(c, key, 0, 0);
    }

    public Bitmap get(Context c, String key, int requestWidth, int requestHeight) {
        // Only 0x0 uses the bare key; any other size goes through buildKey, so get(c, path) and
        // get(path, 200, 200) are cached apart.
        String memKey = requestWidth == 0 && requestHeight == 0 ? key : PluginContext.buildKey(key, requestWidth, requestHeight);
        Bitmap bitmap = get(memKey);
        if (bitmap != null) {
            return bitmap;
        }
        if (key.startsWith(ASSETS_PREFIX) && c != null) {
            // "/assets/img/a.png" opens "img/a.png". Assets are decoded at full size, whatever
            // size was requested.
            try (InputStream in = c.getAssets().open(key.substring(ASSETS_PREFIX.length()))) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                LOG.e(e);
            }
        } else {
            // Files are decoded as ARGB_8888, sampled down for the requested size.
            bitmap = decodeFile(key, requestWidth, requestHeight, Bitmap.Config.ARGB_8888);
        }
        put(memKey, bitmap);
        return bitmap;
    }

    public Bitmap get(String key, int requestWidth, int requestHeight) {
        return get(APP.getAppContext(), key, requestWidth, requestHeight);
    }

    /**
     * 只查内存缓存
     */
    public Bitmap getCached(String defaultCache, int requestWidth, int requestHeight) {
        return defaultCache == null ? null : get(PluginContext.buildKey(defaultCache, requestWidth, requestHeight));
    }

    public ImageContainer load(String defaultCache, String requestUrl, ImageListener listener, int requestWidth, int requestHeight) {
        // Defaults: the result is kept in memory and decoded as RGB_565, which takes half the
        // bytes per pixel of ARGB_8888.
        return load(defaultCache, requestUrl, true, listener, requestWidth, requestHeight, Bitmap.Config.RGB_565);
    }

    public ImageContainer load(String defaultCache, String requestUrl, ImageListener listener, int requestWidth, int requestHeight, Bitmap.Config format) {
        return load(defaultCache, requestUrl, true, listener, requestWidth, requestHeight, format);
    }

    /**
     * VolleyLoader 的调用方按 (图片地址, 缓存路径) 传参: defaultCache 是地址, requestUrl 是缓存文件 (即回调里的 mCacheKey).
     * 先查内存 (命中时在当前线程以 isImmediate=true 回调), 再查缓存文件, 最后下载到缓存文件.
     * cacheInMemory 为 false 时结果不放入内存缓存.
     */
    public ImageContainer load(final String defaultCache, final String requestUrl, final boolean cacheInMemory,
            ImageListener listener, final int requestWidth, final int requestHeight, final Bitmap.Config format) {
        // Keyed by requestUrl, which is the cache file in VolleyLoader's argument order, plus the
        // requested size.
        final String taskKey = PluginContext.buildKey(requestUrl, requestWidth, requestHeight);
        Bitmap cached = get(taskKey);
        final ImageContainer container = new ImageContainer(cached, defaultCache, requestUrl, taskKey, listener);
        if (cached != null) {
            if (listener != null) {
                // A memory hit answers on the caller's thread with isImmediate true and starts no
                // task.
                listener.onResponse(container, true);
            }
            return container;
        }
        // The future is kept on the container returned to the caller.
        container.mFuture = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = fetch(requestUrl, defaultCache, requestWidth, requestHeight, format);
                    if (bitmap == null) {
                        // A null decode is turned into an error, so the listener gets
                        // onErrorResponse.
                        throw new IllegalStateException("decode failed");
                    }
                    if (cacheInMemory) {
                        put(taskKey, bitmap);
                    }
                    // Set before deliver, so the listener finds the bitmap on the container.
                    container.mBitmap = bitmap;
                    deliver(container, null);
                } catch (Throwable e) {
                    deliver(container, new ErrorVolley(requestUrl, e));
                }
            }
        });
        return container;
    }

    /**
     * Tries three sources in order. First it decodes the first argument as a local file. If that
     * fails and the second argument is an http(s) address, it downloads and decodes. Otherwise it
     * decodes the second argument as a local path. load passes requestUrl first and defaultCache
     * second, matching its documented order.
     */
    private Bitmap fetch(String defaultCache, String url, int w, int h, Bitmap.Config format) throws Exception {
        if (!PluginContext.isEmpty(defaultCache) && FILE.isExist(defaultCache)) {
            Bitmap bitmap = decodeFile(defaultCache, w, h, format);
            if (bitmap != null) {
                return bitmap;
            }
        }
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            // 缓存键本身是地址时 (云书架按封面地址作键) 不是文件路径, 存到 Glide 的磁盘缓存
            String target = PluginContext.isEmpty(defaultCache) || defaultCache.contains("://")
                    ? Glide.get(APP.getAppContext()).diskCache.getCachePath(url) : defaultCache;
            download(url, target);
            return decodeFile(target, w, h, format);
        }
        return url == null ? null : decodeFile(url, w, h, format);
    }

    /**
     * 经 Glide 注册的 GlideUrl 加载器下载, 先写临时文件再改名, 避免留下半个文件
     */
    public static void download(String url, String target) throws Exception {
        // The temporary file sits next to the target.
        File tmp = new File(target + ".tmp");
        FILE.createDirWithFile(target);
        try (InputStream in = Glide.get(APP.getAppContext()).load(new GlideUrl(url), InputStream.class)) {
            // A false result from copy or rename becomes an IOException, so the task reports an
            // error instead of decoding an incomplete file.
            if (!FILE.copy(in, tmp.getAbsolutePath()) || !FILE.rename(tmp.getAbsolutePath(), target)) {
                throw new java.io.IOException("save failed: " + target);
            }
        } finally {
            // Also runs after a successful rename, when the temporary file no longer exists.
            FILE.delete(tmp);
        }
    }

    /**
     * 按请求尺寸取 2 的幂次采样; 尺寸为 0 时不缩小
     */
    public static Bitmap decodeFile(String path, int w, int h, Bitmap.Config format) {
        if (PluginContext.isEmpty(path) || !FILE.isExist(path)) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // The first pass reads only the dimensions, with no pixels.
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        if (w > 0 && h > 0) {
            // Doubles the sample while the halved image still covers both requested sides. For
            // 1000x800 with 200x200 requested this gives 4 (250x200), since 8 would give 125x100.
            while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
                sample *= 2;
            }
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        opts.inPreferredConfig = format;
        try {
            return BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            LOG.e(e);
            // On out of memory the caller gets null, which load turns into an error.
            return null;
        }
    }

    private static void deliver(final ImageContainer container, final ErrorVolley error) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                ImageListener listener = container.mListener;
                // Checked when the post runs, so cancelling the container or clearing its listener
                // after the download still suppresses the callback.
                if (container.isCanceled() || listener == null) {
                    return;
                }
                if (error == null) {
                    // isImmediate is false because this result arrived asynchronously.
                    listener.onResponse(container, false);
                } else {
                    listener.onErrorResponse(error);
                }
            }
        });
    }
}
