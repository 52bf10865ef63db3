/*
 * Callback contract for one image load: onResponse hands over the decoded bitmap and its URL, and
 * onError hands over the exception and a fallback drawable.
 */
package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * ZyImageLoader 的结果回调。fromCache 为 true 时图片来自缓存, 调用方通常不做渐显动画。
 */
public interface ZyImageLoaderListener {
    void onResponse(Bitmap bitmap, String url, boolean fromCache);

    void onError(Exception e, String url, Drawable errorDrawable);
}
