/*
 * Downloads a bookshelf book by requesting its command JSON from a URL built from the book id and
 * handing that command to BookJsHandler, instead of streaming a file to disk. The task starts out
 * paused, and start() builds its own HttpRequest and listener, replacing the base class's ranged
 * file download; reStart() sends the same GET again on that channel. Failures go through
 * onError(), which pauses the task. Both pause() and finish() post startNextWaiting() to the
 * application handler so the BookDownloadManager queue moves on, and finish() also removes this
 * task and clears the book's download status in the database.
 */
package app.download;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.jsbridge.BookJsHandler;
import app.download2.BookDownloadManager;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import book.BookInfo;

import org.json.JSONObject;

/**
 * Description :书架的下载任务类
 */
public class AlreBexTask extends DownloadTask {
    /**
     * Built once in the constructor from the book id, and both start() and reStart() send a GET to
     * exactly this URL.
     */
    public String downloadUrl;
    public BookInfo book;
    public static final String CLOUD_BOOK_PATH_TMP = "alreBexPathTmp";

    /**
     * The book's uuid serves as the DownloadInfo2 file path name, so it is the key passed to
     * BookDownloadManager.removeTask and to the messages in onError. Because the info is built
     * non-resumable and without a temp file, its constructor deletes any file at that uuid path
     * and sets every size to zero.
     */
    public AlreBexTask(BookInfo book) {
        this.book = book;
        mIsDownloadSyncBook = true;
        downloadUrl = URL.appendURLParam(URL.URL_BOOKSHELF_DOWNLOAD_BOOK + book.bookId);
        mDownloadInfo = new DownloadInfo2(book.getUuid(), downloadUrl, 0, false, false);
        // Replaces the STATUS_STOP that DownloadInfo2 sets, so a new task reports itself as paused
        // until start() runs.
        mDownloadInfo.status = DownloadTask.STATUS_PAUSE;
    }

    @Override
    public void finish() {
        BookDownloadManager.getInstance().removeTask(mDownloadInfo.filePathName);
        // The database row is looked up by the book's createTime, and mDownStatus is reset to 0
        // only when a row is found.
        BookItem book = DBAdapter.getInstance().queryBook(this.book.createTime);
        if (book != null) {
            book.mDownStatus = 0;
            DBAdapter.getInstance().updateBook(book);
        }
        // Posting defers startNextWaiting to the handler's queue, so it runs after this task has
        // already been removed from the manager.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                BookDownloadManager.getInstance().startNextWaiting();
            }
        });
    }


    @Override
    public void pause() {
        // The base pause sets STATUS_PAUSE, cancels httpChannel and notifies listeners before the
        // next waiting task is queued to start.
        super.pause();
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                BookDownloadManager.getInstance().startNextWaiting();
            }
        });
    }

    @Override
    public void reStart() {
        // httpChannel and its listener are only created in start(), so this relies on start()
        // having run at least once on this task.
        httpChannel.doGet(downloadUrl);
    }


    @Override
    public void setDownloadStatus(int status) {
        if (mDownloadInfo != null) {
            mDownloadInfo.status = status;
        }
    }

    @Override
    public void start() {
        mDownloadInfo.status = DownloadTask.STATUS_RUN;
        // A fresh request with no Range header and no downloadToFile call; the response body comes
        // back as a string in event 5.
        httpChannel = new HttpRequest();
        HttpEventListener l = new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int event,
                                    Object data) {
                switch (event) {
                    case 0: // 请求出错
                        APP.showToast(APP
                                .getString(R.string.online_net_error_tip));
                        onError();
                        break;
                    case 5: // 数据返回
                        if (data != null) {
                            try {
                                // The response is expected to hold command.Data, with bookCatalog
                                // optional inside it; a missing command or Data object throws a
                                // JSONException into the catch block below.
                                JSONObject json = new JSONObject((String) data);
                                JSONObject command = json.getJSONObject("command");
                                JSONObject commandData = command.getJSONObject("Data");
                                JSONObject catalog = commandData
                                        .optJSONObject("bookCatalog");
                                // When a catalog is present it gets the sync flag, the book's
                                // current path as curCoverPath and the uuid under
                                // CLOUD_BOOK_PATH_TMP; the command object itself gets the flag and
                                // uuid in every case.
                                if (catalog != null) {
                                    catalog.put("isCloudSync", true);
                                    catalog.put("curCoverPath",
                                            getBook(AlreBexTask.this).bookPath);
                                    catalog.put(CLOUD_BOOK_PATH_TMP, getBook(AlreBexTask.this).getUuid());
                                }
                                command.put("isCloudSync", true);
                                command.put(CLOUD_BOOK_PATH_TMP, getBook(AlreBexTask.this).getUuid());
                                new BookJsHandler().handleCommand(command, false, false, true);


                            } catch (Exception e) {
                                // Any failure while parsing or handling the command ends here: a
                                // dialog offers to remove the book, and only the OK button deletes
                                // it by uuid and sends message 124. onError() runs right away and
                                // does not wait for the dialog.
                                LOG.e(e);
                                APP.showDialog(APP.getString(R.string.remove_book),
                                        APP.getString(R.string.bookshelf_sync_unfound_book), R.array.alert_btn_d,
                                        new IDefaultFooterListener() {

                                            @Override
                                            public void onEvent(int buttonType, Object bookObj) {

                                                if (buttonType == IDefaultFooterListener.EVENT_OK) {
                                                    DBAdapter.getInstance().deleteBook(getBook(AlreBexTask.this).getUuid());
                                                    APP.sendEmptyMessage(124);
                                                }

                                            }
                                        }, null);
                                onError();
                            }
                        }
                        break;
                }
            }
        };
        httpChannel.setListener(l);
        httpChannel.doGet(downloadUrl);
    }


    @Override
    public void onError() {
        // pause() cancels the request and queues the next waiting task; then two messages are
        // sent, each carrying the uuid key.
        pause();
        APP.sendMessage(124, mDownloadInfo.filePathName);
        APP.sendMessage(120, mDownloadInfo.filePathName);
    }

    /**
     * Static accessor used by the anonymous listener classes to reach the enclosing task's book.
     */
    public static BookInfo getBook(AlreBexTask alreBexTask) {
        return alreBexTask.book;
    }
}
