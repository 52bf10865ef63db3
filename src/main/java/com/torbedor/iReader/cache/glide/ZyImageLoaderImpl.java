/*
 * Turns the several ways callers ask for an image (web address, resource id, Uri, view target or
 * ImageView) into one private load call. That call hands the address, a cache file path and
 * decoding options to the DigestCallback from VolleyLoader. load adapts the loader's ImageListener
 * to ZyImageLoaderListener and passes the address back. Cache paths come from the Glide disk cache
 * factory, so the same address maps to the same file. Results for ImageView and ZyImageTargetView
 * callers are applied inside listener adapters, with placeholders, error images and optional
 * masks.
 */
package com.torbedor.iReader.cache.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.glide.request.target.ZyImageTargetView;
import com.torbedor.iReader.tools.FILE;

import java.io.InputStream;

import imageloader.DigestCallback;

/**
 * ZyImageLoader 的实现: 经 VolleyLoader 的图片加载器 (DigestCallback) 加载, 网络图片按地址缓存在
 * Glide 配置的磁盘缓存目录, 或调用方给的 fileName 路径下.
 */
public class ZyImageLoaderImpl {

    public void get(String url, ZyImageLoaderListener target, int requestWidth, int requestHeight, Bitmap.Config bitmapFormat) {
        load(cachePath(url), url, true, target, requestWidth, requestHeight, bitmapFormat);
    }

    public void get(int imageResourceId, ZyImageLoaderListener target, int requestWidth, int requestHeight, Bitmap.Config bitmapFormat) {
        // The resource is decoded at once on the calling thread. Its id in decimal form serves as
        // both the address and the error key.
        Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), imageResourceId);
        String url = String.valueOf(imageResourceId);
        if (target == null) {
            return;
        }
        if (bitmap != null) {
            target.onResponse(bitmap, url, true);
        } else {
            target.onError(new ErrorVolley(url, "resource not decodable"), url, null);
        }
    }

    /**
     * file 与 http(s) 地址直接加载; 其他 (content://) 先经 ContentResolver 复制到缓存文件
     */
    public void get(final Uri path, final ZyImageLoaderListener target, final int requestWidth, final int requestHeight, final Bitmap.Config bitmapFormat) {
        if (path == null) {
            return;
        }
        final String scheme = path.getScheme();
        // A Uri without a scheme is treated as a local path and used as both the address and the
        // cache path.
        if (scheme == null || "file".equals(scheme)) {
            load(path.getPath(), path.getPath(), true, target, requestWidth, requestHeight, bitmapFormat);
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            get(path.toString(), target, requestWidth, requestHeight, bitmapFormat);
        } else {
            // The copy lands at the cache path of the full Uri string, so the same Uri reuses one
            // file.
            final String copy = cachePath(path.toString());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream in = APP.getAppContext().getContentResolver().openInputStream(path);
                        FILE.copy(in, copy);
                    } catch (Exception e) {
                        // A partly written copy is deleted, and the load below runs either way.
                        FILE.delete(copy);
                    }
                    // Posted to the main looper so load is started from the main thread, not from
                    // the copy thread.
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            load(copy, copy, true, target, requestWidth, requestHeight, bitmapFormat);
                        }
                    });
                }
            }).start();
        }
    }

    public void get(ZyImageTargetView target, String url, int requestWidth, int requestHeight, Bitmap.Config bitmapFormat) {
        get(target, url, 0, requestWidth, requestHeight, null, bitmapFormat);
    }

    /**
     * 占位图优先用 drawable, 其次 default_resource; 失败时目标收到同一个占位图
     */
    public void get(final ZyImageTargetView target, String url, int default_resource, int requestWidth, int requestHeight,
            Drawable drawable, Bitmap.Config bitmapFormat) {
        if (target == null) {
            return;
        }
        // Shown right away through onLoadStarted and reused as the failure drawable. It is null
        // when neither a drawable nor a resource is given.
        final Drawable placeholder = drawable != null ? drawable : drawableOf(default_resource);
        target.onLoadStarted(placeholder);
        load(cachePath(url), url, true, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bitmap, String url, boolean fromCache) {
                target.onResourceReady(bitmap, fromCache);
            }

            @Override
            public void onError(Exception e, String url, Drawable errorDrawable) {
                target.onLoadFailed(placeholder);
            }
        }, requestWidth, requestHeight, bitmapFormat);
    }

    public void downloadImage(String requestUrl, String fileName, ZyImageLoaderListener target, int requestWidth, int requestHeight, Bitmap.Config bitmapFormat) {
        downloadImage(requestUrl, fileName, target, requestWidth, requestHeight, bitmapFormat, true);
    }

    public void downloadImage(String requestUrl, String fileName, ZyImageLoaderListener target, int requestWidth, int requestHeight, Bitmap.Config bitmapFormat, boolean useLruCache) {
        // A null or empty fileName falls back to the cache path derived from the address.
        load(fileName == null || fileName.length() == 0 ? cachePath(requestUrl) : fileName, requestUrl, useLruCache, target,
                requestWidth, requestHeight, bitmapFormat);
    }

    public void downloadImage(String requestUrl, String fileName, int requestWidth, int requestHeight, Bitmap.Config bitmapFormat) {
        // With no listener, the outcome is not reported back.
        downloadImage(requestUrl, fileName, null, requestWidth, requestHeight, bitmapFormat, true);
    }

    public void get(ImageView imageView, String url, int defaultImage, int errorImage, Bitmap.Config bitmapFormat) {
        get(imageView, url, defaultImage, errorImage, 0, null, bitmapFormat);
    }

    /**
     * 有遮罩 (mask, 或 maskResId) 时只保留图片落在遮罩不透明处的部分, 如圆形头像
     */
    public void get(final ImageView imageView, final String url, int defaultImage, final int errorImage, int maskResId,
            Drawable mask, Bitmap.Config bitmapFormat) {
        if (imageView == null) {
            return;
        }
        if (defaultImage != 0) {
            imageView.setImageResource(defaultImage);
        }
        final Drawable maskDrawable = mask != null ? mask : drawableOf(maskResId);
        // The tag marks which address the view currently wants, so a callback for an older address
        // is dropped once the view has been reused for another.
        imageView.setTag(url);
        load(cachePath(url), url, true, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bitmap, String u, boolean fromCache) {
                if (url != null && url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(maskDrawable == null ? bitmap : applyMask(bitmap, maskDrawable));
                }
            }

            @Override
            public void onError(Exception e, String u, Drawable errorDrawable) {
                // With errorImage 0, the view keeps the default image or whatever it showed
                // before.
                if (errorImage != 0 && url != null && url.equals(imageView.getTag())) {
                    imageView.setImageResource(errorImage);
                }
            }
        }, 0, 0, bitmapFormat);
    }

    private void load(String cachePath, final String url, boolean useLruCache, final ZyImageLoaderListener listener,
            int requestWidth, int requestHeight, Bitmap.Config format) {
        // When format is null, the decode format configured in Glide supplies the bitmap config.
        DigestCallback loader = VolleyLoader.getInstance().getImageLoader();
        // A missing loader or empty address fails synchronously, keyed by cachePath, which is null
        // for a null address.
        if (loader == null || url == null || url.length() == 0) {
            if (listener != null) {
                listener.onError(new ErrorVolley(cachePath, "no loader or empty url"), url, null);
            }
            return;
        }
        loader.load(url, cachePath, useLruCache, new ImageListener() { // (地址, 缓存文件)
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // isImmediate is passed on as fromCache.
                if (listener != null) {
                    listener.onResponse(response.mBitmap, url, isImmediate);
                }
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
                if (listener != null) {
                    listener.onError(error, url, null);
                }
            }
        }, requestWidth, requestHeight, format == null ? Glide.get(APP.getAppContext()).decodeFormat.config : format);
    }

    private static String cachePath(String url) {
        // A null address gives null. Otherwise the Glide disk cache factory maps the address to
        // its file path.
        return url == null ? null : Glide.get(APP.getAppContext()).diskCache.getCachePath(url);
    }

    private static Drawable drawableOf(int resId) {
        Context context = APP.getAppContext();
        // Resource id 0 or no app context gives null, which means no placeholder or mask.
        return resId == 0 || context == null ? null : context.getResources().getDrawable(resId);
    }

    private static Bitmap applyMask(Bitmap src, Drawable mask) {
        // The mask is drawn, stretched to the source size, onto a new ARGB_8888 bitmap. SRC_IN
        // then keeps each source pixel only as far as the mask's alpha allows there, so an opaque
        // circle on a transparent ground gives a round image with clear corners. The source bitmap
        // is not changed.
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        mask.setBounds(0, 0, src.getWidth(), src.getHeight());
        mask.draw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, 0, 0, paint);
        return out;
    }
}
