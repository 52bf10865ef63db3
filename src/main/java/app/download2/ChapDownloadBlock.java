/*
 * Downloads one chapter file and, when it completes, appends it to the book file through
 * core.appendChapFile, posted to the application handler. If the book file is not there yet, the
 * book header is first downloaded to bookPath, and the append runs when that request reports event
 * 7. A callback must be set with setCallback before start, because start, onError and both append
 * paths call it without a null check. When an append fails for a DRM book with any code other than
 * 205, an OPEN_BOOK event is tracked that names the chapter file, preferring a sibling ending in
 * .error when one exists.
 */
package app.download2;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;

import app.download.DownloadTask;
import app.drm.DrmChecker;
import app.event.EventType;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.event.EventTracker;

public class ChapDownloadBlock extends DownloadTask {
    public app.download2.DownloadListener callback;
    public int bookId;
    public String bookPath;
    public int chapId;
    public HttpRequest httpRequest;

    /**
     * The 0 and true are passed unchanged to DownloadTask.init. Any file already at savePath is
     * deleted here, before the task can be started.
     */
    public ChapDownloadBlock(String url, String bookPath, String savePath, int bid, int cid) {
        super.init(url, savePath, 0, true);
        this.bookId = bid;
        this.chapId = cid;
        this.bookPath = bookPath;
        FILE.delete(savePath);
    }

    @Override
    public void start() {
        // onStart is reported before the base download begins, so the listener hears of the start
        // even if the download then fails.
        this.callback.onStart();
        super.start();
    }

    public void setCallback(app.download2.DownloadListener callback) {
        this.callback = callback;
    }

    @Override
    public void onError() {
        this.callback.onError();
    }

    @Override
    public void onComplete() {
        // A chapter can only be appended to an existing book file. Otherwise the header is fetched
        // first, and the append moves into downloadHeader's listener.
        if (FILE.isExist(this.bookPath)) {
            // The append is posted to the application handler, so it and onFinish run later on
            // that handler's thread rather than inside this call.
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    ZLError error = new ZLError();
                    boolean success = core.appendChapFile(ChapDownloadBlock.this.bookPath, ChapDownloadBlock.this.mDownloadInfo.filePathName, ChapDownloadBlock.this.bookId, error);
                    // onFinish is reported whether or not the append succeeded. The result only
                    // decides whether a failure event is tracked.
                    ChapDownloadBlock.this.callback.onFinish();
                    // Tracking happens only when all three conditions hold: the book is DRM, the
                    // append failed, and the error code is not 205.
                    if (DrmChecker.isDrmBook(ChapDownloadBlock.this.bookPath) && !success && error.code != 205) {
                        ArrayMap m = new ArrayMap();
                        m.put("book_id", "" + ChapDownloadBlock.this.bookId);
                        m.put("bookPath", ChapDownloadBlock.this.bookPath);
                        String path = ChapDownloadBlock.this.mDownloadInfo.filePathName;
                        // When a .error copy of the chapter file exists, its path is reported
                        // instead of the plain chapter path.
                        if (FILE.isExist(path + ".error")) {
                            path = path + ".error";
                        }

                        m.put("chapPath", path);
                        m.put("scene_reason_code", "" + error.code);
                        m.put("error_msg", "on ChapDownload_Block.onFinish::" + error.toString());
                        m.put("scene_reason", "5");
                        EventTracker.track(EventType.OPEN_BOOK, m);
                    }

                }
            });
        } else {
            this.downloadHeader();
        }

    }

    private void downloadHeader() {
        // The header URL is URL_HEADER_DOWNLOAD followed directly by the book id, then passed
        // through appendURLParam.
        String url = URL.appendURLParam(URL.URL_HEADER_DOWNLOAD + this.bookId);
        this.httpRequest = new HttpRequest();
        this.httpRequest.setTag(String.valueOf(this.chapId));
        this.httpRequest.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int eventId, Object data) {
                // Event 0 ends the task through onError. Event 7 performs the same append and
                // tracking as onComplete, differing only in the error_msg prefix. Events 6 and all
                // others are ignored.
                switch (eventId) {
                    case 0:
                        ChapDownloadBlock.this.onError();
                        break;
                    case 6:
                    default:
                        break;
                    case 7:
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                ZLError error = new ZLError();
                                boolean success = core.appendChapFile(ChapDownloadBlock.this.bookPath, ChapDownloadBlock.this.mDownloadInfo.filePathName, ChapDownloadBlock.this.bookId, error);
                                ChapDownloadBlock.this.callback.onFinish();
                                if (DrmChecker.isDrmBook(ChapDownloadBlock.this.bookPath) && !success && error.code != 205) {
                                    ArrayMap m = new ArrayMap();
                                    m.put("book_id", "" + ChapDownloadBlock.this.bookId);
                                    m.put("bookPath", ChapDownloadBlock.this.bookPath);
                                    String path = ChapDownloadBlock.this.mDownloadInfo.filePathName;
                                    if (FILE.isExist(path + ".error")) {
                                        path = path + ".error";
                                    }

                                    m.put("chapPath", path);
                                    m.put("scene_reason_code", "" + error.code);
                                    m.put("error_msg", "on ChapDownload_Block.headerDownload::" + error.toString());
                                    m.put("scene_reason", "5");
                                    EventTracker.track(EventType.OPEN_BOOK, m);
                                }

                            }
                        });
                }

            }
        });
        // The header overwrites whatever is at bookPath. Once it is written, the chapter can be
        // appended to that file in the event 7 branch.
        this.httpRequest.downloadFileOverwrite(url, this.bookPath);
    }

    public static String getBookPath(ChapDownloadBlock inst) {
        return inst.bookPath;
    }

    public static int getBookId(ChapDownloadBlock inst) {
        return inst.bookId;
    }

    public static app.download2.DownloadListener getCallback(ChapDownloadBlock inst) {
        return inst.callback;
    }
}
