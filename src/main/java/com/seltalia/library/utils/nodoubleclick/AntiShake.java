package com.seltalia.library.utils.nodoubleclick;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * 防重复点击：同一个对象（如 view id）在 INTERVAL 毫秒内再次 check 返回 true，调用方应丢弃这次点击
 */
public class AntiShake {

    private static final long INTERVAL = 1000;
    private static final Map<Object, Long> LAST_CLICK = new HashMap<>();

    public static synchronized boolean check(Object o) {
        Object key = o == null ? "" : o;
        long now = SystemClock.elapsedRealtime();
        Long last = LAST_CLICK.get(key);
        LAST_CLICK.put(key, now);
        return last != null && now - last < INTERVAL;
    }
}
