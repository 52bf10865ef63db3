/*
 * Runs one resumable HTTP file download into a temp path and reports its state to listeners.
 * start() and reStart() rebuild the HttpRequest through resetConnection, send a Range header from
 * the temp file's current size and download to the temp path. The listener installed there fills
 * in DownloadInfo2 sizes from progress events and, on the finish event, may verify the file,
 * renames temp to final and calls onComplete. When switchCdn is on, request errors and failed
 * checks move to backup URLs from DnsManager through retryWithBackupUrl, which counts retries and
 * records host failures in a DomainFailure; the static accessors give the inner handler and
 * listener access to these task fields.
 */
package app.download;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.http.AbstractHttpRequest;
import app.http.ErrorHandler;
import app.http.HttpEventListener;
import app.http.HttpProgress;
import app.http.HttpRequest;
import app.util2.NetworkInfo2;
import app.util2.StringUtil;
import dns.DnsManager;

import org.json.JSONObject;

/**
 * Description :下载任务类
 */
public class DownloadTask implements Serializable {
	public static final long serialVersionUID = -118624299459668687L;

	/**
	 * Values stored in DownloadInfo2.status; within this class only STOP, RUN, PAUSE, WAIT and
	 * FINISH are ever assigned.
	 */
	public static final int STATUS_ERROR = -1; // 错误

	public static final int STATUS_START = -2; // 初始化完

	public static final int STATUS_STOP = 0; // 停止

	public static final int STATUS_RUN = 1; // 运行

	public static final int STATUS_PAUSE = 2; // 暂停(可启动，未完成)

	public static final int STATUS_WAIT = 3; // 等待(不可启动，未完成)

	public static final int STATUS_FINISH = 4; // 完成

	public static final int STATUS_PROCESS = 5; // 后处理阶段

    /**
     * 书籍安装
     */
    public static final int STATUS_INSTALLED = 6;

    /**
     * 书籍需更新状态
     */
    public static final int STATUS_UPDATE = 7;

    public static final int STATUS_LOADING_FEE = 8; // 正在计费

    public int taskType;

    /**
     * Filled by setParamsMap, which copies entries over existing keys, and read through
     * getParamByKey.
     */
    public HashMap<String, Object> params = new HashMap<String, Object>();

    /**
     * Upper bound on retryCount for backup-URL retries, checked both after a failed file check and
     * in RetryErrorHandler.
     */
    public static final int MAX_RETRY_COUNT = 3;
    public String mCloudTmpPath;
    public boolean mIsDownloadSyncBook;

    public DownloadInfo2 mDownloadInfo;
    public String fileType;
    public List<DownloadListener> listeners;
    public HttpRequest httpChannel;
    public String errorMessage;
    public int stallCount;

    /**
     * Passed to setBufferSize each time resetConnection creates a new request, so a change only
     * takes effect on the next start or retry.
     */
    public int recvBufSize = 0;

    /**
     * retryCount and cancelled are volatile so a write from one thread is seen by code that reads
     * them from another, such as a retry posted to the main-looper handler.
     */
    public volatile int retryCount;
    public DomainFailure domainFailure;
    /**
     * Maps each backup URL to the URL it replaced, so retryWithBackupUrl can record the original
     * URL in DomainFailure.
     */
    public HashMap<String, String> originalUrls = new HashMap<String, String>();
    /**
     * Set lazily to the first URL seen when a retry decision is needed, and cleared by start() so
     * each fresh start maps backups from the real request URL.
     */
    public String currentUrl;
    public boolean switchCdn;
    public volatile boolean cancelled;
    /**
     * Bound to the main looper; RetryErrorHandler posts retries here instead of starting them
     * inside the error callback.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public void init(String url, String filePathName, int taskType,
                     boolean useTmpFilePath, boolean resumable) {
        // stallCount is reset and DownloadInfo2's constructor decides the temp path and whether
        // the previous partial file is kept.
        this.taskType = taskType;
        stallCount = 0;
        mDownloadInfo = new DownloadInfo2(filePathName, url, taskType,
                resumable, useTmpFilePath);
    }

    public void init(DownloadInfo2 downloadInfo) {
        stallCount = 0;
        mDownloadInfo = downloadInfo;
    }

    public void setParamsMap(HashMap<String, Object> param) {
        Set<String> keys = param.keySet();
        for (String key : keys) {
            Object val = param.get(key);
            params.put(key, val);
        }
    }

    public void setRecvBufSize(int recvBufSize) {
        this.recvBufSize = recvBufSize;
    }


    public void start() {
        // start() clears all retry state before connecting, unlike reStart(), so each start begins
        // with retry index 0 and no failure record.
        mDownloadInfo.url = URL.appendURLParam(mDownloadInfo.url);
        cancelled = false;
        retryCount = 0;
        domainFailure = null;
        currentUrl = null;
        // This runs before the temp file is measured because, for non-resumable downloads, it
        // deletes the temp file and the Range then becomes "bytes=0-". Example: 4096 bytes already
        // on disk gives "bytes=4096-".
        resetConnection(true);
        mDownloadInfo.status = DownloadTask.STATUS_RUN;
        mDownloadInfo.startSize = (int) FILE.getSize(mDownloadInfo.tmpFilePath);
        final String range = "bytes=" + mDownloadInfo.startSize + "-";
        AbstractHttpRequest httpChannel = this.httpChannel;
        if (httpChannel == null) {
            errorMessage = "mHttpChannel == null";
            onError();
            return;
        }
        httpChannel.addHeader("Range", range);
        httpChannel.downloadToFile(mDownloadInfo.url, mDownloadInfo.tmpFilePath);
        // The error handler is installed only when switchCdn is on; otherwise the request's own
        // three retries set in resetConnection are all that happen.
        if (switchCdn) {
            httpChannel.setErrorHandler(new RetryErrorHandler());
        }
    }

    public void reStart() {
        // Unlike start(), this keeps retryCount, cancelled, domainFailure and currentUrl and
        // installs no RetryErrorHandler, so a CDN fallback is not set up again.
        resetConnection(true);
        mDownloadInfo.status = DownloadTask.STATUS_RUN;
        mDownloadInfo.startSize = (int) FILE.getSize(mDownloadInfo.tmpFilePath);
        final String range = "bytes=" + mDownloadInfo.startSize + "-";
        httpChannel.addHeader("Range", range);
        httpChannel.downloadToFile(mDownloadInfo.url, mDownloadInfo.tmpFilePath);
    }

    /**
     * Listeners receive onPause here, while waiting() changes the status without notifying anyone.
     */
    public void pause() {
        mDownloadInfo.status = DownloadTask.STATUS_PAUSE;
        stallCount = 0;
        if (httpChannel != null) {
            httpChannel.cancel();
        }
        if (listeners != null) {
            Iterator<DownloadListener> it = listeners.iterator();
            while (it.hasNext()) {
                DownloadListener l = it.next();
                l.onPause();
            }
        }
    }

    public void waiting() {
        mDownloadInfo.status = DownloadTask.STATUS_WAIT;
        stallCount = 0;
        if (httpChannel != null) {
            httpChannel.cancel();
        }
    }

    public void setDownloadStatus(int status) {
        if (mDownloadInfo != null) {
            mDownloadInfo.status = status;
        }
    }

    public void enableSwitchCdn(boolean enable) {
        this.switchCdn = enable;
    }

    /**
     * The base check accepts every file; it is only consulted on the finish event when switchCdn
     * is on and the connection came from start() or reStart().
     */
    public boolean verifyFile(String path) {
        return true;
    }

    /**
     * 首次得到文件长度时调用，子类可覆盖
     */
    public void onFileSizeReceived() {
    }

    public void save() {
    }

    public void onComplete() {
        mDownloadInfo.status = DownloadTask.STATUS_FINISH;
        if (listeners != null) {
            Iterator<DownloadListener> it = listeners.iterator();
            while (it.hasNext()) {
                DownloadListener l = it.next();
                l.onComplete();
            }
        }
    }

    public void onError() {
        // Errors leave the task in STATUS_PAUSE rather than STATUS_ERROR, so a failed task looks
        // paused and can be started again.
        mDownloadInfo.status = DownloadTask.STATUS_PAUSE;
        if (listeners != null) {
            Iterator<DownloadListener> it = listeners.iterator();
            while (it.hasNext()) {
                DownloadListener l = it.next();
                l.onError(errorMessage);
            }
        }
    }

    public void notifyInfoChanged() {
        if (listeners != null) {
            Iterator<DownloadListener> it = listeners.iterator();
            while (it.hasNext()) {
                DownloadListener l = it.next();
                l.onInfoChanged(mDownloadInfo);
            }
        }
    }

    public void cancel() {
        // cancelled is set before the request is cancelled, so an error event delivered afterwards
        // is ignored by the listener from resetConnection. Exceptions from cancel or file deletion
        // are swallowed so listeners still get onReset.
        cancelled = true;
        if (mDownloadInfo != null) {
            mDownloadInfo.status = DownloadTask.STATUS_STOP;
        }
        if (httpChannel != null) {
            try {
                httpChannel.cancel();
                httpChannel.deleteDownloadFile();
            }catch (Exception e){}

        }
        if (listeners != null) {
            Iterator<DownloadListener> it = listeners.iterator();
            while (it.hasNext()) {
                DownloadListener l = it.next();
                l.onReset();
            }
        }
    }

    public void finish() {
    }

    /**
     * switchingCdn is true from start() and reStart() and false from retryWithBackupUrl, and only
     * the finish-event check depends on it, so a file fetched from a backup URL is not verified
     * again. With switchCdn on, the request gets 0 internal retries and RetryErrorHandler takes
     * over instead.
     */
    private void resetConnection(boolean switchingCdn) {
        if (mDownloadInfo != null && !mDownloadInfo.resumable) {
            FILE.delete(mDownloadInfo.tmpFilePath);
        }
        if (httpChannel != null) {
            httpChannel.cancel();
            httpChannel = null;
        }
        errorMessage = "";
        httpChannel = new HttpRequest();
        httpChannel.setBufferSize(recvBufSize);
        httpChannel.setMaxRetries(switchCdn ? 0 : 3);
        if (getHeaders() != null) {
            httpChannel.addHeaders(getHeaders());
        }
        httpChannel.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int event,
                                    Object data) {
                switch (event) {
                    case 0: // 出错
                        // An error caused by cancel() or cancelDownload() is not reported, because
                        // both set cancelled first.
                        if (!cancelled) {
                            errorMessage = "EVENT_ON_ERROR="
                                    + (data == null ? "" : data.toString());
                            onError();
                        }
                        break;
                    case 4: // 下载进度
                        HttpProgress progress = (HttpProgress) data;
                        // fileSize is set only once, from the first progress event; contentLength
                        // counts only the bytes after the Range start, so startSize is added.
                        // Example: 4096 bytes on disk and contentLength 6000 give fileSize 10096,
                        // and downloadedBytes 1000 then gives currentSize 5096.
                        if (mDownloadInfo.fileSize == 0) {
                            mDownloadInfo.fileSize = progress.contentLength + mDownloadInfo.startSize;
                            onFileSizeReceived();
                        }
                        mDownloadInfo.currentSize = mDownloadInfo.startSize + progress.downloadedBytes;
                        break;
                    case 8: // 开始下载
                        // The start event re-measures the temp file and recomputes progress; this
                        // is the only place in the class that calls notifyInfoChanged.
                        mDownloadInfo.startSize = (int) FILE.getSize(mDownloadInfo.tmpFilePath);
                        mDownloadInfo.progress = DownloadInfo2.calcProgress(mDownloadInfo.fileSize, mDownloadInfo.startSize);
                        notifyInfoChanged();
                        break;
                    case 7: // 文件下载完成
                        // A finish event without a temp file on disk counts as an error and does
                        // not reach onComplete.
                        if (!FILE.isExist(mDownloadInfo.tmpFilePath)) {
                            errorMessage = "EVENT_ON_FINISH_FILE,isExist=false,mTmpFilePath="
                                    + mDownloadInfo.tmpFilePath;
                            onError();
                            return;
                        }
                        boolean verifyOK = true;
                        if (switchingCdn && isSwitchCdn(DownloadTask.this)) {
                            // currentUrl falls back to the request's URL, or to the info URL when
                            // the request reports none, so backup mapping has a base URL.
                            if (TextUtils.isEmpty(getCurrentUrl(DownloadTask.this))) {
                                setCurrentUrl(DownloadTask.this, TextUtils.isEmpty(request.getUrl()) ? mDownloadInfo.url : request.getUrl());
                            }
                            String downloadUrl;
                            downloadUrl = getCurrentUrl(DownloadTask.this);
                            verifyOK = verifyFile(mDownloadInfo.tmpFilePath);
                            if (!verifyOK) {
                                // DnsManager picks the backup by the current retry index. A retry
                                // happens only when that URL is non-empty, fewer than
                                // MAX_RETRY_COUNT retries have run and the task is not cancelled;
                                // the rejected partial file is deleted first so the retry's Range
                                // starts at 0.
                                String backupUrl = DnsManager.getInstance().mapUrlByIndex(downloadUrl, getFileType(), getRetryCount(DownloadTask.this));
                                if (!StringUtil.isEmpty(backupUrl) && getRetryCount(DownloadTask.this) < MAX_RETRY_COUNT && !isCancelled(DownloadTask.this)) {
                                    FILE.delete(mDownloadInfo.tmpFilePath);
                                    getOriginalUrls(DownloadTask.this).put(backupUrl, getCurrentUrl(DownloadTask.this));
                                    retryWith(DownloadTask.this, backupUrl, "com.example.CRCError");
                                    return;
                                }
                                // With no retry left, any failure record is marked unfixed, the
                                // rejected file is deleted and the error is reported.
                                if (getDomainFailure(DownloadTask.this) != null) {
                                    getDomainFailure(DownloadTask.this).fixed = 0;
                                    getDomainFailure(DownloadTask.this).toJson();
                                }
                                FILE.delete(mDownloadInfo.tmpFilePath);
                                errorMessage = "EVENT_ON_FINISH_FILE,verify=false,tmpFilePath="
                                        + mDownloadInfo.tmpFilePath;
                                onError();
                                return;
                            }
                        }

                        // Reaching here after earlier backup retries marks the failure as fixed
                        // and clears the collected backup exceptions.
                        if (getDomainFailure(DownloadTask.this) != null && verifyOK) {
                            getDomainFailure(DownloadTask.this).fixed = 1;
                            getDomainFailure(DownloadTask.this).backupExceptions = null;
                            getDomainFailure(DownloadTask.this).toJson();
                        }
                        // The rename is skipped when the temp path equals the final path, as it
                        // does when no temp file is used. A failed rename deletes the temp file,
                        // so the next start downloads from byte 0.
                        if (!mDownloadInfo.tmpFilePath
                                .equals(mDownloadInfo.filePathName)) {
                            boolean suc = FILE.rename(
                                    mDownloadInfo.tmpFilePath,
                                    mDownloadInfo.filePathName);
                            if (!suc) {
                                FILE.deleteFileSafe(mDownloadInfo.tmpFilePath);
                                errorMessage = "EVENT_ON_FINISH_FILE,rename=false,filePathName="
                                        + mDownloadInfo.filePathName;
                                onError();
                                return;
                            }
                        }
                        onComplete();
                        break;
                }
            }
        });
    }

    /**
     * Subclasses can return extra request headers; null means none are added.
     */
    public Map<String, String> getHeaders() {
        return null;
    }

    /**
     * Like cancel(), this stops the request and deletes its file, but it leaves the status
     * unchanged and does not notify listeners.
     */
    public void cancelDownload() {
        cancelled = true;
        if (httpChannel != null) {
            httpChannel.cancel();
            httpChannel.deleteDownloadFile();
        }
    }

    /**
     * The download is always resumable. useTmpFilePath only chooses whether a separate temp file is used.
     */
    public void init(String url, String filePathName, int taskType, boolean useTmpFilePath) {
        init(url, filePathName, taskType, useTmpFilePath, true);
    }

    /**
     * The CopyOnWriteArrayList is created on first use, and the notify loops iterate over a
     * snapshot, so a listener that removes itself during a callback does not break the loop. A
     * listener already registered is not added twice.
     */
    public void addDownloadListener(DownloadListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<DownloadListener>();
        }
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public void removeDownloadListener(DownloadListener listener) {
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
    }

    public void setURL(String url) {
        mDownloadInfo.url = url;
    }

    public void setFileType(String soType) {
        this.fileType = soType;
    }

    /**
     * Returns an empty string when unset; the value is passed to DnsManager.mapUrlByIndex to
     * choose backup URLs.
     */
    public String getFileType() {
        return fileType == null ? "" : fileType;
    }

    public Object getParamByKey(String key) {
        if (params == null) {
            return null;
        }
        return params.get(key);
    }

    public interface DownloadListener {
        void onError(String info);

        void onInfoChanged(DownloadInfo2 downloadInfo);

        /**
         * Description : 下载被暂停
         */
        void onPause();

        void onComplete();

        /**
         * Description : 下载被重置
         */
        void onReset();
    }

    /**
     * Installed only when switchCdn is on. It returns true after posting a retry to the
     * main-looper handler, and false when the task is cancelled or no further backup URL is
     * allowed.
     */
    public class RetryErrorHandler implements ErrorHandler {
        @Override
        public boolean handleError(AbstractHttpRequest
                                 request, final Throwable throwable) {
            if (isCancelled(DownloadTask.this)) {
                return false;
            }

            if (TextUtils.isEmpty(getCurrentUrl(DownloadTask.this))) {
                setCurrentUrl(DownloadTask.this, request.getUrl());
            }

            String downloadUrl = getCurrentUrl(DownloadTask.this);
            final String mappedUrl = DnsManager.getInstance().mapUrlByIndex(downloadUrl, getFileType(), getRetryCount(DownloadTask.this));
            // The mapping is stored before the checks below, so it is recorded even when no retry
            // follows.
            getOriginalUrls(DownloadTask.this).put(mappedUrl, getCurrentUrl(DownloadTask.this));
            // Retries stop when DnsManager has no URL for this index, when retryCount exceeds
            // MAX_RETRY_COUNT, or once cancelled; any failure record is then marked unfixed.
            if (StringUtil.isEmpty(mappedUrl) || getRetryCount(DownloadTask.this) > MAX_RETRY_COUNT || isCancelled(DownloadTask.this)) {
                if (getDomainFailure(DownloadTask.this) != null) {
                    getDomainFailure(DownloadTask.this).fixed = 0;
                    getDomainFailure(DownloadTask.this).toJson();
                }
                return false;
            }

            getHandler(DownloadTask.this).post(new Runnable() {
                @Override
                public void run() {
                    retryWith(DownloadTask.this, mappedUrl, throwable != null ? throwable.toString() : " ");
                }
            });
            return true;
        }
    }

    /**
     * Retries on a new connection built without verification, then adds a fresh RetryErrorHandler
     * because resetConnection replaced the channel. The Range resumes from what the failed host
     * already wrote, unless the download is non-resumable, in which case the temp file was
     * deleted. The first failure creates a DomainFailure with the original URL from originalUrls,
     * its host, the network type and the backup host; later failures append their exception and
     * host with commas. retryCount is incremented after the request is issued, so the next mapping
     * uses the next index.
     */
    private void retryWithBackupUrl(String backupUrl, String exception) {
        if (cancelled) {
            return;
        }
        resetConnection(false);
        httpChannel.setErrorHandler(new RetryErrorHandler());
        mDownloadInfo.status = DownloadTask.STATUS_RUN;
        mDownloadInfo.startSize = (int) FILE.getSize(mDownloadInfo.tmpFilePath);
        final String range = "bytes=" + mDownloadInfo.startSize + "-";
        httpChannel.addHeader("Range", range);

        httpChannel.downloadToFile(backupUrl, mDownloadInfo.tmpFilePath);

        if (domainFailure == null) {
            domainFailure = new DomainFailure();
            domainFailure.url = originalUrls.get(backupUrl);
            domainFailure.exception = exception;
            domainFailure.domain = DnsManager.getInstance().getHostWithPort(domainFailure.url);
            domainFailure.networkType = NetworkInfo2.getNetworkType();
            domainFailure.backupDomains = DnsManager.getInstance().getHostWithPort(backupUrl);
        } else {
            if (domainFailure.backupExceptions == null) {
                domainFailure.backupExceptions = new StringBuilder(exception);
            } else {
                domainFailure.backupExceptions.append("," + exception);
            }
            domainFailure.backupDomains += "," + DnsManager.getInstance().getHostWithPort(backupUrl);
        }
        retryCount++;
    }

    /**
     * Collects the hosts and exceptions of one download's failover; fixed is 1 after a later
     * success and 0 after giving up.
     */
    public static class DomainFailure {
        public String url;
        public String domain;
        public String exception;
        public String networkType;
        public StringBuilder backupExceptions;
        public String backupDomains;
        public int fixed;

        /**
         * Puts the fields under snake_case keys into a new JSONObject, writing an empty string
         * when there are no backup exceptions.
         */
        public void toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("url", url);
                json.put("exception", exception);
                json.put("domain", domain);
                json.put("backup_domains", backupDomains);
                json.put("backup_exceptions", backupExceptions == null ? "" : backupExceptions.toString());
                json.put("fixed", fixed);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    public static String setCurrentUrl(DownloadTask downloadTask, String currentUrl) {
        // Returns the value just set, so a caller can assign and use it in one expression.
        downloadTask.currentUrl = currentUrl;
        return currentUrl;
    }

    public static void retryWith(DownloadTask downloadTask, String backupUrl, String exception) {
        // Static wrapper that lets the inner handler and listener call the private retry method on
        // a given task.
        downloadTask.retryWithBackupUrl(backupUrl, exception);
    }

    public static Handler getHandler(DownloadTask downloadTask) {
        return downloadTask.handler;
    }

    public static DomainFailure getDomainFailure(DownloadTask downloadTask) {
        return downloadTask.domainFailure;
    }

    public static HashMap getOriginalUrls(DownloadTask downloadTask) {
        return downloadTask.originalUrls;
    }

    public static int getRetryCount(DownloadTask downloadTask) {
        return downloadTask.retryCount;
    }

    public static boolean isSwitchCdn(DownloadTask downloadTask) {
        return downloadTask.switchCdn;
    }

    public static String getCurrentUrl(DownloadTask downloadTask) {
        return downloadTask.currentUrl;
    }

    public static boolean isCancelled(DownloadTask downloadTask) {
        return downloadTask.cancelled;
    }
}
