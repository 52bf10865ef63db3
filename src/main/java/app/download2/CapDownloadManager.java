/*
 * Manages chapter downloads in a singleton that runs up to getMaxConcurrent tasks through the base
 * DownloadTaskManager and parks the overflow in taskMap in request order. requestChapter hands a
 * chapter to ChapDownloadManager when mode is 0 and paused is false. Otherwise it starts the
 * chapter here, sending an auto-buy request alongside, or parks it. CapDownloadTask calls
 * removeTask and startNext when a download finishes, which pulls the oldest parked chapter. Public
 * methods that touch taskMap are synchronized on the instance.
 */
package app.download2;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.download.DownloadTaskManager;
import app.pay.AutoBuyConfig;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CapDownloadManager extends DownloadTaskManager {

    /**
     * Zero sends requests to ChapDownloadManager unless paused is set; setMode clamps values above
     * MAX_RUNNING.
     */
    public int mode = 0;
    /**
     * Set from AutoBuyConfig.isAutoBuy in updateNetworkFlag; when true, requests are handled here
     * even in mode 0.
     */
    public boolean paused = false;

    public static final int MAX_RUNNING = 5;
    /**
     * Parked chapters keyed by chapter path; LinkedHashMap keeps insertion order so startNext
     * always takes the oldest.
     */
    public Map<String, CapDownloadTask> taskMap = new LinkedHashMap<>();

    public static CapDownloadManager instance;

    public CapDownloadManager() {
        mode = 1;
        paused = false;
        init();
    }

    public static CapDownloadManager getInstance() {
        synchronized (CapDownloadManager.class) {
            if (instance == null) {
                instance = new CapDownloadManager();
            }
        }
        return instance;
    }

    /**
     * Returns the chapter path in every case so the caller knows which file to wait for. A path
     * already running in ChapDownloadManager returns at once; otherwise it is dropped from that
     * manager's waiting list before routing.
     */
    public synchronized String requestChapter(int chapterId, int chapterIndex) {
        String chapPath = PATH.getChapPathName(chapterId, chapterIndex);
        if (ChapDownloadManager.getInstance().hasTask(chapPath)) {
            return chapPath;
        }
        ChapDownloadManager.getInstance().removeWaiting(chapPath);
        if (paused || mode != 0) {
            // Nothing is done for a chapter whose file already exists or that is already running
            // here.
            if (!FILE.isExist(chapPath) && !hasTask(chapPath)) {
                int count = getTaskCount();
                // At capacity the chapter is parked once; a repeat request for the same path keeps
                // the parked task.
                if (count >= getMaxConcurrent()) {
                    if (!taskMap.containsKey(chapPath)) {
                        CapDownloadTask task = new CapDownloadTask();
                        if (!FILE.isExist(chapPath)) {
                            task.prepare(chapterId, chapterIndex, "", chapPath);
                            taskMap.put(chapPath, task);
                        }
                    }
                } else {
                    // Below capacity a parked task is promoted and started; otherwise a fresh task
                    // is enqueued, and the buy request is sent only if enqueueChapter actually
                    // added it.
                    if (taskMap.containsKey(chapPath)) {
                        CapDownloadTask task = taskMap.remove(chapPath);
                        if (task == null) {
                            return chapPath;
                        }
                        int id = task.getChapterId();
                        int index = task.getChapterIndex();
                        addTask(task);
                        AutoBuyConfig.getInstance().sendBuy(ChapDownloadManager.getInstance().buildChapUrl(id, index), chapPath, 7);
                    } else {
                        if (enqueueChapter(chapterId, chapterIndex, "", null)) {//开始下载
                            AutoBuyConfig.getInstance().sendBuy(ChapDownloadManager.getInstance().buildChapUrl(chapterId, chapterIndex), chapPath, 7);
                        }
                    }
                }
            }
        } else {
            ChapDownloadManager.getInstance().requestChapter(chapterId, chapterIndex, 1);
        }
        return chapPath;
    }

    public synchronized void updateNetworkFlag(int bookId) {
        paused = AutoBuyConfig.isAutoBuy(bookId);
    }

    /**
     * Switching to 0 clears parked chapters and cancels all running ones; a value above
     * MAX_RUNNING, e.g. 8, is stored as 5.
     */
    public synchronized void setMode(int newMode) {
        this.mode = newMode;
        if (newMode == 0) {
            resetAll();
        }
        if (mode > MAX_RUNNING) {
            mode = MAX_RUNNING;
        }
    }

    @Override
    public synchronized void removeTask(String url) {
        super.removeTask(url);
        taskMap.remove(url);
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized int getMode() {
        return mode;
    }

    /**
     * Takes only the first parked chapter, and only when a slot is free and that path is not
     * already running; in those skip cases it stays parked.
     */
    public synchronized void startNext() {
        if (taskMap.isEmpty()) {
            return;
        }
        if (getTaskCount() >= getMaxConcurrent()) {
            LOG.I("chap", "runing count:" + getTaskCount());
            return;
        }
        Iterator<String> iterator = taskMap.keySet().iterator();
        boolean toRemove = iterator.hasNext();
        if (toRemove) {
            String key = iterator.next();
            CapDownloadTask task = taskMap.get(key);
            if (task == null) {
                return;
            }
            if (hasTask(task.mDownloadInfo.filePathName)) {
                return;
            }
            int id = task.getChapterId();
            int index = task.getChapterIndex();
            // Auto-buy chapters are enqueued here and all others go to ChapDownloadManager. In
            // both cases the entry is removed from taskMap.
            taskMap.remove(key);
            // The auto-buy check uses the chapter id from the task, the same id requestChapter
            // received.
            if (AutoBuyConfig.isAutoBuy(id) && enqueueChapter(id, index, "", null)) {
                AutoBuyConfig.getInstance().sendBuy(ChapDownloadManager.getInstance().buildChapUrl(id, index), key, 7);
            } else {
                ChapDownloadManager.getInstance().requestChapter(id, index, 1);
            }
        }
    }

    public synchronized void resetAll() {
        taskMap.clear();
        cancelAll();
    }

    /**
     * Builds and adds a task only when the chapter file is missing and no task for that path runs,
     * returning addTask's result; otherwise returns false.
     */
    private boolean enqueueChapter(int chapterId, int chapterIndex, String url, String path) {
        String chapPath = PATH.getChapPathName(chapterId, chapterIndex);
        if (!FILE.isExist(chapPath)) {
            CapDownloadTask task = new CapDownloadTask();
            task.prepare(chapterId, chapterIndex, url, chapPath);
            if (!hasTask(chapPath)) {
                return addTask(task);
            }
        }
        return false;
    }

    @Override
    public synchronized void cancelTask(String url) {
        super.cancelTask(url);
        taskMap.remove(url);
    }
}
