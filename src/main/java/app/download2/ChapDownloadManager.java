/*
 * Queues and starts chapter downloads, each saved at PATH.getChapPathName(bookId, chapId), with at
 * most one running at a time. requestChapter either starts a chapter at once in MODE_NORMAL or
 * parks a ChapTask in waitingTasks keyed by save path. startNextWaitingChapter later takes the
 * oldest waiting entry when no task is running. Whenever these paths add a task, a fee URL from
 * buildChapUrl is also queued with AutoBuyConfig, while the downloadChapter methods take
 * caller-supplied URLs and start tasks directly or through an optional buy URL. bookChapLimits
 * caps queued chapters per book, and a single shared instance comes from getInstance.
 */
package app.download2;

import android.os.Bundle;
import android.os.Message;
import android.util.SparseIntArray;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.download.DownloadTaskManager;
import app.pay.AutoBuyConfig;

public class ChapDownloadManager extends DownloadTaskManager {
    /**
     * requestChapter queues any mode other than MODE_NORMAL, these values included, instead of
     * starting it at once. removeTasks matches waiting entries by mode 1.
     */
    public static final int MODE_ONLINE = 1;
    public static final int MODE_OFFLINE = 1;
    public static final int MODE_NORMAL = 0;
    /**
     * Created lazily by getInstance while holding the class lock.
     */
    public static ChapDownloadManager instance;
    /**
     * Set to true by requestChapter and to false by each downloadChapter method; read through
     * isManualStart.
     */
    public boolean manualStart = false;
    /**
     * Keyed by chapter save path. LinkedHashMap keeps insertion order, so startNextWaitingChapter
     * takes the earliest queued chapter first.
     */
    public Map<String, ChapDownloadManager.ChapTask> waitingTasks;
    /**
     * Maps each book id to the lowest chapter index passed to setChapLimit. An absent entry, or a
     * stored 0, means no limit.
     */
    public SparseIntArray bookChapLimits;

    /**
     * One waiting chapter. Its mode is kept so removeTasks can drop only the entries queued with a
     * given mode.
     */
    public class ChapTask {
        public int bookId;
        public int chapId;
        public int mode;

        public ChapTask() {
        }
    }

    /**
     * Both maps are created before init() is called.
     */
    public ChapDownloadManager() {
        this.waitingTasks = new LinkedHashMap();
        this.bookChapLimits = new SparseIntArray();
        this.init();
    }

    /**
     * When the dialog is cancelled, the object passed to onCancel is cast to String and used as
     * the task key for cancelTask.
     */
    public static void showProgress(String content, String data) {
        APP.showProgressDialog(content, new APP.ProgressCallback() {
            @Override
            public void onCancel(Object o) {
                ChapDownloadManager.getInstance().cancelTask((String) o);
            }
        }, data);
    }

    /**
     * Every call takes the class lock, so concurrent first calls still create only one instance.
     */
    public static ChapDownloadManager getInstance() {
        synchronized (ChapDownloadManager.class) {
            return instance != null ? instance : (instance = new ChapDownloadManager());
        }
    }

    /**
     * Only one download runs at a time. startNextWaitingChapter starts nothing while a task counts
     * against this limit.
     */
    @Override
    public int getMaxConcurrent() {
        return 1;
    }

    /**
     * Takes a queued chapter out of waitingTasks before starting it, so startNextWaitingChapter cannot
     * start it a second time. The URL is enqueued only when startDownload really added a task.
     */
    private void startWaitingTask(String savePath) {
        ChapDownloadManager.ChapTask waitingTask = this.waitingTasks.get(savePath);
        if (waitingTask != null) {
            this.waitingTasks.remove(savePath);
            int bookId = waitingTask.bookId;
            int chapId = waitingTask.chapId;
            if (this.startDownload(bookId, chapId, "", null)) {
                String realUrl = this.buildChapUrl(bookId, chapId);
                // 4 is passed here, as in requestChapter's direct start; startNextWaitingChapter
                // passes 3 for the same kind of enqueue.
                AutoBuyConfig.getInstance().enqueue(realUrl, savePath, 4);
            }
        }
    }

    /**
     * Returns the save path in every case, so the caller is not told whether anything started.
     * Checks run in order: file on disk, running task, waiting entry, then a new request.
     */
    public synchronized String requestChapter(int bookId, int chapId, int mode) {
        this.manualStart = true;
        String savePath = PATH.getChapPathName(bookId, chapId);
        // In MODE_NORMAL, any CapDownloadManager task for the same path is cancelled before
        // anything else happens.
        if (mode == MODE_NORMAL) {
            CapDownloadManager.getInstance().cancelTask(savePath);
        }

        if (FILE.isExist(savePath)) {
            return savePath;
        } else if (this.hasTask(savePath)) {
            return savePath;
        } else if (this.waitingTasks.containsKey(savePath)) {
            // A waiting chapter requested in MODE_NORMAL is taken off the queue and started now.
            // Other modes leave it where it is.
            if (mode == MODE_NORMAL) {
                this.startWaitingTask(savePath);
            }

            LOG.I("chap", "isHaveTask:" + savePath);
            return savePath;
        } else {
            boolean isInTask;
            // isInTask is simply mode != MODE_NORMAL. For example, mode 1 queues the chapter,
            // while mode 0 starts it immediately.
            if (mode != MODE_NORMAL) {
                isInTask = true;
            } else {
                isInTask = false;
            }

            if (isInTask) {
                ChapDownloadManager.ChapTask task = new ChapDownloadManager.ChapTask();
                task.bookId = bookId;
                task.chapId = chapId;
                task.mode = mode;
                this.waitingTasks.put(savePath, task);
            } else if (this.startDownload(bookId, chapId, "", null)) {
                String realUrl = this.buildChapUrl(bookId, chapId);
                AutoBuyConfig.getInstance().enqueue(realUrl, savePath, 4);
            }

            // This runs after either branch, so a chapter that was just queued can start at once
            // when nothing is running. It returns without acting if the queue is empty or a task
            // holds the single slot.
            this.startNextWaitingChapter();
            return savePath;
        }
    }

    public int getChapLimit(int bookId) {
        // indexOfKey tells an absent book apart from a stored value. An absent book returns 0,
        // which callers treat as no limit.
        return this.bookChapLimits.indexOfKey(bookId) >= 0 ? this.bookChapLimits.get(bookId) : 0;
    }

    public void setChapLimit(int bookId, int chapId) {
        int limit = this.getChapLimit(bookId);
        // Only a lower chapter id replaces an existing limit. With a limit of 20, setChapLimit(b,
        // 15) stores 15, but setChapLimit(b, 30) is ignored. Storing 0 reads back as no limit.
        if (limit == 0 || chapId < limit) {
            this.bookChapLimits.put(bookId, chapId);
        }

    }

    public boolean isManualStart() {
        return this.manualStart;
    }

    /**
     * Starts at most one waiting chapter per call, and only when no task counts against
     * getMaxConcurrent.
     */
    public synchronized void startNextWaitingChapter() {
        LOG.I("chap", "waiting count:" + this.waitingTasks.size());
        if (this.waitingTasks.isEmpty()) {
            return;
        }
        if (getTaskCount() >= getMaxConcurrent()) {
            LOG.I("chap", "runing count:" + getTaskCount());
            return;
        }
        LOG.I("chap", "waiting start");
        Iterator ite = this.waitingTasks.keySet().iterator();
        // The first key in insertion order belongs to the oldest waiting chapter.
        String savePath = (String) ite.next();
        ChapDownloadManager.ChapTask task = this.waitingTasks.get(savePath);
        // The entry is removed before the checks below. A chapter that is already on disk, already
        // running or past the limit is therefore dropped from the queue rather than kept for
        // later.
        this.waitingTasks.remove(savePath);
        if (FILE.isExist(savePath)) {
            return;
        }
        if (this.hasTask(savePath)) {
            LOG.E("chap", "startNextWaitingTask:" + this.isDownloading(savePath));
            return;
        }
        int bookId = task.bookId;
        int chapId = task.chapId;
        int limit = this.getChapLimit(bookId);
        // Reaching the limit clears every waiting mode-1 chapter of that book, not just this one.
        // With a limit of 10, chapter 10 or higher triggers removeTasks(bookId, 1).
        if (limit > 0 && chapId >= limit) {
            this.removeTasks(bookId, 1);
            return;
        }
        if (this.startDownload(bookId, chapId, "", null)) {
            String realUrl = this.buildChapUrl(bookId, chapId);
            AutoBuyConfig.getInstance().enqueue(realUrl, savePath, 3);
        }
    }

    /**
     * Removes the waiting entry whose key equals savePath, through the iterator, and stops at the
     * first match. Null keys are skipped, and a missing path changes nothing.
     */
    public synchronized void removeWaiting(String savePath) {
        Iterator ite = this.waitingTasks.entrySet().iterator();

        while (true) {
            String key;
            do {
                if (!ite.hasNext()) {
                    return;
                }

                Map.Entry entry = (Map.Entry) ite.next();
                key = (String) entry.getKey();
            } while (key == null);

            if (key.equals(savePath)) {
                ite.remove();
                break;
            }
        }

    }

    /**
     * cp is one-based, so chapId 4 produces cp=5. save_assets is 1 when
     * AutoBuyConfig.isAutoBuy(bookId) is true and 0 otherwise.
     */
    public String buildChapUrl(int bookId, int chapId) {
        StringBuilder params = new StringBuilder();
        params.append(URL.URL_CHAP_FEE).append(bookId).append("&cp=").append(chapId + 1).append("&rt=3").append(AutoBuyConfig.getInstance().getCommonParams());
        String realUrl = URL.appendURLParam(params.toString());
        if (AutoBuyConfig.isAutoBuy(bookId)) {
            realUrl = realUrl + "&save_assets=1";
        } else {
            realUrl = realUrl + "&save_assets=0";
        }

        return realUrl;
    }

    /**
     * Returns true only when a new BookDownloadTask was actually added. If the file exists or a
     * task already holds the path, it returns false, and callers then skip their fee enqueue. url
     * may be null, as requestChapter passes it.
     */
    private boolean startDownload(int bookId, int chapId, String downInfo, String url) {
        String savePath = PATH.getChapPathName(bookId, chapId);
        if (FILE.isExist(savePath)) {
            return false;
        } else {
            BookDownloadTask task = new BookDownloadTask();
            // The task is prepared before the hasTask check. When a task already exists, this new
            // one is simply not added.
            task.startDownload(bookId, chapId, downInfo, url, savePath);
            if (!this.hasTask(savePath)) {
                return this.addTask(task);
            }
            return false;
        }
    }

    /**
     * Checks only for a running task, not for a file on disk. It then adds a task with
     * disableOpenAfterDownload applied and starts it, without looking at addTask's result.
     */
    public synchronized String downloadChapterSync(int bookId, int chapId, String url, String downInfo) {
        this.manualStart = false;
        String saveChapPath = PATH.getChapPathName(bookId, chapId);
        if (this.hasTask(saveChapPath)) {
            LOG.E("chap", "startTask:" + this.isDownloading(saveChapPath));
            return saveChapPath;
        } else {
            CapDownloadManager.getInstance().cancelTask(saveChapPath);
            BookDownloadTask task = new BookDownloadTask();
            task.startDownload(bookId, chapId, downInfo, url, saveChapPath);
            task.disableOpenAfterDownload();
            this.addTask(task);
            this.startTask(saveChapPath);
            return saveChapPath;
        }
    }

    /**
     * Follows the same flow as downloadChapterSync, with a file-exists check added and clearReady
     * applied in place of disableOpenAfterDownload.
     */
    public synchronized String downloadChapterAsync(int bookId, int chapId, String url, String downInfo) {
        this.manualStart = false;
        String saveChapPath = PATH.getChapPathName(bookId, chapId);
        if (FILE.isExist(saveChapPath)) {
            return saveChapPath;
        } else if (this.hasTask(saveChapPath)) {
            LOG.E("chap", "startTask:" + this.isDownloading(saveChapPath));
            return saveChapPath;
        } else {
            CapDownloadManager.getInstance().cancelTask(saveChapPath);
            BookDownloadTask task = new BookDownloadTask();
            task.startDownload(bookId, chapId, downInfo, url, saveChapPath);
            task.clearReady();
            this.addTask(task);
            this.startTask(saveChapPath);
            return saveChapPath;
        }
    }

    public synchronized String downloadChapterWithUrl(int bookId, int chapId, String url, String buyUrl, String downInfo) {
        this.manualStart = false;
        String saveChapPath = PATH.getChapPathName(bookId, chapId);
        if (FILE.isExist(saveChapPath)) {
            return saveChapPath;
        } else if (this.hasTask(saveChapPath)) {
            LOG.E("chap", "startTask:" + this.isDownloading(saveChapPath));
            return saveChapPath;
        } else {
            CapDownloadManager.getInstance().cancelTask(saveChapPath);
            String savePath = PATH.getChapPathName(bookId, chapId);
            // When a task is added and buyUrl is non-empty, the buy URL is enqueued with argument
            // 2 and the task is not started here. A null or empty buyUrl starts the task directly.
            if (this.startDownload(bookId, chapId, downInfo, url)) {
                if (buyUrl != null && buyUrl.length() > 0) {
                    String realUrl = URL.appendURLParam(buyUrl);
                    AutoBuyConfig.getInstance().enqueue(realUrl, savePath, 2);
                } else {
                    this.startTask(savePath);
                }
            }

            return savePath;
        }
    }

    /**
     * The book id is recovered from each key by PATH.getBookIDByChapPathName. Removal goes through
     * the iterator, since removing from a LinkedHashMap directly while iterating it throws
     * ConcurrentModificationException.
     */
    public synchronized void removeTasks(int bookID, int mode) {
        Iterator ite = this.waitingTasks.entrySet().iterator();

        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry) ite.next();
            String key = (String) entry.getKey();
            int bookId = PATH.getBookIDByChapPathName(key);
            if (bookId == bookID && this.waitingTasks.get(key).mode == mode) {
                ite.remove();
            }
        }

    }

    /**
     * Uses the same what value, 110, as sendChapterMessage. Here ChapID is -1 instead of a chapter
     * id, and the OnlineRead and FromWeb flags are left out.
     */
    public static void sendBookUpdate(String bookPath) {
        Message msg = new Message();
        msg.what = 110;
        Bundle bundle = new Bundle();
        bundle.putString("BookPathName", bookPath);
        bundle.putInt("ChapID", -1);
        msg.setData(bundle);
        APP.sendMessage(msg);
    }

    public static void sendChapterMessage(String bookPath, int chapId, boolean isOnline) {
        Message msg = new Message();
        msg.what = 110;
        Bundle bundle = new Bundle();
        bundle.putString("BookPathName", bookPath);
        bundle.putInt("ChapID", chapId);
        bundle.putBoolean("OnlineRead", isOnline);
        bundle.putBoolean("FromWeb", true);
        msg.setData(bundle);
        APP.sendMessage(msg);
    }
}
