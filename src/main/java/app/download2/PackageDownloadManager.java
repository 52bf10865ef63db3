/*
 * Coordinates one package download over a range of a book's chapters. startPackDownload checks the
 * 1-based range and stops the first chapter's auto-buy and queued single download. It then either
 * starts a PackageDownloadTask at once or leaves it to a priced AutoBuyConfig request under the
 * same task id. The shared currentTask is replaced by restartTask when a segment ends short of the
 * range, read by the progress getters, and cleared by finishTask after the first chapter is passed
 * on.
 */
package app.download2;

import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import app.download.DownloadTaskManager;
import app.pay.AutoBuyConfig;
import app.util2.StringUtil;

public final class PackageDownloadManager extends DownloadTaskManager {

    public static final int MAX_THREADS = 3;

    private static volatile PackageDownloadManager instance;
    private PackageDownloadTask currentTask;
    /**
     * Reset to false on every start and otherwise changed only through setDownloading; nothing in
     * this class sets it to true.
     */
    private boolean isDownloading = false;

    /**
     * Copy of ChapDownloadManager's manual-start flag taken at the last start; finishTask uses it
     * to choose how the finished chapter is announced.
     */
    private boolean isWifi;
    /**
     * When false, new tasks are created disabled, so their chapters are not handed to finishTask.
     */
    private boolean autoStart = true;

    public PackageDownloadManager() {
        super();
        init();
    }

    public static PackageDownloadManager getInstance() {
        if (instance == null) {
            synchronized (PackageDownloadManager.class) {
                if (instance == null) {
                    instance = new PackageDownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * 开始打包下载
     *
     * @return 压缩包路径，章节参数不合法时返回空串
     */
    public synchronized String startPackDownload (int bookId, String chapId, int startChapId, int endChapId, String pkgURL, String packURL, String packageName) {

        isWifi = ChapDownloadManager.getInstance().isManualStart();
        isDownloading = false;

        // Callers pass 1-based chapter numbers, e.g. 1..5 becomes indices 0..4; a zero start or a
        // reversed range such as 5..3 returns an empty string.
        int startID = startChapId - 1;
        int endID = endChapId - 1;

        //小于第一个章节 启动章节大于尾章节 返回
        if (startID < 0 || endID < 0 || startID > endID) {
            return "";
        }

        // The id depends only on book and first index, so repeating a start for the same range
        // returns the existing task's id without a new request.
        String taskID = PATH.getPACKPathName(bookId, startID);

        String chapPathName = PATH.getChapPathName(bookId, startID);

        AutoBuyConfig.getInstance().pause(chapPathName);

        ChapDownloadManager.getInstance().removeTask(chapPathName);

        if (hasTask(taskID)) {
            return taskID;
        } else {
            currentTask = new PackageDownloadTask();
            currentTask.initPack(bookId, startID, startID, endID, packURL, packageName, taskID);
            if (!autoStart) {
                currentTask.disableDownload();
            }
            addTask(currentTask);

        }

        // Checked before the query is appended, because pkgURL is never empty afterwards.
        boolean emptyPkgURL = TextUtils.isEmpty(pkgURL);
        StringBuffer sb = new StringBuffer();
        sb.append("price=" + chapId);
        sb.append("&bookId=" + bookId);

        // A '?' at index 0 counts as none; a URL without a query gains
        // '?price=<chapId>&bookId=<bookId>'.
        if (pkgURL.indexOf("?") > 0) {
            pkgURL = pkgURL + "&" + sb.toString();
        } else {
            pkgURL = pkgURL + "?" + sb.toString();
        }

        if (emptyPkgURL){
            currentTask.start();
        }else{
            AutoBuyConfig.getInstance().request(pkgURL, taskID, 6);
        }

        return taskID;
    }

    public void showCancelDialog(String msg, String taskId) {
        if (currentTask != null && !currentTask.canDownload()) {
            return;
        }
        // On cancel the callback object is cast to a task id and cancelled; if the pack file
        // already exists, the first chapter is still passed on through finishTask.
        APP.showProgressDialog(msg, new APP.ProgressCallback() {
            @Override
            public void onCancel(Object obj) {
                getInstance().cancelTask((String) obj);
                if (null != currentTask && FILE.isExist(currentTask.getPackPath())) {
                    int bookId = currentTask.getBookId();
                    String packPath = currentTask.getPackPath();
                    String chapPath = PATH.getChapPathName(bookId, currentTask.getChapIndex());
                    finishTask(packPath, chapPath, bookId, currentTask.getChapIndex());
                }
            }
        }, taskId);
    }

    public void setDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    public void cancelCurrent() {
        if (currentTask != null) {
            String id = currentTask.mDownloadInfo.filePathName;
            if (!StringUtil.isEmpty(id)) {
                cancelTask(id);
            }
        }
    }

    /**
     * Offset of the current segment's start from the original first chapter, e.g. 3 after a
     * restart from index 3 of a range begun at 0; getTotalRemaining gives the full span, 4 for
     * indices 0..4.
     */
    public synchronized int getRemainingChapters() {
        if (currentTask == null) {
            return 0;
        }
        return currentTask.getStartChapId() - currentTask.getChapIndex();
    }

    public int getTotalRemaining() {
        if (currentTask == null) {
            return 0;
        }
        return currentTask.getEndChapId() - currentTask.getChapIndex();
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public synchronized void cancelDownload() {
        if (currentTask != null) {
            cancelTask(currentTask.mDownloadInfo.filePathName);
        }
    }

    /**
     * The new task keeps the original chapIndex but requests from the last downloaded index, so
     * that chapter is asked for again; it inherits a disabled state and is started without
     * addTask.
     */
    public synchronized void restartTask(PackageDownloadTask run) {
        int curDownLoadID = run.getDownloadedChapId();
        String taskID = PATH.getPACKPathName(run.getBookId(), curDownLoadID);

        String chapPathName = PATH.getChapPathName(run.getBookId(), curDownLoadID);
        ChapDownloadManager.getInstance().removeTask(chapPathName);

        currentTask = null;
        currentTask = new PackageDownloadTask();
        if (!run.canDownload()) {
            currentTask.disableDownload();
        }
        currentTask.initPack(run.getBookId(), run.getChapIndex(), curDownLoadID, run.getEndChapId(), run.getPackUrl(), run.getPackPath(), taskID);
        if (currentTask != null) {
            currentTask.start();
        }
    }

    /**
     * A disabled current task makes this return without clearing currentTask; otherwise the
     * chapter is announced only when packPath exists.
     */
    public void finishTask(String packPath, String chapPath, int bookId, int chapID) {
        if (currentTask != null && !currentTask.canDownload()) {
            return;
        }
        if (FILE.isExist(packPath)) {
            if (isWifi) {
                Message message = new Message();
                message.what = 111;
                message.obj = chapPath;
                APP.sendMessage(message);
            } else {

                ChapDownloadManager.sendChapterMessage(packPath, chapID, true);
            }
        }
        currentTask = null;
    }

    public void setAutoStart(boolean auto) {
        autoStart = auto;
    }
}
