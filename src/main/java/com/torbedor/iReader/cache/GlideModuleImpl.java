/*
 * Sets up the image library's global options: decoded bitmaps prefer the RGB_565 format, and the
 * disk cache is a size-capped LRU cache in the app's cache directory. Requests for GlideUrl models
 * are served as InputStreams by a loader factory built on an OkHttp client.
 */
package com.torbedor.iReader.cache;

import android.content.Context;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.glide.Glide;
import com.torbedor.iReader.cache.glide.GlideBuilder;
import com.torbedor.iReader.cache.glide.load.DecodeFormat;
import com.torbedor.iReader.cache.glide.load.engine.cache.DiskLruCacheFactory;
import com.torbedor.iReader.cache.glide.load.model.GlideUrl;
import com.torbedor.iReader.cache.glide.module.GlideModule;

import java.io.InputStream;

import imageloader.Response2;
import imageloader.RequestListener;

import okhttp3.OkHttpClient;

public class GlideModuleImpl implements GlideModule {
    /**
     * 250 * 1024 * 1024 is 262,144,000 bytes, which still fits in an int.
     */
    public static final int DISK_CACHE_SIZE = 250 * 1024 * 1024; // 250mb

    @Override
    public void applyOptions(final Context context, final GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_RGB_565);
        // The disk cache directory comes from the same PATH.getCacheDir() that VolleyLoader uses,
        // so both loaders cache under one root.
        builder.setDiskCache(new DiskLruCacheFactory(PATH.getCacheDir(), DISK_CACHE_SIZE));
    }

    @Override
    public void registerComponents(final Context context, final Glide glide) {
        OkHttpClient client = RequestListener.createClient();
        // The factory registered here handles every GlideUrl load and returns an InputStream.
        glide.register(GlideUrl.class, InputStream.class, new Response2.Factory(client));
    }
}
