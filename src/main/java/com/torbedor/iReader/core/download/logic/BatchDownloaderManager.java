/*
 * Runs a single-slot download queue for audio chapters. Tasks are kept in enqueue order in mTasks
 * and saved through BaseDatabase, and at most one of them, mRunning, works at a time. scheduleNext
 * picks the first WAIT task. startTask fetches the media URL through an AlbumLoader, and transfer
 * then downloads the file. Every outcome ends in onTaskFinish, onNeedBuy or onTaskError, and each
 * of these calls scheduleNext again. Loader and transfer callbacks are posted to the main-thread
 * handler. A loader result or transfer error is ignored once its task is no longer mRunning.
 */
package com.torbedor.iReader.core.download.logic;

import android.os.Handler;
import android.os.Looper;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.callback.ActionCallback;
import app.download.DownloadInfo2;
import app.task2.AssetInfo;
import download.AlbumLoader;
import download.BaseDatabase;
import download.DownloadTask;
import download.DownloadTaskManager;
import download.LoaderFactory;
import download.PathProvider;

/**
 * 有声书/知识付费节目的批量下载队列。一次只下一个任务: 先用 AlbumLoader 取下载地址和 token,
 * 再断点续传到 PathProvider.getChapterPath。任务存于 batch_download 表, 进程重启后恢复为停止。
 * 所有状态变化和回调都在主线程。
 */
public class BatchDownloaderManager {
    public static final String TAG = "BatchDownloaderManager";
    /**
     * Compared with Device.getNetType(). NET_NONE means offline, NET_WIFI means Wi-Fi, and any
     * other value is treated as mobile data, which needs the user's consent.
     */
    public static final int NET_NONE = -1;
    public static final int NET_WIFI = 3;

    /**
     * 选集页关心的任务变化
     */
    public interface TaskObserver {
        /**
         * state is a DownloadStatus value. Only the book id is passed, not the chapter id.
         */
        void onTaskStatusChanged(int bookId, int state);

        /** 计费成功, 任务即将入队 */
        void onTasksPrepared(List<DownloadTask> taskList);

        /** 计费失败, 这些任务没有入队 */
        void onTasksFailed(List<DownloadTask> taskList);

        void onTasksAdded(ArrayList<DownloadTask> tasks);
    }

    public interface DownloadingTasksCallback {
        void onTasksLoaded(List<DownloadTask> tasks);
    }

    /**
     * volatile so that the double-checked locking in instance() publishes a fully built object.
     */
    private static volatile BatchDownloaderManager sInstance;

    /**
     * Keyed by DownloadTask.key. LinkedHashMap keeps enqueue order, which lets scheduleNext start
     * the oldest waiting task first. Every access to the map is synchronized on this.
     */
    private final LinkedHashMap<String, DownloadTask> mTasks = new LinkedHashMap<>();
    /**
     * Copy-on-write lists, so notification loops iterate a snapshot and observers may add or
     * remove themselves during a callback.
     */
    private final CopyOnWriteArrayList<PluginRely.OnDownloadStateChangedListener> mDownloadObservers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<TaskObserver> mTaskObservers = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The one task that is preparing or downloading, or null. scheduleNext starts nothing while it
     * is set, and posted callbacks compare against it to drop stale results.
     */
    private DownloadTask mRunning;
    /** 用户同意用移动网络下载 */
    private boolean mMobileAllowed;
    /** 因断网/移动网络暂停, 网络恢复后自动继续 */
    private boolean mStoppedByNetwork;
    /** 最近一次 transfer 挂上的监听, 之前挂上的监听不再处理回调 */
    private volatile app.download.DownloadTask.DownloadListener mActiveListener;

    public static BatchDownloaderManager instance() {
        if (sInstance == null) {
            synchronized (BatchDownloaderManager.class) {
                if (sInstance == null) {
                    sInstance = new BatchDownloaderManager();
                }
            }
        }
        return sInstance;
    }

    private BatchDownloaderManager() {
        try {
            // Saved tasks come back as STOP, so none starts until a toggle or a network restart
            // marks it WAIT; FINISH rows are skipped. If the query throws, the queue starts empty.
            for (DownloadTask task : BaseDatabase.getInstance().queryAllTasks()) {
                if (task.status != DownloadStatus.FINISH) {
                    task.status = DownloadStatus.STOP;
                    mTasks.put(task.key, task);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    // ---------------- 观察者 ----------------

    public void addDownloadObserver(PluginRely.OnDownloadStateChangedListener listener) {
        if (listener != null && !mDownloadObservers.contains(listener)) {
            mDownloadObservers.add(listener);
        }
    }

    public void removeDownloadObserver(PluginRely.OnDownloadStateChangedListener listener) {
        mDownloadObservers.remove(listener);
    }

    public void addTaskEnqueuObserver(TaskObserver observer) {
        if (observer != null && !mTaskObservers.contains(observer)) {
            mTaskObservers.add(observer);
        }
    }

    public void removeTaskEnqueuObserver(TaskObserver observer) {
        mTaskObservers.remove(observer);
    }

    // ---------------- 查询 ----------------

    public boolean isDownloaded(int bookId, int chapterId, int type) {
        try {
            // Checks for the finished file on disk, not the queue; any exception counts as not
            // downloaded.
            String path = DownloadTaskManager.getInstance().getPathProvider(type).getChapterPath(String.valueOf(bookId), chapterId);
            return path != null && FILE.isExist(path);
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized boolean isTaskExist(int bookId, int chapterId, int type) {
        return mTasks.containsKey(DownloadTask.makeKey(type, bookId, chapterId));
    }

    public synchronized DownloadTask findTask(int bookId, int chapterId) {
        for (DownloadTask task : mTasks.values()) {
            if (task.bookId == bookId && task.chapterId == chapterId) {
                return task;
            }
        }
        return null;
    }

    /**
     * 0..100, 没有任务时为 0
     */
    public float getDownloadPercent(int bookId, int chapterId) {
        DownloadTask task = findTask(bookId, chapterId);
        return task == null ? 0 : (float) task.mDownloadInfo.progress;
    }

    /**
     * 已下载为 FINISH; 在队列里为任务状态; 否则 null
     */
    public DownloadStatus getDownloadStatus(int bookId, int chapterId, int type) {
        // The disk check comes first, so a chapter whose file exists reports FINISH even while a
        // task for it is still queued.
        if (isDownloaded(bookId, chapterId, type)) {
            return DownloadStatus.FINISH;
        }
        DownloadTask task;
        synchronized (this) {
            task = mTasks.get(DownloadTask.makeKey(type, bookId, chapterId));
        }
        return task == null ? null : task.status;
    }

    /**
     * 下载中的进度文字, 例如 "0.50M/1.50M"; 还不知道大小时为空串
     */
    public String getDownloadProgress(int bookId, int chapterId) {
        DownloadTask task = findTask(bookId, chapterId);
        if (task == null || task.mDownloadInfo.fileSize <= 0) {
            return "";
        }
        return DownloadInfo2.formatSizeProgress(task.mDownloadInfo.fileSize, task.mDownloadInfo.currentSize);
    }

    public synchronized int getNoneFinishTaskCount() {
        int count = 0;
        for (DownloadTask task : mTasks.values()) {
            if (task.status != DownloadStatus.FINISH) {
                count++;
            }
        }
        return count;
    }

    /**
     * 队列快照, 按入队顺序
     */
    public synchronized ArrayList<DownloadTask> getTaskList() {
        return new ArrayList<>(mTasks.values());
    }

    // ---------------- 入队 ----------------

    public void startDownloadWithCheckNetwork(int type, String author, int bookId, String bookName, int chapterId) {
        ArrayList<DownloadTask> tasks = new ArrayList<>(1);
        // Wraps one chapter as a task with an empty chapter name and sends it through the list
        // path.
        tasks.add(new DownloadTask(bookId, bookName, chapterId, "", type));
        startDownloadListWithCheckNetwork(tasks);
    }

    /**
     * 断网时任务入队但停止; 移动网络下先问用户, 同意后才开始。
     */
    public void startDownloadListWithCheckNetwork(final List<DownloadTask> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        final ArrayList<DownloadTask> added = new ArrayList<>();
        synchronized (this) {
            for (DownloadTask task : tasks) {
                // Skips chapters already on disk and keys already queued, so repeated calls never
                // duplicate a task. Only new tasks are marked WAIT, saved and announced.
                if (isDownloaded(task.bookId, task.chapterId, task.type) || mTasks.containsKey(task.key)) {
                    continue;
                }
                task.status = DownloadStatus.WAIT;
                mTasks.put(task.key, task);
                added.add(task);
            }
        }
        if (added.isEmpty()) {
            return;
        }
        BaseDatabase.getInstance().saveTasks(added);
        for (TaskObserver observer : mTaskObservers) {
            observer.onTasksAdded(added);
        }
        for (DownloadTask task : added) {
            notifyWait(task);
        }
        // Tasks are queued before the network check. Offline, stopByNetwork turns them to STOP and
        // flags the queue, so a later restartDownloadListWithCheckNetwork with a connection
        // resumes them.
        int net = Device.getNetType();
        if (net == NET_NONE) {
            stopByNetwork();
            APP.showToast(R.string.reminder_update_fail);
        } else if (net != NET_WIFI && !mMobileAllowed) {
            askMobileDownload();
        } else {
            scheduleNext();
        }
    }

    private void askMobileDownload() {
        // The queue is stopped first, so nothing downloads while the dialog is open. Dialog event
        // 11 sets mMobileAllowed, which nothing here resets, and resumes with checkNetwork false,
        // skipping the consent check.
        stopByNetwork();
        APP.showDialog(APP.getString(R.string.play_tip), APP.getString(R.string.no_wifi_tip),
                new com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener() {
                    @Override
                    public void onEvent(int what, Object msg) {
                        if (what == 11) {
                            mMobileAllowed = true;
                            restartDownloadListWithCheckNetwork(false);
                        }
                    }
                }, null);
    }

    /**
     * 未购节目先批量订购, 成功后把选中(checkStatus 1)的节目全部入队; 失败时告诉观察者这些节目。
     */
    public void multiFeeWithCheckNetwork(final AlbumLoader loader, final ArrayList<Integer> buyIds, final List chapters) {
        // Offline, nothing is bought or queued; only a toast is shown.
        if (Device.getNetType() == NET_NONE) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }
        final ArrayList<DownloadTask> selected = new ArrayList<>();
        if (chapters != null) {
            for (Object object : chapters) {
                DownloadData data = (DownloadData) object;
                // Only rows whose checked status is 1 become tasks, and each is marked isBatch.
                // chapters is a raw list, and every element is cast to DownloadData.
                if (data.getCheckedStatus() != 1) {
                    continue;
                }
                DownloadTask task = new DownloadTask(loader.bookId, data.getBookName(), data.getChapterId(), data.getChapterName(), loader.type);
                task.isBatch = true;
                selected.add(task);
            }
        }
        // One purchase call covers buyIds. On success every selected task is queued, including
        // selections that were already owned and so not in buyIds.
        loader.downloadChapters(true, buyIds, "", loader.bookId, new ActionCallback<AssetInfo>() {
            @Override
            public void onActionSuccess(AssetInfo result) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (TaskObserver observer : mTaskObservers) {
                            observer.onTasksPrepared(selected);
                        }
                        startDownloadListWithCheckNetwork(selected);
                    }
                });
            }

            @Override
            public void onActionFailed(AssetInfo result) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only selected chapters that were being bought are reported as failed.
                        // Nothing is queued on failure.
                        ArrayList<DownloadTask> failed = new ArrayList<>();
                        for (DownloadTask task : selected) {
                            if (buyIds.contains(task.chapterId)) {
                                failed.add(task);
                            }
                        }
                        for (TaskObserver observer : mTaskObservers) {
                            observer.onTasksFailed(failed);
                        }
                    }
                });
            }

            @Override
            public void onActionCancel(AssetInfo result) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (PluginRely.OnDownloadStateChangedListener l : mDownloadObservers) {
                            // Passes the number of chapters that were being bought.
                            l.onCancelFee(loader.bookId, buyIds.size());
                        }
                    }
                });
            }
        });
    }

    // ---------------- 控制 ----------------

    /**
     * 网络变化时调用。断网或(checkNetwork 且未同意)移动网络时暂停当前任务; 否则继续因网络暂停的任务。
     */
    public void restartDownloadListWithCheckNetwork(boolean checkNetwork) {
        int net = Device.getNetType();
        // Offline always stops. With checkNetwork true, mobile data without consent also stops,
        // while on an allowed network resuming happens only if the queue was stopped by the
        // network, so a manual stopAllDownloads stays stopped. checkNetwork false resumes whenever
        // there is any network.
        if (net == NET_NONE || (checkNetwork && net != NET_WIFI && !mMobileAllowed)) {
            if (mRunning != null) {
                stopByNetwork();
            }
            return;
        }
        if (!mStoppedByNetwork && checkNetwork) {
            return;
        }
        mStoppedByNetwork = false;
        synchronized (this) {
            for (DownloadTask task : mTasks.values()) {
                // ERROR tasks are retried too, while PAUSE and NEED_BUY tasks keep their state.
                if (task.status == DownloadStatus.STOP || task.status == DownloadStatus.ERROR) {
                    task.status = DownloadStatus.WAIT;
                }
            }
        }
        scheduleNext();
    }

    private void stopByNetwork() {
        // Set before stopping, so a later network-change call knows the queue should resume.
        mStoppedByNetwork = true;
        stopAllDownloads();
    }

    public void stopAllDownloads() {
        // mRunning is cleared before the pause, so loader results and transfer errors posted
        // afterwards fail their mRunning check.
        DownloadTask running = mRunning;
        mRunning = null;
        if (running != null) {
            running.pause();
        }
        ArrayList<DownloadTask> stopped = new ArrayList<>();
        synchronized (this) {
            for (DownloadTask task : mTasks.values()) {
                // PAUSE, ERROR, NEED_BUY and FINISH tasks keep their status. Stopped tasks are
                // written back and announced outside the lock.
                if (task.status == DownloadStatus.WAIT || task.status == DownloadStatus.DOWNLOADING || task.status == DownloadStatus.PREPARE) {
                    task.status = DownloadStatus.STOP;
                    stopped.add(task);
                }
            }
        }
        for (DownloadTask task : stopped) {
            BaseDatabase.getInstance().updateTask(task);
            notifyStop(task);
        }
    }

    /**
     * 暂停或继续一个任务(下载中列表点击)
     */
    public void toggleTask(int bookId, int chapterId) {
        DownloadTask task = findTask(bookId, chapterId);
        if (task == null) {
            return;
        }
        // Waiting, preparing and downloading tasks become PAUSE and are saved. Any other state
        // except FINISH goes back to WAIT; a FINISH task is left alone.
        if (task.status == DownloadStatus.DOWNLOADING || task.status == DownloadStatus.WAIT || task.status == DownloadStatus.PREPARE) {
            if (task == mRunning) {
                mRunning = null;
                task.pause();
            }
            task.status = DownloadStatus.PAUSE;
            BaseDatabase.getInstance().updateTask(task);
            notifyStop(task);
            // Lets the next waiting task take the slot if the paused task held it.
            scheduleNext();
        } else if (task.status != DownloadStatus.FINISH) {
            task.status = DownloadStatus.WAIT;
            notifyWait(task);
            scheduleNext();
        }
    }

    /**
     * 移除任务并删掉未完成的临时文件
     */
    public void removeTask(int bookId, int chapterId) {
        DownloadTask task = findTask(bookId, chapterId);
        if (task == null) {
            return;
        }
        synchronized (this) {
            // The task is removed from the map before the scheduling step at the end, so
            // scheduleNext cannot pick it again.
            mTasks.remove(task.key);
        }
        if (task == mRunning) {
            mRunning = null;
            task.cancel();
        }
        // Deletes the partial file. Book-level observers then receive STOP for the book.
        FILE.delete(task.mDownloadInfo.tmpFilePath);
        BaseDatabase.getInstance().deleteTask(task);
        notifyTaskStatus(task.bookId, DownloadStatus.STOP.value);
        scheduleNext();
    }

    public void clearAllTasks() {
        // Iterates a snapshot, because removeTask changes mTasks.
        for (DownloadTask task : getTaskList()) {
            removeTask(task.bookId, task.chapterId);
        }
    }

    // ---------------- 调度 ----------------

    private void scheduleNext() {
        // Single-slot rule: nothing new starts while a task is preparing or downloading.
        if (mRunning != null) {
            return;
        }
        DownloadTask next = null;
        synchronized (this) {
            for (DownloadTask task : mTasks.values()) {
                if (task.status == DownloadStatus.WAIT) {
                    next = task;
                    break;
                }
            }
        }
        if (next != null) {
            startTask(next);
        }
    }

    private void startTask(final DownloadTask task) {
        // Claims the slot before the asynchronous loader call, so scheduleNext cannot start a
        // second task in the meantime.
        mRunning = task;
        task.status = DownloadStatus.PREPARE;
        for (PluginRely.OnDownloadStateChangedListener l : mDownloadObservers) {
            l.onLoadTasker(task.bookId, task.chapterId);
        }
        AlbumLoader loader = LoaderFactory.createLoader(task.type, task.bookId);
        // A type with no loader fails at once, and the queue moves on to the next task.
        if (loader == null) {
            onTaskError(task, new Exception("unknown type " + task.type));
            return;
        }
        loader.downloadChapter(false, task.chapterId, "", task.bookId, new ActionCallback<AssetInfo>() {
            @Override
            public void onActionSuccess(final AssetInfo info) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ignored if the task was paused, stopped or removed while its URL was
                        // being fetched.
                        if (mRunning != task) {
                            return;
                        }
                        // A missing or empty media URL marks the task NEED_BUY rather than ERROR.
                        if (info == null || info.mediaUrl == null || info.mediaUrl.isEmpty()) {
                            onNeedBuy(task);
                            return;
                        }
                        saveAsset(task, info);
                        transfer(task, info.mediaUrl);
                    }
                });
            }

            @Override
            public void onActionFailed(final AssetInfo info) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRunning == task) {
                            onTaskError(task, info == null ? null : info.error);
                        }
                    }
                });
            }

            @Override
            public void onActionCancel(AssetInfo info) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRunning == task) {
                            onNeedBuy(task);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stores the token and URL for the chapter. A failure here is only logged, and the download
     * still goes ahead.
     */
    private void saveAsset(DownloadTask task, AssetInfo info) {
        try {
            AlbumAssetBean bean = new AlbumAssetBean();
            bean.mAlbumId = task.bookId;
            bean.mAudioId = task.chapterId;
            bean.mType = task.type;
            bean.mToken = info.token;
            bean.mTokenType = info.type;
            bean.mUrl = info.mediaUrl;
            bean.mQuality = info.quality;
            bean.mStatus = info.status;
            DownloadTaskManager.getInstance().getFileManager(task.type).saveAlbumAsset(bean);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void transfer(final DownloadTask task, String url) {
        task.setURL(url);
        task.status = DownloadStatus.DOWNLOADING;
        task.addDownloadListener(new app.download.DownloadTask.DownloadListener() {
            // Starts at -1, so the first progress update, even 0, is always posted.
            private int mLastPercent = -1;

            {
                // Instance initializer: creating this listener makes it the active one, so
                // callbacks from listeners attached by earlier transfers return early.
                mActiveListener = this;
            }

            @Override
            public void onError(String info) {
                if (this != mActiveListener) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRunning == task) {
                            onTaskError(task, new Exception(info));
                        }
                    }
                });
            }

            @Override
            public void onInfoChanged(DownloadInfo2 downloadInfo) {
                if (this != mActiveListener) {
                    return;
                }
                // Truncates to a whole percent and posts only on change. For example, 41.2
                // followed by 41.9 sends a single update of 41.
                final int percent = (int) downloadInfo.progress;
                if (percent == mLastPercent) {
                    return;
                }
                mLastPercent = percent;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (PluginRely.OnDownloadStateChangedListener l : mDownloadObservers) {
                            l.onProgressChanged(task.bookId, task.chapterId, percent);
                        }
                    }
                });
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onComplete() {
                if (this != mActiveListener) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Not gated on mRunning; onTaskFinish clears the slot only if it still
                        // points at this task.
                        onTaskFinish(task);
                    }
                });
            }

            @Override
            public void onReset() {
            }
        });
        for (PluginRely.OnDownloadStateChangedListener l : mDownloadObservers) {
            l.onStart(task.bookId, task.chapterId);
        }
        notifyTaskStatus(task.bookId, task.status.value);
        FILE.createDirWithFile(task.getFilePath());
        task.start();
    }

    private void onTaskFinish(DownloadTask task) {
        task.status = DownloadStatus.FINISH;
        // Set to 100 whatever the last reported value was.
        task.mDownloadInfo.progress = 100;
        synchronized (this) {
            // A finished task leaves both the queue and the database. From then on, only the file
            // on disk marks it as downloaded, which is what isDownloaded checks.
            mTasks.remove(task.key);
        }
        if (mRunning == task) {
            mRunning = null;
        }
        BaseDatabase.getInstance().deleteTask(task);
        // Album bookkeeping failures are logged and do not block the completion callbacks or the
        // next task.
        try {
            recordAlbum(task);
            DownloadTaskManager.getInstance().getFileManager(task.type).updateAlbumStatus(String.valueOf(task.bookId), DownloadStatus.FINISH.value);
        } catch (Exception e) {
            LOG.e(e);
        }
        for (PluginRely.OnDownloadStateChangedListener l : mDownloadObservers) {
            l.onCompleted(task.bookId, task.chapterId);
        }
        notifyTaskStatus(task.bookId, DownloadStatus.FINISH.value);
        scheduleNext();
    }

    /** 下载完一个节目: 专辑信息(已下载数与大小)写入专辑信息文件, 下载管理的已下载页由它列出 */
    private void recordAlbum(DownloadTask task) {
        PathProvider provider = DownloadTaskManager.getInstance().getPathProvider(task.type);
        String albumId = String.valueOf(task.bookId);
        VoiceAlbumInfo info = new VoiceAlbumInfo();
        info.mVoiceAlbumId = task.bookId;
        info.mAlbumName = task.bookName;
        info.mAlbumType = String.valueOf(task.type);
        // Each chapter id the provider lists for the album adds one to count and its file length
        // to storageSpace. The result is written as JSON to the getAlbumDir path and cached under
        // the album id.
        for (Integer id : provider.getChapterIds(albumId)) {
            info.count++;
            info.storageSpace += new java.io.File(provider.getChapterPath(albumId, id)).length();
        }
        FILE.createDirWithFile(provider.getAlbumDir(albumId));
        FILE.writeFile(com.alibaba.fastjson.JSON.toJSONString(info).getBytes(), provider.getAlbumDir(albumId));
        DownloadTaskManager.getInstance().albumInfoCache.put(albumId, info);
    }

    private void onNeedBuy(DownloadTask task) {
        // NEED_BUY is saved and is not retried by restartDownloadListWithCheckNetwork, which only
        // resets STOP and ERROR tasks.
        task.status = DownloadStatus.NEED_BUY;
        mRunning = null;
        BaseDatabase.getInstance().updateTask(task);
        for (PluginRely.OnDownloadStateChangedListener l : mDownloadObservers) {
            l.onCancelFee(task.bookId, task.chapterId);
        }
        notifyTaskStatus(task.bookId, task.status.value);
        scheduleNext();
    }

    private void onTaskError(DownloadTask task, Exception e) {
        // The task stays queued as ERROR and is retried by the next
        // restartDownloadListWithCheckNetwork that gets past its network checks.
        task.status = DownloadStatus.ERROR;
        mRunning = null;
        BaseDatabase.getInstance().updateTask(task);
        for (PluginRely.OnDownloadStateChangedListener l : mDownloadObservers) {
            l.onError(task.bookId, task.chapterId, e);
        }
        notifyTaskStatus(task.bookId, task.status.value);
        scheduleNext();
    }

    private void notifyWait(DownloadTask task) {
        // Each notify helper first calls the per-chapter download observers, then reports the
        // task's current status to the book-level TaskObservers.
        for (PluginRely.OnDownloadStateChangedListener l : mDownloadObservers) {
            l.onWait(task.bookId, task.chapterId);
        }
        notifyTaskStatus(task.bookId, task.status.value);
    }

    private void notifyStop(DownloadTask task) {
        for (PluginRely.OnDownloadStateChangedListener l : mDownloadObservers) {
            l.onStop(task.bookId, task.chapterId);
        }
        notifyTaskStatus(task.bookId, task.status.value);
    }

    private void notifyTaskStatus(int bookId, int state) {
        for (TaskObserver observer : mTaskObservers) {
            observer.onTaskStatusChanged(bookId, state);
        }
    }
}
