/*
 * Receives every update stored through MemoryCache.put.
 */
package com.draralio.sdk.common.util;

import com.draralio.sdk.data.entity.MediaInfo;

/**
 * MemoryCache 中某条视频被更新(如点赞状态)时回调
 */
public interface CacheListener {
    void onCacheMediaChange(MediaInfo mediaInfo);
}
