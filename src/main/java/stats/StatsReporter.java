/*
 * Lazily built singleton that uploads cached behavior events through an EventCacheManager it
 * creates on the first flush.
 */
package stats;

import eventcache.EventCacheManager;

/**
 * 行为统计上报：页面销毁时把缓存在本地的事件一次性上报
 */
public class StatsReporter {

    private static volatile StatsReporter sInstance;

    private EventCacheManager mCacheManager;

    public static StatsReporter getInstance() {
        if (sInstance == null) {
            synchronized (StatsReporter.class) {
                if (sInstance == null) {
                    sInstance = new StatsReporter();
                }
            }
        }
        return sInstance;
    }

    /**
     * 上报缓存事件；缓存目录不可用（管理器未初始化）时跳过
     */
    public synchronized void flush() {
        if (mCacheManager == null) {
            mCacheManager = new EventCacheManager();
        }
        // With no config the upload is skipped, and the same manager is checked again on the next
        // flush.
        if (mCacheManager.getConfig() != null) {
            mCacheManager.uploadCache();
        }
    }
}
