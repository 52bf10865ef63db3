/*
 * Tracks chapter-header download tasks keyed by their target file path, and caches parsed headers
 * as BookCache objects under the same path. addTask registers a HeadDownloadTask and attaches the
 * shared taskListener, setCurrentKey starts it, and that listener turns a finished task into a
 * message and then removes it from the map. Status 1 loads the header and sends 910017; for
 * cartoon types, statuses 2 and 3 send 910018, and status 3 does so only after a 400 ms delay.
 * pageIndexMap stores one paint id per book for isPageAvailable.
 */
package app.cartoon2;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.download2.CapDownloadManager;
import app.cartoon.BookCache;
import app.cartoon.CartoonPaintQueue.PaintTask;
import app.cartoon.CartoonUtils;
import app.util2.StringUtil;

public class CartoonHeadManager {

    /**
     * Concurrent map, but also locked explicitly so that check-then-act steps such as the one in
     * addTask happen as one step.
     */
    public ConcurrentHashMap<String, HeadDownloadTask> tasks = new ConcurrentHashMap<String, HeadDownloadTask>();
    public ConcurrentHashMap<String, BookCache> headCache = new ConcurrentHashMap<String, BookCache>();
    /**
     * Plain map guarded by the tasks lock; recordPageIndex writes it keyed by the task item's book
     * id.
     */
    public LinkedHashMap<String, Integer> pageIndexMap = new LinkedHashMap<String, Integer>();
    /**
     * Paint ids whose HeadDownloadTask skips the existing-file check; the task removes its id once
     * a direct download begins.
     */
    public Set<Integer> pendingIds = new HashSet<Integer>();

    public static volatile CartoonHeadManager instance;

    public static CartoonHeadManager getInstance() {
        if (instance == null) {
            synchronized (CartoonHeadManager.class) {
                if (instance == null) {
                    instance = new CartoonHeadManager();
                }
            }
        }
        return instance;
    }

    /**
     * The last key passed to setCurrentKey; it is not cleared when a task ends, so
     * cancelCurrentTask then finds nothing to remove.
     */
    public String currentKey;

    public RequestListener taskListener = new RequestListener() {

        @Override
        public void onTaskEvent(int status, final PaintTask paintTask) {
            switch (status) {
                case 1:
                    // Loading also fills headCache, and the book sent on is null when the file is
                    // missing or cannot be parsed.
                    final BookCache book = loadHead(paintTask.taskKey);
                    sendHeadMessage(paintTask.priority, paintTask, book);
                    break;

                case 2:
                    if (CartoonUtils.isCartoonType(paintTask.priority)) {
                        APP.sendMessage(910018, new CartoonCallback(paintTask.priority, paintTask, null));
                    }
                    break;

                case 3:
                    if (CartoonUtils.isCartoonType(paintTask.priority)) {
                        final CartoonCallback callback = new CartoonCallback(paintTask.priority, paintTask, null);
                        // Page refresh is turned off first, and the callback is posted to the main
                        // looper 400 ms later.
                        ActivityCartoon.setShouldRefreshPage(false);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                APP.sendMessage(910018, callback);
                            }
                        }, 400);
                    }
                    break;
            }

            // Runs for every status; paths that already removed the task make this a no-op, since
            // removing an absent key does nothing.
            removeTask(paintTask.taskKey);
        }
    };

    private void removeTask(String taskKey) {
        synchronized (tasks) {
            tasks.remove(taskKey);
        }
    }

    public void cancelCurrentTask() {
        if (!StringUtil.isEmpty(currentKey)) {
            cancelTask(currentKey);
        }
    }

    public void stopTask(String taskKey) {
        // Unlike cancelTask, only the waiter is woken with failure: no request is cancelled and
        // the listener is not told.
        HeadDownloadTask task = tasks.remove(taskKey);
        if (task != null) {
            task.notifyWaiter(false);
        }
    }

    public void recordPageIndex(String taskKey) {
        synchronized (tasks) {
            HeadDownloadTask cu = tasks.get(taskKey);
            // Nothing is recorded when no task is registered under the key.
            if (cu != null) pageIndexMap.put(cu.item.bookId, cu.item.paintId);
        }
    }

    public void setCurrentKey(String key) {
        synchronized (tasks) {
            // The key is stored even when no task exists yet; a task found under it may finish
            // inside start while this lock is held.
            currentKey = key;
            if (tasks.containsKey(key)) {
                HeadDownloadTask h = tasks.get(key);
                if (h != null) h.start();
            }
        }
    }

    public BookCache getHead(String key) {
        if (StringUtil.isBlank(key)) {
            return null;
        }

        synchronized (headCache) {
            return headCache.get(key);
        }
    }

    public void clearHeadCache() {
        synchronized (headCache) {
            headCache.clear();
        }
    }

    public BookCache loadHead(String key) {
        if (StringUtil.isBlank(key)) {
            return null;
        }

        // Looks up the cache and fills it under one lock, so two callers do not parse the same
        // file twice.
        synchronized (headCache) {
            BookCache book = headCache.get(key);

            if (book == null && FILE.isExist(key)) {
                try {
                    book = CartoonUtils.parseChapterHeader(cartcore.decodeHeader(key));

                    if (book == null) {
                        // A null parse result is routed to the catch below, the same path as a
                        // decode error.
                        throw new NullPointerException();
                    } else {
                        headCache.put(key, book);
                    }
                } catch (Exception e) {
                    // The bad file is deleted, so the method returns null and a later call finds
                    // no file.
                    FILE.delete(key);
                    LOG.I("CartoonHeadManager", "onParserCartoonHead()-->parse error");
                }
            }
            return book;
        }
    }

    public void cancelTask(String taskKey) {
        synchronized (tasks) {
            // The task is removed before cancel, so the listener's removeTask that cancel triggers
            // finds nothing.
            HeadDownloadTask task = tasks.remove(taskKey);
            if (task != null) {
                task.cancel();
            }
        }
    }

    public void addTask(HeadDownloadTask task) {
        String key = task.getPath();

        synchronized (tasks) {
            // A second task for a path already in the map is ignored; the first one stays, and the
            // new one gets no listener.
            if (!tasks.containsKey(key)) {
                LOG.I("LOG", " AddHead:" + task.item.paintId);
                task.setListener(taskListener);
                tasks.put(key, task);
            }
        }
    }

    public void cancelAllTasks() {
        synchronized (tasks) {
            for (Map.Entry<String, HeadDownloadTask> e : tasks.entrySet()) {
                // Each cancel reaches the listener, which removes the entry during this loop;
                // iterators of a ConcurrentHashMap allow that.
                e.getValue().cancel();
            }
        }

        synchronized (headCache) {
            headCache.clear();
        }
    }

    public boolean isPageAvailable(String path, int paintId) {
        int pageIndex = 0;

        synchronized (tasks) {
            if (pageIndexMap.containsKey(path)) {
                pageIndex = pageIndexMap.get(path);
            }
        }

        int headPageCount = CapDownloadManager.getInstance().getMode();
        // With no recorded index the answer is always true; otherwise, with getMode returning 3
        // and a recorded index of 10, ids up to 12 pass and 13 fails.
        return headPageCount + pageIndex > paintId || pageIndex == 0;
    }

    public String updateTaskPath(String taskKey, String bookId, int paintId, boolean success) {
        synchronized (tasks) {
            HeadDownloadTask task = null;
            // A linear scan by book id and paint id; only the first match is updated, and it stays
            // in the map.
            for (Map.Entry<String, HeadDownloadTask> e : tasks.entrySet()) {
                task = e.getValue();
                if (task.item.bookId.equals(bookId) && task.item.paintId == paintId) {
                    // The taskKey argument is used as the task's download URL.
                    task.setDownloadUrl(taskKey);
                    task.retryDownload(success);
                    return task.item.taskKey;
                }
            }
        }

        return null;
    }

    public void completeTask(String taskKey, String path, boolean result) {
        synchronized (tasks) {
            // Looked up by path and removed first, so the listener removal that follows the retry
            // finds nothing.
            HeadDownloadTask task = tasks.remove(path);
            if (task != null) {
                task.setDownloadUrl(taskKey);
                task.retryDownload(result);
            }
        }
    }

    public void sendHeadMessage(int priority, PaintTask paintTask, BookCache book) {
        // Message code 910017; sent by the listener for status 1.
        APP.sendMessage(910017, new CartoonCallback(priority, paintTask, book));
    }
}
