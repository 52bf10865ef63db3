/*
 * An exception that carries the request's cache key, built from either a message or a wrapped
 * cause.
 */
package com.torbedor.iReader.cache.base;

/**
 * 图片加载失败。mCacheKey 是请求时传入的缓存 key, 供回调判断失败的是否仍是当前要显示的图片。
 */
public class ErrorVolley extends Exception {
    public String mCacheKey;

    public ErrorVolley(String cacheKey, String message) {
        super(message);
        mCacheKey = cacheKey;
    }

    public ErrorVolley(String cacheKey, Throwable cause) {
        super(cause);
        mCacheKey = cacheKey;
    }
}
