/*
 * Answers whether a book is currently limited-free, and whether the server has reported its end
 * time, by reading FreeLimitManager. When a book is opened, the end time is requested only if none
 * has been recorded. A successful reply that recorded one is persisted and the remaining time is
 * shown.
 */
package app.bookshelf;

/**
 * 书籍限免状态的同步: 限免结束时间由 FreeLimitManager 保存; 这里回答某本书是否限免中、其限免状态是否已从服务端
 * 同步过, 并在打开一本尚未同步过的书时向服务端查询它的限免时间。
 */
public class AudioSyncManager {
    private static volatile AudioSyncManager sInstance;

    /**
     * Lazy singleton built with double-checked locking; the volatile field makes the instance
     * fully visible to other threads.
     */
    public static AudioSyncManager getInstance() {
        if (sInstance == null) {
            synchronized (AudioSyncManager.class) {
                if (sInstance == null) {
                    sInstance = new AudioSyncManager();
                }
            }
        }
        return sInstance;
    }

    /** 限免中 */
    public boolean isLimitedFree(String bookId) {
        return FreeLimitManager.getInstance().isInLimit(bookId);
    }

    public boolean isFreeBook(String bookId) {
        return isLimitedFree(bookId);
    }

    /** 服务端报过这本书的限免时间 (可能已过期) */
    public boolean isSynced(String bookId) {
        // This stays true after the limit has expired, so an expired book is never queried again
        // on open.
        return bookId != null && FreeLimitManager.getEndTimes(FreeLimitManager.getInstance()).containsKey(bookId);
    }

    public void handleBookOpened(final String bookId) {
        // A null id, an id of "0", or a book that already has a recorded time causes no request.
        if (bookId == null || "0".equals(bookId) || isSynced(bookId)) {
            return;
        }
        FreeLimitManager.getInstance().requestFreeTime(bookId, new FreeLimitManager.FreeLimitCallback() {
            @Override
            public void onSuccess() {
                // Saving and showing the time happen only if the reply actually stored a time for
                // this book. Errors and cache clears are ignored.
                if (isSynced(bookId)) {
                    FreeLimitManager.getInstance().saveAll();
                    FreeLimitManager.getInstance().showRemainingTime(bookId);
                }
            }

            @Override
            public void onError() {
            }

            @Override
            public void onClearCache() {
            }
        });
    }
}
