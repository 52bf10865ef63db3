/*
 * Sends single notes to the cloud as backups or deletions. Each request builds a sync payload,
 * encodes it as UTF-8, compresses it with ArchiveExtractor and posts the compressed bytes. The
 * HTTP listener then reports success or failure through static helpers that post the callback onto
 * the main thread's Handler.
 */
package app.idea;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.util2.ArchiveExtractor;
import app.util2.StringUtil;
import reader.idea.HighlightNote;
import reader.idea.NoteIdea;
import sync.model.DeleteSyncPayload;
import sync.model.SyncPayload;

public class IdeaUploader{
    // 异步任务回调
    public Handler handler;
    public final String TAG = "IdeaUploader";
    public BookItem bookItem;

    public IdeaUploader(BookItem bookItem){
        this.bookItem = bookItem;
        // Bound to the main looper, so callbacks run on the UI thread whatever thread the HTTP
        // event arrives on.
        this.handler = new Handler(Looper.getMainLooper());
    }

    private void notifyFail(final UploadCallback callback) {
        // A null callback means nothing is posted for this result.
        if (callback == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure();
            }
        });
    }

    private void notifySuccess(final UploadCallback callback) {
        if (callback == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    // 删除段落笔记的上传
    public void deleteRemoteIdea(NoteIdea idea, UploadCallback callback) {
        // Ideas without a remark are never sent for deletion, and the callback is not called.
        if (TextUtils.isEmpty(idea.getRemark())) return;
        DeleteSyncPayload pay = new DeleteSyncPayload(idea, bookItem);
        postData(pay.getJSONObject().toString(), URL.appendURLParam(URL.URL_CLOUD_DEL), callback);
    }

    // 笔记的上传
    public void uploadBackup(NoteIdea idea, UploadCallback callback) {
        // Type 1 ideas and ideas without a remark are skipped without a callback. A percent idea
        // must be a HighlightNote and any other a BookHighLight, or the casts below throw
        // ClassCastException.
        if (idea.getIdeaType() == 1 || TextUtils.isEmpty(idea.remark)) return;
        SyncPayload.BookSyncEntry bse = new SyncPayload.BookSyncEntry(bookItem);
        if (idea.isPercent()) {
            bse.addScaleNote((HighlightNote) idea);
        } else {
            bse.addHighlight((BookHighLight) idea);
        }
        SyncPayload pay = new SyncPayload();
        pay.addBook(bse);
        // 网络数据上传
        postData(pay.getJSONObject().toString(), URL.appendURLParam(URL.URL_BACKUP), callback);
    }

    // 初步处理认为有效的数据, 完成上传
    private void postData(String data, String url, final UploadCallback callback) {
        // Returns without a callback when the url or data is empty or the book id is 0, so callers
        // may never hear back.
        if (StringUtil.isEmpty(url) || StringUtil.isEmpty(data) || bookItem.mBookID == 0) return;
        LOG.I(TAG, data);
        try {
            byte[] encode = data.getBytes("utf-8");
            // The body is compressed here, which is why the request is sent with
            // postRawNoCompress.
            byte[] compress = ArchiveExtractor.compress(encode);

            HttpRequest receiver = new HttpRequest();
            receiver.setListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(AbstractHttpRequest request, int event, Object result) {
                    switch (event) {
                        // Event 6 (the answer arrived) reports success and event 0 (network
                        // error) reports failure. Other events are ignored.
                        case 6:
                            onUploadOk(IdeaUploader.this, callback);
                            break;
                        case 0:
                            onUploadFail(IdeaUploader.this, callback);
                            break;
                    }
                }
            });
            receiver.postRawNoCompress(url, compress);
        } catch (Exception e) {
            // Encoding or request setup errors are only logged; the callback is not notified.
            LOG.e(e);
        }
    }

    // --------------------------------------成员回调接口

    public static void onUploadOk(IdeaUploader object, UploadCallback callback) {
        object.notifySuccess(callback);
    }

    public static void onUploadFail(IdeaUploader object, UploadCallback callback) {
        object.notifyFail(callback);
    }

    public interface UploadCallback {
        void onSuccess();

        void onFailure();
    }
}
