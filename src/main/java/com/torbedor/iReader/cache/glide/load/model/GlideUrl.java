/*
 * Immutable wrapper around an image address string; toStringUrl and toString both return that
 * string unchanged.
 */
package com.torbedor.iReader.cache.glide.load.model;

/**
 * 一个网络图片地址
 */
public class GlideUrl {
    public final String url;

    public GlideUrl(String url) {
        this.url = url;
    }

    public String toStringUrl() {
        return url;
    }

    @Override
    public String toString() {
        return url;
    }
}
