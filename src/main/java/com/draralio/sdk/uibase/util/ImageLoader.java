package com.draralio.sdk.uibase.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.draralio.sdk.common.util.ExecutorUtil;
import com.draralio.sdk.common.util.FSLogcat;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络图片加载: 后台下载解码, 按要求做圆角/圆形/模糊, 主线程设置到 ImageView。
 * 记住每个 ImageView 最后一次请求的地址, 过期的结果不会覆盖新的。
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /** 每个 ImageView 最后一次请求的地址 */
    private static final Map<ImageView, String> REQUESTS = Collections.synchronizedMap(new WeakHashMap<>());

    private interface Transform {
        Bitmap apply(Bitmap src);
    }

    public static void load(ImageView view, String url) {
        load(view, url, 0, null);
    }

    public static void loadWithDefault(ImageView view, String url, int placeholder) {
        load(view, url, placeholder, null);
    }

    /** 圆形头像 */
    public static void loadCpRound(ImageView view, String url) {
        load(view, url, 0, src -> {
            int size = Math.min(src.getWidth(), src.getHeight());
            Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - size) / 2, (src.getHeight() - size) / 2, size, size);
            return round(square, size / 2f, true, true);
        });
    }

    public static void loadRound(ImageView view, String url, int radius) {
        loadRound(view, url, radius, 0);
    }

    public static void loadRound(ImageView view, String url, int radius, int placeholder) {
        load(view, url, placeholder, src -> round(src, radius, true, true));
    }

    /** 只有左侧两个角为圆角 */
    public static void loadRoundLeft(ImageView view, String url, int radius) {
        load(view, url, 0, src -> round(src, radius, true, false));
    }

    /** 先按 sampling 缩小再以 radius 做盒式模糊 */
    public static void loadBlur(ImageView view, String url, int radius, int sampling) {
        load(view, url, 0, src -> blur(src, radius, Math.max(1, sampling)));
    }

    private static void load(final ImageView view, final String url, int placeholder, final Transform transform) {
        if (view == null) return;
        REQUESTS.put(view, url);
        if (placeholder != 0) view.setImageResource(placeholder);
        if (TextUtils.isEmpty(url)) return;
        ExecutorUtil.instance.execute(() -> {
            Bitmap bmp = fetch(url);
            if (bmp == null) return;
            final Bitmap result = transform == null ? bmp : transform.apply(bmp);
            MAIN.post(() -> {
                if (url.equals(REQUESTS.get(view))) view.setImageBitmap(result);
            });
        });
    }

    private static Bitmap fetch(String url) {
        Bitmap cached = CACHE.get(url);
        if (cached != null) return cached;
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            try (InputStream in = response.body().byteStream()) {
                Bitmap bmp = BitmapFactory.decodeStream(in);
                if (bmp != null) CACHE.put(url, bmp);
                return bmp;
            }
        } catch (Exception e) {
            FSLogcat.e(TAG, "load " + url + " failed: " + e);
            return null;
        }
    }

    private static Bitmap round(Bitmap src, float radius, boolean left, boolean right) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
        // 不要圆角的一侧补成直角
        if (!left) canvas.drawRect(0, 0, Math.min(radius, w), h, paint);
        if (!right) canvas.drawRect(Math.max(0, w - radius), 0, w, h, paint);
        return out;
    }

    private static Bitmap blur(Bitmap src, int radius, int sampling) {
        int w = Math.max(1, src.getWidth() / sampling);
        int h = Math.max(1, src.getHeight() / sampling);
        Bitmap small = Bitmap.createScaledBitmap(src, w, h, true);
        int[] px = new int[w * h];
        small.getPixels(px, 0, w, 0, 0, w, h);
        int[] out = new int[w * h];
        int r = Math.max(1, radius);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, rr = 0, g = 0, b = 0, n = 0;
                for (int dy = -r; dy <= r; dy++) {
                    int yy = Math.min(h - 1, Math.max(0, y + dy));
                    for (int dx = -r; dx <= r; dx++) {
                        int c = px[yy * w + Math.min(w - 1, Math.max(0, x + dx))];
                        a += c >>> 24;
                        rr += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }
                out[y * w + x] = (a / n) << 24 | (rr / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }
}
