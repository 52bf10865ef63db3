package com.seltalia.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络图片加载：先显示占位图，后台线程下载解码后回到主线程设置；
 * 同一个 ImageView 以 tag 记住最后请求的地址，过期的结果丢弃。
 */
public class GlideUtils {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static OkHttpClient sClient;

    public static void loadImageViewLoding(Context context, String url, ImageView imageView, int lodingImage) {
        loadImageViewLoding(context, url, imageView, lodingImage, lodingImage);
    }

    public static void loadImageViewLoding(Context context, String url, ImageView imageView, int lodingImage, int errorImage) {
        load(url, imageView, lodingImage, errorImage);
    }

    /**
     * gif 只显示首帧
     */
    public static void loadImageViewGifUrl(Context context, ImageView imageView, String url) {
        load(url, imageView, 0, 0);
    }

    private static void load(final String url, final ImageView imageView, int placeholder, final int errorImage) {
        if (imageView == null) {
            return;
        }
        if (placeholder != 0) {
            imageView.setImageResource(placeholder);
        }
        imageView.setTag(url);
        if (TextUtils.isEmpty(url)) {
            if (errorImage != 0) {
                imageView.setImageResource(errorImage);
            }
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!url.equals(imageView.getTag())) {
                            return;
                        }
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        } else if (errorImage != 0) {
                            imageView.setImageResource(errorImage);
                        }
                    }
                });
            }
        });
    }

    private static synchronized OkHttpClient client() {
        if (sClient == null) {
            sClient = new OkHttpClient();
        }
        return sClient;
    }

    private static Bitmap download(String url) {
        try (Response response = client().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            InputStream in = response.body().byteStream();
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
