package com.draralio.sdk.common.util;

import com.draralio.sdk.data.entity.MediaInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 进程内按 video_id 缓存视频的最新状态, 并通知各列表条目同步
 */
public class MemoryCache {
    private static final MemoryCache INSTANCE = new MemoryCache();
    private final Map<String, MediaInfo> mCache = new HashMap<>();
    private final List<CacheListener> mListeners = new CopyOnWriteArrayList<>();

    public static MemoryCache getInstance() {
        return INSTANCE;
    }

    public void addListener(CacheListener listener) {
        if (listener != null && !mListeners.contains(listener)) mListeners.add(listener);
    }

    public synchronized void put(String videoId, MediaInfo info) {
        if (videoId == null || info == null) return;
        mCache.put(videoId, info);
        for (CacheListener l : mListeners) {
            l.onCacheMediaChange(info);
        }
    }

    public synchronized MediaInfo getMediaInfo(String videoId) {
        return videoId == null ? null : mCache.get(videoId);
    }
}
