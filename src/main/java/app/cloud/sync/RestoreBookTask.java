/*
 * Restores the cloud notes of one book. execute loads a snapshot of the book's row and builds a
 * version payload from its bookmark, highlight and note items. It then compresses the JSON and
 * posts it synchronously. The listener turns an error event into result 0 and a done event into
 * the outcome of merge. merge parses the reply and hands each returned book to a new
 * BookNoteMerger, and onDone reports 1 or 0 to the callback.
 */
package app.cloud.sync;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.account.Account;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.util2.ArchiveExtractor;
import sync.model.BookSnapshot;
import sync.model.VersionSyncPayload;

/**
 * 恢复一本书的云端笔记：上传本地各条目的版本，服务端返回需要合并的书签、划线与想法，再合并进本地库
 */
public class RestoreBookTask extends CloudTask {

    public LayoutCore layoutCore;
    public long bookRowId;
    /**
     * Filled by the merge; holds what was added from the cloud.
     */
    public BookNoteMerger merger;

    public RestoreBookTask(LayoutCore layoutCore, long bookRowId, String url, String userName, String token) {
        // No id list is passed, because a restore works on the single book row given here.
        super(null, url, userName, token);
        this.layoutCore = layoutCore;
        this.bookRowId = bookRowId;
    }

    @Override
    public void execute() {
        final BookSnapshot snapshot = new BookSnapshot(bookRowId);
        // A row that can't be loaded ends the task with result 0 and sends nothing.
        if (!snapshot.load()) {
            onDone(0);
            return;
        }
        VersionSyncPayload payload = new VersionSyncPayload();
        payload.userName = userName;
        payload.rights = Account.getInstance().getRights();
        payload.versionList = new VersionSyncPayload.BookVersionInfo();
        payload.versionList.bookId = snapshot.bookKey;
        payload.versionList.bookmarksVerList = snapshot.getBookmarkItems();
        payload.versionList.notesVerList = snapshot.getHighlightItems();
        payload.versionList.scaleNotesVerList = snapshot.getNoteItems();
        try {
            // The JSON text is encoded as UTF-8 and compressed before posting. Any exception here,
            // including one thrown from the post, reports 0.
            byte[] bytes = ArchiveExtractor.compress(payload.getJSONObject().toString().getBytes("UTF-8"));
            client.setListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(AbstractHttpRequest request, int eventCode, Object message) {
                    if (eventCode == 0) {
                        onDone(0);
                    } else if (eventCode == 5) {
                        // Event 5 carries the reply text; the result is 1 only when merge accepts
                        // it.
                        onDone(merge(snapshot, message) ? 1 : 0);
                    }
                }
            });
            client.postBytesSync(url, bytes);
        } catch (Exception e) {
            onDone(0);
        }
    }

    /**
     * Merges every book of the reply {"code":0,"body":{"books":[...]}} into the local database.
     * Returns false for a bad reply; a task no longer running merges nothing.
     */
    public boolean merge(BookSnapshot snapshot, Object message) {
        if (!SyncTask.isCodeZero(message) || !isRunning()) {
            return false;
        }
        try {
            JSONObject body = new JSONObject((String) message).optJSONObject("body");
            JSONArray books = body == null ? null : body.optJSONArray("books");
            LinkedHashMap<String, BookSnapshot> map = new LinkedHashMap<String, BookSnapshot>();
            // The merger gets a map that holds only this book, under its book key.
            map.put(snapshot.bookKey, snapshot);
            // The extension check ignores case, so a path ending in .EBK3 also counts. A null path
            // counts as not ebk3.
            boolean isEbk3 = snapshot.filePath != null && snapshot.filePath.toLowerCase().endsWith(".ebk3");
            for (int i = 0; books != null && i < books.length(); i++) {
                // A new merger is made for each reply book, so the field ends up holding the last
                // book's merger. With an empty or missing books array the field is left as it was
                // and merge still returns true.
                merger = new BookNoteMerger();
                merger.merge(map, books.getJSONObject(i), isEbk3, layoutCore);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With a null callback the result is dropped.
     */
    public void onDone(int result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
