package com.torbedor.iReader.cache.glide.request.target;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * ZyImageLoader 的显示目标 (非 ImageView 的控件实现它). 回调都在主线程.
 */
public interface ZyImageTargetView {
    /** 开始加载, placeholder 可能为 null */
    void onLoadStarted(Drawable placeholder);

    void onResourceReady(Bitmap bitmap, boolean fromCache);

    void onLoadFailed(Drawable errorDrawable);
}
