/*
 * A download task for an EPUB book that keeps the book's database record and the app's message
 * loop in step with the download. Starting checks login and posts the current info. The file size
 * and completion state are written to the book record. Completion and errors post numbered app
 * messages, with an extra one when serialized is true. Pausing, and completion outside the
 * sync-book path, ask the read-order tracker to start its next waiting task on the UI thread.
 */
package download.serialized;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.read.Book.BookItem;

import app.download.DownloadTask;

import app.download2.BookDownloadManager;

import app.ebook.ReadOrderManager;

import account.login.BaseLoginRequest;

public final class SerializedEpubDownloadTask extends DownloadTask {

    public boolean serialized = false;

    public SerializedEpubDownloadTask(boolean serialized) {
        this.serialized = serialized;
        this.setRecvBufSize(4096);
    }

    /**
     * Posts message 121 with the download info only when the file path matches a stored book; if
     * there is no book, nothing is sent.
     */
    private void sendDownloadedBookMessage() {
        BookItem book = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
        if (book == null) {
            return;
        }

        Message msg = new Message();
        msg.what = 121;
        Bundle bundle = new Bundle();
        bundle.putSerializable("downloadInfo", mDownloadInfo);
        bundle.putInt("fromSerializedEpub", 1);
        msg.setData(bundle);

        APP.sendMessage(msg);
    }

    @Override
    public void onError() {
        // pause also queues the tracker's next waiting task, so an error moves the queue on as
        // well as posting the messages.
        this.pause();
        APP.sendMessage(124, mDownloadInfo.filePathName);

        if (serialized) {
            APP.sendMessage(120, mDownloadInfo.filePathName);
        }
        super.onError();
    }

    @Override
    public void onFileSizeReceived() {
        BookItem book = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
        if (book == null) {
            return;
        }

        // The total size is saved as soon as it is known, before the download ends.
        book.mDownTotalSize = mDownloadInfo.fileSize;
        DBAdapter.getInstance().updateBook(book);
    }

    @Override
    public void onComplete() {
        // The status is set and the tracker entry removed before the book lookup, so both happen
        // even with no book record. In that case only message 120 is sent and listeners are not
        // called.
        mDownloadInfo.status = 4;

        ReadOrderManager.getInstance().getTracker().removeSerializedTask(mDownloadInfo.filePathName);
        BookItem book = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
        if (book == null) {
            APP.sendMessage(120, mDownloadInfo.filePathName);
            return;
        }
        book.mDownStatus = 0;
        DBAdapter.getInstance().updateBook(book);

        // 下载完成回调
        if (listeners != null) {
            for (DownloadListener listener : listeners) {
                listener.onComplete();
            }
        }
        APP.sendMessage(122, mDownloadInfo.filePathName);

        if (serialized) {
            APP.sendMessage(123, mDownloadInfo.filePathName);
        }

        // For a sync-book download with a matching task in BookDownloadManager, that task is
        // finished instead of starting the tracker's next waiting task.
        if (mIsDownloadSyncBook && BookDownloadManager.getInstance().getTask(mCloudTmpPath) != null) {
            BookDownloadManager.getInstance().getTask(mCloudTmpPath).finish();
        } else {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReadOrderManager.getInstance().getTracker().startNextWaiting();
                }
            });
        }
    }

    /**
     * Cancelling is the same as pausing here, including the tracker step.
     */
    @Override
    public void cancel() {
        pause();
    }

    @Override
    public void notifyInfoChanged() {
        super.notifyInfoChanged();
        // Every info change also reposts message 121 when the book exists.
        sendDownloadedBookMessage();
    }

    @Override
    public void pause() {
        super.pause();
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReadOrderManager.getInstance().getTracker().startNextWaiting();
            }
        });
    }

    @Override
    public void start() {
        // The base start runs before the login check and the info post.
        super.start();
        BaseLoginRequest.checkLoginStatus();
        notifyInfoChanged();
    }

}
