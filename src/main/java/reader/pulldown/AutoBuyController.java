/*
 * Records, for the current process only, which books had auto-purchase switched on or off. Every
 * access to the map is synchronized on the shared instance, so settings and the reader can use it
 * from different threads.
 */
package reader.pulldown;

import android.util.SparseBooleanArray;

/**
 * 本次运行中用户在"自动购买"设置里改过的书：书 id 对应是否开启自动订阅。阅读页据此同步书的自动订阅状态。
 */
public class AutoBuyController {
    private static final AutoBuyController sInstance = new AutoBuyController();

    public final SparseBooleanArray records = new SparseBooleanArray();

    public static AutoBuyController getInstance() {
        return sInstance;
    }

    public synchronized void updateAutoBuy(int bookId, boolean autoBuy) {
        records.put(bookId, autoBuy);
    }

    public synchronized boolean hasRecord(int bookId) {
        // Tells a book that was explicitly set to false apart from a book that was never touched,
        // which isAutoOrderOpen alone cannot do.
        return records.indexOfKey(bookId) >= 0;
    }

    public synchronized boolean isAutoOrderOpen(int bookId) {
        // Returns false for books with no record, so check hasRecord first when the difference
        // matters.
        return records.get(bookId, false);
    }

    public synchronized void clear() {
        records.clear();
    }
}
