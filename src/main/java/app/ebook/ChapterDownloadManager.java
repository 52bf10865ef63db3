/*
 * Downloads serialized-book chapters one file at a time and chains them into pack downloads.
 * downloadChapter writes each chapter to a .tmp file and renames it when the download completes.
 * mRunning merges concurrent requests for the same path, so each waiting Observer gets one result.
 * A pack request first fetches the pack's end index and then queues a PackJob.
 * startNextPackChapter takes chapters from the current job one at a time, with mPackBusy as the
 * gate and mPaused/mStopped as brakes. Progress goes to the job's listener and to a listener
 * registered for the book.
 */
package app.ebook;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import app.download2.ChapDownloadManager;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import task.Observer;

/**
 * 串版书(type 24)的章节下载: 单章下载(阅读时预取、购买后下载)和整包下载(从某章起到包尾).
 * 单章文件存到 PATH.getSerializedEpubChapPathName, 文件已存在视为已下载.
 * 整包下载按章节顺序逐章进行, 进度按书发给 setProgressListener 登记的监听和发起时传入的监听.
 * 回调都在主线程.
 */
public class ChapterDownloadManager {

    public static final String TAG = "ChapterDownloadManager";

    /**
     * Created lazily by getInstance, which is synchronized so that two threads can't build two
     * managers.
     */
    public static ChapterDownloadManager instance;

    /**
     * Bound to the main looper, so every Observer result and the pack-queue start posted in
     * startDownload run on the UI thread.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    /** 正在下载的单章: 文件路径 -> 等待结果的回调 */
    public final HashMap<String, ArrayList<Observer>> mRunning = new HashMap<String, ArrayList<Observer>>();
    /** 整包下载里还没开始的章节 */
    public final LinkedList<PackJob> mPackQueue = new LinkedList<PackJob>();
    public final HashMap<String, ChapterDownloadEvent.DownloadProgressListener> mProgressListeners = new HashMap<String, ChapterDownloadEvent.DownloadProgressListener>();
    /**
     * The job whose chapters are being taken. It is null between jobs and after a stop or a failed
     * chapter.
     */
    public PackJob mCurrentJob;
    public boolean mPaused;
    public boolean mStopped;
    /** 整包下载同一时间只下一章 */
    public boolean mPackBusy;

    /** 一次整包下载 */
    public static class PackJob {
        public int bookId;
        public int next;
        public int end;
        public int total;
        public int downloaded;
        public ChapterDownloadEvent.DownloadProgressListener listener;
    }

    public static synchronized ChapterDownloadManager getInstance() {
        if (instance == null) {
            instance = new ChapterDownloadManager();
        }
        return instance;
    }

    /**
     * Keyed by the book id as a string, which matches the String.valueOf(bookId) lookup in
     * notifyProgress. A null listener unregisters the book.
     */
    public void setProgressListener(String bookId, ChapterDownloadEvent.DownloadProgressListener listener) {
        if (listener == null) {
            mProgressListeners.remove(bookId);
        } else {
            mProgressListeners.put(bookId, listener);
        }
    }

    public void setPaused(boolean paused) {
        mPaused = paused;
        // Unpausing also lifts a stop and restarts the pack loop. The loop then takes the queue
        // head, including a job that was put back after a failed chapter.
        if (!paused) {
            mStopped = false;
            startNextPackChapter();
        }
    }

    /** 停止整包下载: 清掉还没开始的章节; 正在下的单章照常结束 */
    public void setStopped(boolean stopped) {
        mStopped = stopped;
        if (stopped) {
            mPackQueue.clear();
            if (mCurrentJob != null) {
                // The end report names chapter next - 1, the last one taken from the job; for
                // example, next 8 reports chapter 7.
                notifyProgress(mCurrentJob, mCurrentJob.next - 1, true);
                mCurrentJob = null;
            }
        }
    }

    /** 付费页返回后继续因未付费而中断的整包下载 */
    public void refresh() {
        setPaused(false);
    }

    public String getChapterUrl(int bookId, int chapIndex) {
        // Converts the 1-based chapter index to the 0-based index that buildChapUrl takes, so
        // chapter 1 becomes 0.
        return ChapDownloadManager.getInstance().buildChapUrl(bookId, chapIndex - 1);
    }

    /**
     * 下载一章. chapIndex 从 1 开始. 已有文件时立即回调成功.
     * front 为 true 时(正在读/刚购买)排在整包下载之前, 即使暂停也下载.
     */
    public void downloadChapter(final int bookId, final int chapIndex, Observer observer, boolean front) {
        final String path = PATH.getSerializedEpubChapPathName(bookId, chapIndex);
        // An existing final file counts as downloaded. Nothing is fetched, and the observer still
        // hears success through the handler.
        if (FILE.isExist(path)) {
            dispatch(observer, true, path);
            return;
        }
        // Front requests skip this check. All other requests fail at once while the manager is
        // paused or stopped.
        if (!front && (mPaused || mStopped)) {
            dispatch(observer, false, path);
            return;
        }
        // If the path is already downloading, the observer joins its waiters instead of starting a
        // second request. Only the first caller creates the list and goes on to download, so one
        // request runs per path.
        synchronized (mRunning) {
            ArrayList<Observer> waiting = mRunning.get(path);
            if (waiting != null) {
                if (observer != null) {
                    waiting.add(observer);
                }
                return;
            }
            waiting = new ArrayList<Observer>();
            if (observer != null) {
                waiting.add(observer);
            }
            mRunning.put(path, waiting);
        }
        // Downloading to .tmp and renaming afterwards keeps a partial file from passing the
        // FILE.isExist check above. Any leftover tmp is deleted first.
        final String tmp = path + ".tmp";
        FILE.delete(tmp);
        HttpRequest request = new HttpRequest();
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest req, int event, Object data) {
                // Event 0 is a failure: the tmp file is removed and every waiter hears false.
                if (event == 0) {
                    LOG.E(TAG, "download chapter failed " + bookId + ":" + chapIndex + " " + data);
                    FILE.delete(tmp);
                    finishChapter(path, false);
                } else if (event == 7) {
                    // Event 7 ends the download. It counts as success if the rename works or the
                    // final file exists anyway.
                    finishChapter(path, FILE.rename(tmp, path) || FILE.isExist(path));
                }
            }
        });
        request.downloadToFile(getChapterUrl(bookId, chapIndex), tmp);
    }

    private void finishChapter(final String path, final boolean success) {
        ArrayList<Observer> waiting;
        synchronized (mRunning) {
            // The waiters are taken out under the lock and notified outside it. After this, a new
            // request for the same path starts a fresh download.
            waiting = mRunning.remove(path);
        }
        if (waiting != null) {
            for (Observer o : waiting) {
                dispatch(o, success, path);
            }
        }
    }

    private void dispatch(final Observer observer, final boolean success, final Object data) {
        if (observer == null) {
            return;
        }
        // Results are always posted, even when the caller is already on the main thread, so no
        // observer runs inside downloadChapter itself.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                observer.onEvent(null, success, data);
            }
        });
    }

    /**
     * 整包下载: 先向 url 取包信息(body.endIndex 为包内最后一章), 再从 feeInfo.startIndex 逐章下载.
     * packListener 收到包请求的结果.
     */
    public void startDownload(int type, String url, final ChapPackFeeInfo feeInfo, final Observer packListener,
                              final ChapterDownloadEvent.DownloadProgressListener listener) {
        // Without fee info there is no start chapter, so the pack listener fails at once.
        if (feeInfo == null) {
            dispatch(packListener, false, null);
            return;
        }
        HttpRequest request = new HttpRequest();
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest req, int event, Object data) {
                if (event == 0) {
                    dispatch(packListener, false, data);
                } else if (event == 5) {
                    // An end below the start fails the pack request; for example, start 5 with end
                    // 4 fails. This includes the -1 that parseEndIndex returns for any bad reply.
                    int end = parseEndIndex(String.valueOf(data));
                    if (end < feeInfo.startIndex) {
                        dispatch(packListener, false, data);
                        return;
                    }
                    dispatch(packListener, true, data);
                    final PackJob job = new PackJob();
                    job.bookId = feeInfo.bookId;
                    job.next = feeInfo.startIndex;
                    job.end = end;
                    // Counts chapters inclusively: start 5 and end 12 give a total of 8.
                    job.total = end - feeInfo.startIndex + 1;
                    job.listener = listener;
                    // The queueing step runs on the main thread, the same thread as the chapter
                    // callbacks that drive the loop. It also clears an earlier stop.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mStopped = false;
                            mPackQueue.add(job);
                            startNextPackChapter();
                        }
                    });
                }
            }
        });
        request.fetchString(url, 0, type);
    }

    /**
     * Same as startDownload with the same arguments.
     */
    public void downloadChapPack(int type, String url, ChapPackFeeInfo feeInfo, Observer packListener,
                                 ChapterDownloadEvent.DownloadProgressListener listener) {
        startDownload(type, url, feeInfo, packListener, listener);
    }

    /** 网页下单后的下载: Data.bookCatalog.bookId, Data.DownloadInfo 的 DownloadUrl 与 StartIndex */
    public void startDownload(JSONObject json) {
        JSONObject data = json == null ? null : json.optJSONObject("Data");
        if (data == null) {
            return;
        }
        JSONObject catalog = data.optJSONObject("bookCatalog");
        JSONObject info = data.optJSONObject("DownloadInfo");
        if (catalog == null || info == null) {
            return;
        }
        ChapPackFeeInfo feeInfo = new ChapPackFeeInfo();
        feeInfo.bookId = catalog.optInt("bookId");
        feeInfo.bookName = catalog.optString("bookName");
        // StartIndex defaults to 1 and is clamped to at least 1, so 0 or -3 becomes 1.
        feeInfo.startIndex = Math.max(1, info.optInt("StartIndex", 1));
        // Without a DownloadUrl, the URL is built from URL_EBK3_KEY_DOWNLOAD followed by the book
        // id.
        String url = info.optString("DownloadUrl", URL.URL_EBK3_KEY_DOWNLOAD + feeInfo.bookId);
        // No listeners are passed, so progress reaches only a listener registered for the book
        // through setProgressListener.
        startDownload(1, URL.appendURLParam(url), feeInfo, null, null);
    }

    /**
     * Returns the body's endIndex from a code-0 reply. It returns -1 for text that isn't JSON, a
     * missing or non-zero code, or a missing body or endIndex.
     */
    public static int parseEndIndex(String data) {
        try {
            JSONObject json = new JSONObject(data);
            if (json.optInt("code", -1) != 0) {
                return -1;
            }
            JSONObject body = json.optJSONObject("body");
            return body == null ? -1 : body.optInt("endIndex", -1);
        } catch (Exception e) {
            return -1;
        }
    }

    private void startNextPackChapter() {
        // While a pack chapter is in flight the loop does nothing, so at most one pack chapter
        // downloads at a time.
        if (mPaused || mStopped || mPackBusy) {
            return;
        }
        // Takes the next queued job when there is no current job or the current one has passed its
        // end.
        if (mCurrentJob == null || mCurrentJob.next > mCurrentJob.end) {
            mCurrentJob = mPackQueue.poll();
            if (mCurrentJob == null) {
                return;
            }
        }
        final PackJob job = mCurrentJob;
        // Claims the chapter before downloading it. For example, next 5 becomes 6 and chapter 5 is
        // fetched.
        final int chap = job.next++;
        mPackBusy = true;
        // Pack chapters are sent as front requests so they skip downloadChapter's pause check; the
        // pause is enforced at the top of this method instead.
        downloadChapter(job.bookId, chap, new Observer() {
            @Override
            public void onEvent(task.Observable2 observable, boolean success, Object data) {
                // The busy flag is released first so that every path below can start the next
                // chapter.
                mPackBusy = false;
                // After a stop or a failure, a result for a job that is no longer current only
                // restarts the loop, which stays idle while stopped.
                if (job != mCurrentJob) {
                    startNextPackChapter();
                    return;
                }
                if (!success) {
                    // 未付费或网络失败: 这一批结束, 等 refresh/用户重试
                    job.next = chap;
                    notifyProgress(job, chap, true);
                    mCurrentJob = null;
                    mPackQueue.addFirst(job);
                    return;
                }
                job.downloaded++;
                // The job ends once next passes end; for example, with end 12, finishing chapter
                // 12 leaves next at 13.
                boolean end = job.next > job.end;
                notifyProgress(job, chap, end);
                if (end) {
                    mCurrentJob = null;
                }
                startNextPackChapter();
            }
        }, true);
    }

    private void notifyProgress(PackJob job, int chap, boolean isEnd) {
        ChapterDownloadEvent.DownloadProgressInfo info = new ChapterDownloadEvent.DownloadProgressInfo();
        info.bookId = job.bookId;
        info.chapterId = chap;
        info.current = chap;
        info.total = job.total;
        info.downloaded = job.downloaded;
        // Progress is a whole percent, so 3 of 8 gives 37. A total of 0 or less reports 0.
        info.progress = job.total <= 0 ? 0 : job.downloaded * 100 / job.total;
        if (job.listener != null) {
            job.listener.onEventProgress(info, isEnd);
        }
        ChapterDownloadEvent.DownloadProgressListener l = mProgressListeners.get(String.valueOf(job.bookId));
        // A book listener that is the same object as the job's listener is skipped so it isn't
        // called twice.
        if (l != null && l != job.listener) {
            l.onEventProgress(info, isEnd);
        }
    }
}
