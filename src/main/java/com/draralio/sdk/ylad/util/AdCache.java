/*
 * Process-wide synchronized map from key to engine that owns what it holds: putting a different
 * engine under a key destroys the old one, and clear destroys every entry.
 */
package com.draralio.sdk.ylad.util;

import com.draralio.sdk.data.entity.IAdEngine;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面内复用的广告引擎, 按 广告位名+频道 缓存; clear 时全部销毁
 */
public class AdCache {
    private static final AdCache INSTANCE = new AdCache();
    private final Map<String, IAdEngine> mEngines = new HashMap<>();

    public static AdCache getInstance() {
        return INSTANCE;
    }

    public synchronized IAdEngine get(String key) {
        return mEngines.get(key);
    }

    public synchronized void put(String key, IAdEngine engine) {
        IAdEngine old = mEngines.put(key, engine);
        // Putting the same engine again under its key leaves it alive.
        if (old != null && old != engine) old.onDestroy();
    }

    public synchronized void clear() {
        for (IAdEngine engine : mEngines.values()) {
            engine.onDestroy();
        }
        mEngines.clear();
    }
}
