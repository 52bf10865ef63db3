/*
 * Reloads the bookshelf data through the CloudSyncManager singleton on the ExecutorManager pool,
 * then notifies the registered ShelfCursorData on the main thread. The running flag is shared by
 * the caller, the worker and the main-thread callback. It is set before the work is queued and
 * cleared only in the posted callback, so isRunning and onBackPress report true for the whole
 * round trip.
 */
package shelfdata;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;

import app.bookshelf.CloudSyncManager;
import app.stats.VoicePlayer;
import thread.ExecutorManager;

/**
 * 书架操作业务逻辑：在后台重新整理书架数据，完成后回到主线程通知 ShelfCursorData；
 * 任务进行中拦截返回键。
 */
public class BookPlayHelper {

    public BookShelfFragment fragment;
    public ShelfCursorData listener;
    public volatile boolean running;
    public Handler handler = new Handler(Looper.getMainLooper());

    public BookPlayHelper(BookShelfFragment fragment) {
        this.fragment = fragment;
    }

    public void setListener(ShelfCursorData listener) {
        this.listener = listener;
    }

    /** 只在书架数据标记为需要重载时才重新读取 */
    public void startTask() {
        run(false);
    }

    /** 丢弃同步缓存并整体重新读取书架 */
    public void startFullTask() {
        run(true);
    }

    public boolean isRunning() {
        return running;
    }

    /** 任务进行中吞掉返回键，避免半途离开书架 */
    public boolean onBackPress() {
        return running;
    }

    public void stopPlay() {
        VoicePlayer.INSTANCE.stop();
    }

    /**
     * A second call while running is true is ignored rather than queued, so a full reload asked
     * for mid-task does not happen.
     */
    private void run(final boolean full) {
        if (running) {
            return;
        }
        running = true;
        ExecutorManager.execute(new Runnable() {
            @Override
            public void run() {
                CloudSyncManager manager = CloudSyncManager.getInstance();
                try {
                    if (full) {
                        manager.resetCache();
                        manager.markDirty();
                    }
                    manager.reloadIfNeeded();
                } finally {
                    // Posting from finally clears running and notifies even when the reload
                    // throws; otherwise the back key would stay blocked.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            running = false;
                            ShelfCursorData l = listener;
                            if (l != null) {
                                l.onChanged();
                            }
                        }
                    });
                }
            }
        });
    }
}
