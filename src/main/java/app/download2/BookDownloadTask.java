/*
 * Downloads one chapter file and, once it is on disk, attaches it to a book, first fetching the
 * whole book file when the book is not yet present. startDownload sets the chapter path, book path
 * and flags. The base DownloadTask then calls onComplete or onError, and both hand their work to
 * the application's main handler. On completion the task frees its slot in ChapDownloadManager and
 * starts the next waiting chapter. It then either appends the chapter to the existing book or
 * calls requestDownload, whose completion event also ends in appendAndOpen.
 */
package app.download2;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;

import app.event.EventTracker;
import app.bookshelf.ChapterUrlBuilder;
import app.book.BaseBook;
import app.download.DownloadTask;
import app.event.EventType;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.drm.DrmChecker;

public class BookDownloadTask extends DownloadTask {
    public static final int MODE_DEFAULT = 0;
    public static final int MAX_PENDING = 5;
    public int bookId;
    public int chapterIndex;
    /**
     * Set by startDownload and cleared by clearReady; while false, onComplete only updates the
     * ChapDownloadManager queue and stops before any append or book download.
     */
    public boolean ready;
    public String bookPath;
    /**
     * Picks the branch at the end of appendAndOpen: true sends a chapter message to
     * ChapDownloadManager, false calls openBook.
     */
    public boolean openAfterDownload;

    public HttpRequest httpTask;
    public HttpRequest secondaryTask;

    public BookDownloadTask() {
        enableSwitchCdn(true);
        setFileType("cap");
    }

    /**
     * Runs on the main handler once the chapter file exists. If APP.canBookAppend refuses the
     * book, only the progress dialog is hidden and nothing is appended or opened.
     */
    private void appendAndOpen() {
        if (!APP.canBookAppend(bookPath)) {
            APP.hideProgressDialog();
            return;
        }
        String extFileName = FILE.getExt(bookPath);
        // Books with an epub extension take the chapter through appendEpubFile, which reports no
        // error; any other extension, including a null one, goes through appendChapFile, which
        // fills a ZLError.
        if (extFileName != null && "epub".equalsIgnoreCase(extFileName)) {
            core.appendEpubFile(bookPath, mDownloadInfo.filePathName);
        } else {
            ZLError error = new ZLError();
            boolean res = core.appendChapFile(bookPath, mDownloadInfo.filePathName, bookId, error);
            // A failed append is reported as an OPEN_BOOK event only for DRM books and only when
            // the error code is not 205; either way the book is still made current and opened
            // below.
            if (DrmChecker.isDrmBook(bookPath) && !res && error.code != 205) {
                ArrayMap<String, String> param = new ArrayMap<>();
                param.put("book_id", bookId+"");
                param.put("bookPath", bookPath);
                String chapPath = mDownloadInfo.filePathName;
                // If a sibling file with ".error" appended exists, that path is reported instead,
                // e.g. /c/12.cap is sent as /c/12.cap.error.
                String targetChapPath = FILE.isExist(chapPath + ".error") ? (chapPath + ".error") : chapPath;
                param.put("chapPath", targetChapPath);
                param.put("scene_reason_code", error.code + "");
                param.put("error_msg", "on ChapDownload.appendAndOpen::"+ error.toString());
                param.put("scene_reason", "5");
                EventTracker.track(EventType.OPEN_BOOK, param);
            }
        }
        APP.setCurrBook(bookPath, 2);
        if (openAfterDownload) {
            ChapDownloadManager.sendChapterMessage(bookPath, chapterIndex, false);
        } else {
            openBook();
        }
    }

    /**
     * Fetches the whole book file to bookPath, overwriting any existing file, and tags the request
     * with the chapter index. Event 0 routes to onError; event 7 posts appendAndOpen to the main
     * handler so the chapter is appended once the book exists; other event types are ignored.
     */
    private void requestDownload() {
        String url = URL.appendURLParam(URL.URL_HEADER_DOWNLOAD + bookId);
        httpTask = new HttpRequest();
        httpTask.setTag(String.valueOf(chapterIndex));
        httpTask.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int eventType, Object obj) {
                switch (eventType) {
                    case 0:
                        onError();
                        break;
                    case 7:
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                appendAndOpen();
                            }
                        });
                        break;
                }
            }
        });
        httpTask.downloadFileOverwrite(url, bookPath);
    }

    /**
     * Builds the book object from bookPath and then posts message 10111 to the app.
     */
    private void openBook() {
        BaseBook.createBook(bookPath);
        APP.sendEmptyMessage(10111);
    }

    @Override
    public void cancel() {
        super.cancel();
        if (httpTask != null) {
            httpTask.cancel();
            httpTask.deleteDownloadFile();
            httpTask = null;
        }
        if (secondaryTask != null) {
            secondaryTask.cancel();
            secondaryTask.deleteDownloadFile();
            secondaryTask = null;
        }
    }

    public void disableOpenAfterDownload() {
        openAfterDownload = false;
    }

    public void clearReady() {
        ready = false;
    }

    /**
     * Static wrappers called from the anonymous Runnable in onComplete; each just forwards to the
     * task passed in.
     */
    public static boolean isReady(BookDownloadTask task) {
        return task.ready;
    }

    public static String getBookPath(BookDownloadTask task) {
        return task.bookPath;
    }

    public static void appendAndOpenFor(BookDownloadTask task) {
        task.appendAndOpen();
    }

    public static void downloadChapterFor(BookDownloadTask task) {
        task.requestDownload();
    }

    @Override
    public void save() {
        if (bookPath == null || bookPath.length() == 0) {
            return;
        }
        BookItem book = DBAdapter.getInstance().queryBook(bookPath);
        if (book != null) {
            return;
        }
        BookItem bookItem = new BookItem();
        bookItem.mFile = bookPath;
        bookItem.mName = FILE.getNameNoPostfix(bookItem.mFile);
        bookItem.mCoverPath = PATH.getCoverPathName(bookItem.mFile);
        bookItem.mBookID = bookId;
        bookItem.mType = 10;
        DBAdapter.getInstance().insertBook(bookItem);
    }

    @Override
    public void setURL(String url) {
        super.setURL(ChapterUrlBuilder.getInstance().buildUrl(url, bookId));
    }

    /**
     * Resets the task for a new chapter: the URL gets the common URL parameters, path is the
     * chapter file, and any old file at path is deleted so the download starts fresh. ready and
     * openAfterDownload are both set true here, so clearReady or disableOpenAfterDownload only
     * take effect when called after this.
     */
    public void startDownload(int aBookId, int chapterIndex, String aBookURL, String aBookPath, String path) {
        super.init(URL.appendURLParam(aBookURL), path, 0, true);
        this.bookId = aBookId;
        this.chapterIndex = chapterIndex;
        this.bookPath = aBookPath;
        ready = true;
        openAfterDownload = true;
        FILE.delete(path);
    }

    @Override
    public void onComplete() {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The task is removed from ChapDownloadManager only if the chapter file really
                // exists, but the next waiting chapter is started in both cases.
                if (FILE.isExist(mDownloadInfo.filePathName)) {
                    ChapDownloadManager.getInstance().removeTask(mDownloadInfo.filePathName);
                }
                ChapDownloadManager.getInstance().startNextWaitingChapter();
                if (!isReady(BookDownloadTask.this)) {
                    return;
                }
                // With no book path the finished chapter is only announced with message 111, and
                // only if its file exists.
                if (getBookPath(BookDownloadTask.this) == null || getBookPath(BookDownloadTask.this).length() <= 0) {
                    if (FILE.isExist(mDownloadInfo.filePathName)) {
                        APP.sendMessage(111, mDownloadInfo.filePathName);
                    }
                    return;
                }
                // A book already on disk gets the chapter appended now; a missing book is
                // downloaded first, and requestDownload appends afterwards.
                if (FILE.isExist(getBookPath(BookDownloadTask.this))) {
                    appendAndOpenFor(BookDownloadTask.this);
                } else {
                    downloadChapterFor(BookDownloadTask.this);
                }
            }
        });
    }

    @Override
    public void onError() {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ChapDownloadManager.getInstance().cancelTask(mDownloadInfo.filePathName);
                APP.sendMessage(112, mDownloadInfo.filePathName);
            }
        });
    }

    @Override
    public boolean verifyFile(String filePath) {
        return core.checkEbk3ChapCRC(filePath);
    }
}
