/*
 * Singleton front end that passes each load and download request to a single ZyImageLoaderImpl
 * made in init. Every forwarding method returns silently when that implementation is null.
 * Overloads with no format supply ARGB_8888. The Context and resource-id get skips the
 * implementation and reads VolleyLoader's bitmap cache instead.
 */
package com.torbedor.iReader.cache.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.request.target.ZyImageTargetView;

/**
 * 对外只需引用此类即可
 * Glide 相关实现在 ZyImageLoaderImpl
 */
public class ZyImageLoader {

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built loader.
     */
    public static volatile ZyImageLoader mLoader;

    /**
     * init creates this only when it is null, so calling init again keeps the existing
     * implementation.
     */
    public ZyImageLoaderImpl mImageLoaderImpl;


    public ZyImageLoader() {
        init();
    }

    public static ZyImageLoader getInstance() {
        if (mLoader == null) {
            synchronized (ZyImageLoader.class) {
                if (mLoader == null) {
                    mLoader = new ZyImageLoader();
                }
            }
        }
        return mLoader;
    }

    public final void init() {
        if (mImageLoaderImpl != null)
            return;

        mImageLoaderImpl = new ZyImageLoaderImpl();
    }


    /**
     * Defaults to ARGB_8888 at 4 bytes per pixel, so a 100x100 image takes 40,000 bytes, against
     * 20,000 in the RGB_565 that VolleyLoader defaults to.
     */
    public void get(String url, ZyImageLoaderListener target, int requestWidth, int requestHeight) {
        get(url, target, requestWidth, requestHeight, Bitmap.Config.ARGB_8888);
    }


    /**
     * Resource ids go through the implementation here, unlike get(Context, int) at the end of this
     * class.
     */
    public void get(int imageResourceId, ZyImageLoaderListener target, int requestWidth, int requestHeight) {
        if (mImageLoaderImpl == null)
            return;

        mImageLoaderImpl.get(imageResourceId, target, requestWidth, requestHeight, Bitmap.Config.ARGB_8888);
    }

    public void get(Uri path, ZyImageLoaderListener target, int requestWidth, int requestHeight) {
        if (mImageLoaderImpl == null)
            return;

        mImageLoaderImpl.get(path, target, requestWidth, requestHeight, Bitmap.Config.ARGB_8888);
    }

    public void get(String url, ZyImageLoaderListener target, int requestWidth, int requestHeight, Bitmap.Config bitmapFormat) {
        if (mImageLoaderImpl == null)
            return;

        mImageLoaderImpl.get(url, target, requestWidth, requestHeight, bitmapFormat);
    }

    public void get(ZyImageTargetView target, String url,  int requestWidth, int requestHeight,  Bitmap.Config bitmapFormat) {
        if (mImageLoaderImpl == null)
            return;

        mImageLoaderImpl.get(target, url,  requestWidth,  requestHeight,  bitmapFormat);
    }


    /**
     * The default resource and the drawable are passed on unchanged along with the sizes and
     * format.
     */
    public void get(ZyImageTargetView target, String url,  int default_resource,int requestWidth, int requestHeight,Drawable drawable, Bitmap.Config bitmapFormat) {
        if (mImageLoaderImpl == null)
            return;

        mImageLoaderImpl.get(target, url, default_resource, requestWidth,  requestHeight, drawable, bitmapFormat);
    }


    /**
     * Takes a target file name as well as the URL, and reports through the listener.
     */
    public void downloadImage(String requestUrl, String fileName, ZyImageLoaderListener target, int requestWidth, int requestHeight, Bitmap.Config bitmapFormat) {
        if (mImageLoaderImpl == null)
            return;

        mImageLoaderImpl.downloadImage(requestUrl, fileName, target, requestWidth, requestHeight, bitmapFormat);
    }

    /**
     * Same as the overload above, plus a flag that is passed on to choose whether the LRU cache is
     * used.
     */
    public void downloadImage(String requestUrl, String fileName, ZyImageLoaderListener target, int requestWidth, int requestHeight, Bitmap.Config bitmapFormat, boolean useLruCache) {
        if (mImageLoaderImpl == null)
            return;
        mImageLoaderImpl.downloadImage(requestUrl, fileName, target, requestWidth, requestHeight, bitmapFormat, useLruCache);
    }

    /**
     * Has no listener, so the caller gets no result callback from this overload.
     */
    public void downloadImage(String requestUrl, String fileName, int requestWidth, int requestHeight, Bitmap.Config bitmapFormat) {
        if (mImageLoaderImpl == null)
            return;

        mImageLoaderImpl.downloadImage(requestUrl, fileName, requestWidth, requestHeight, bitmapFormat);

    }

    /**
     * Takes resource ids for a default image and an error image, passed on with the URL to the
     * implementation.
     */
    public void get(ImageView imageView, String url, int defaultImage, int errorImage, Bitmap.Config bitmapFormat) {
        if (mImageLoaderImpl == null)
            return;
        mImageLoaderImpl.get(imageView,url,defaultImage,errorImage,bitmapFormat);
    }

    /**
     * Adds a mask resource id and a mask drawable to the ImageView overload above.
     */
    public void get(ImageView imageView, String url, int defaultImage, int errorImage, int maskResId, Drawable mask, Bitmap.Config bitmapFormat) {
        if (mImageLoaderImpl == null)
            return;
        mImageLoaderImpl.get(imageView,url,defaultImage,errorImage,maskResId,mask,bitmapFormat);
    }

     /**
      * Works even when mImageLoaderImpl is null. It returns null for resId 0 or when VolleyLoader
      * has no loader, and keys the lookup by the current skin name.
      */
     public Bitmap get(Context c, int resId) {
        return VolleyLoader.getInstance().get(c,resId);
       
     }


}
