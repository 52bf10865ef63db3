/*
 * A process-wide map from video_id to the latest MediaInfo. Every put is pushed to all registered
 * listeners.
 */
package com.draralio.sdk.common.util;

import com.draralio.sdk.data.entity.MediaInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 进程内按 video_id 缓存视频的最新状态, 并通知各列表条目同步
 */
public class MemoryCache {
    private static final MemoryCache INSTANCE = new MemoryCache();
    private final Map<String, MediaInfo> mCache = new HashMap<>();
    /** 只弱引用监听: 列表条目(及其 View)回收后自动移除 */
    private final Set<CacheListener> mListeners = Collections.newSetFromMap(new WeakHashMap<CacheListener, Boolean>());

    public static MemoryCache getInstance() {
        return INSTANCE;
    }

    public synchronized void addListener(CacheListener listener) {
        // The set holds listeners only weakly, so the caller must keep its own strong reference or
        // the listener can disappear before any update arrives.
        if (listener != null) mListeners.add(listener);
    }

    public synchronized void put(String videoId, MediaInfo info) {
        if (videoId == null || info == null) return;
        mCache.put(videoId, info);
        // Every listener hears about every video, so each one must check whether the MediaInfo
        // concerns it. Callbacks run on the caller's thread while the cache's lock is held. The
        // loop walks a copy, so a callback that adds a listener does not disturb it.
        for (CacheListener l : new ArrayList<>(mListeners)) {
            l.onCacheMediaChange(info);
        }
    }

    public synchronized MediaInfo getMediaInfo(String videoId) {
        return videoId == null ? null : mCache.get(videoId);
    }
}
