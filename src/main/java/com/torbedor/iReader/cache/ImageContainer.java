package com.torbedor.iReader.cache;

import android.graphics.Bitmap;

import java.util.concurrent.Future;

/**
 * One image request and its result. mCacheKey is the key the caller passed (the file path the
 * image is cached under), mTaskCacheKey the key built from url and requested size, which the
 * loader uses to tell whether a view already shows this image.
 */
public class ImageContainer {
    public Bitmap mBitmap;
    public String mCacheKey;
    public String mTaskCacheKey;
    public String mRequestUrl;
    public ImageListener mListener;
    public Future<?> mFuture;
    public volatile boolean mCanceled;

    public ImageContainer(Bitmap bitmap, String requestUrl, String cacheKey, String taskCacheKey, ImageListener listener) {
        mBitmap = bitmap;
        mRequestUrl = requestUrl;
        mCacheKey = cacheKey;
        mTaskCacheKey = taskCacheKey;
        mListener = listener;
    }

    /**
     * 取消后监听器不再收到回调, 仍在进行的加载被中断
     */
    public void cancelRequest() {
        mCanceled = true;
        mListener = null;
        if (mFuture != null) {
            mFuture.cancel(true);
            mFuture = null;
        }
    }

    public boolean isCanceled() {
        return mCanceled;
    }
}
