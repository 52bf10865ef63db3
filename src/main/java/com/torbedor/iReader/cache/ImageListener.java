package com.torbedor.iReader.cache;

import com.torbedor.iReader.cache.base.ErrorVolley;

/**
 * VolleyLoader 的回调。onResponse 的 isImmediate 为 true 表示结果来自内存缓存, 在调用线程直接返回。
 */
public interface ImageListener {
    void onResponse(ImageContainer response, boolean isImmediate);

    void onErrorResponse(ErrorVolley error);
}
