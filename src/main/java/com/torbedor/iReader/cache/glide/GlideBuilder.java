/*
 * Collects the decode format and disk cache through chainable setters and hands them to a new
 * Glide in build.
 */
package com.torbedor.iReader.cache.glide;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.glide.load.DecodeFormat;
import com.torbedor.iReader.cache.glide.load.engine.cache.DiskLruCacheFactory;

/**
 * Glide 的构建选项, 未设定时为 ARGB_8888 与 PATH.getCacheDir() 下 100MB 的磁盘缓存
 */
public class GlideBuilder {
    public DecodeFormat decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    public DiskLruCacheFactory diskCache;

    public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
        this.decodeFormat = decodeFormat;
        return this;
    }

    public GlideBuilder setDiskCache(DiskLruCacheFactory diskCache) {
        this.diskCache = diskCache;
        return this;
    }

    public Glide build() {
        // The default size is 100 * 1024 * 1024 = 104,857,600, and each build without a set cache
        // makes a new factory.
        DiskLruCacheFactory cache = diskCache != null ? diskCache : new DiskLruCacheFactory(PATH.getCacheDir(), 100 * 1024 * 1024);
        return new Glide(decodeFormat, cache);
    }
}
