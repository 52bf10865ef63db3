/*
 * Backs up a list of books. upload turns each id into an entry holding the book's info, bookmarks,
 * highlights, percent notes and pending delete ids, and collects the matching book keys alongside.
 * The payload JSON is UTF-8 encoded, compressed and posted synchronously. The listener reports 0
 * on an error event. On a done event it checks the reply with isCodeZero and clears the pending
 * deletes only on success. RestoreBookTask also uses isCodeZero to judge its own reply.
 */
package app.cloud.sync;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;

import org.json.JSONObject;

import java.util.ArrayList;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.idea2.PercentIdeaDao;
import app.util2.ArchiveExtractor;
import sync.model.SyncPayload;

/**
 * 书籍备份上传：每本书的基本信息、书签、划线、百分比想法及待同步的删除列表，压缩后 post 到备份地址
 */
public class SyncTask extends CloudTask {

    public String deviceName;

    public SyncTask(ArrayList<Long> ids, String url, String userName, String token, String deviceName) {
        super(ids, url, userName, token);
        this.deviceName = deviceName;
    }

    @Override
    public void execute() {
        upload();
    }

    /**
     * Books missing from the database are skipped; with none left, result 0 is reported without a
     * request. On a reply with code 0 each book's pending delete list is cleared.
     */
    public void upload() {
        // keys stays in step with entries, one key per book actually sent, so only those books
        // have their pending lists cleared.
        final ArrayList<String> keys = new ArrayList<String>();
        ArrayList<SyncPayload.BookSyncEntry> entries = new ArrayList<SyncPayload.BookSyncEntry>();
        // A null id list counts as empty and ends with result 0.
        int count = ids == null ? 0 : ids.size();
        for (int i = 0; i < count; i++) {
            long id = ids.get(i);
            BookItem book = DBAdapter.getInstance().queryBook(id);
            if (book == null) {
                continue;
            }
            String key = BookKeyHelper.getBookKey(book);
            SyncPayload.BookSyncEntry entry = new SyncPayload.BookSyncEntry(book);
            entry.setBookmarks(DBAdapter.getInstance().queryBookMarksA(id));
            entry.setHighlights(DBAdapter.getInstance().queryHighLightsList(id));
            entry.setScaleNotes(PercentIdeaDao.getInstance().findByBookId(id));
            // The key's pending delete list goes out with the entry and is cleared only after the
            // server answers code 0.
            entry.setDeletedIds(CloudSyncManager.getInstance().getPendingList(key));
            entries.add(entry);
            keys.add(key);
        }
        if (entries.isEmpty()) {
            onDone(0);
            return;
        }
        SyncPayload payload = new SyncPayload();
        payload.setBooks(entries);
        try {
            // Any exception during encoding, compression or the post reports 0.
            byte[] bytes = ArchiveExtractor.compress(payload.getJSONObject().toString().getBytes("UTF-8"));
            client.setListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(AbstractHttpRequest request, int eventCode, Object message) {
                    if (eventCode == 0) {
                        onDone(0);
                    } else if (eventCode == 5) {
                        // Event 5 carries the reply text. Any code other than 0 leaves every
                        // pending list in place and reports 0.
                        boolean ok = isCodeZero(message);
                        if (ok) {
                            for (int i = 0; i < keys.size(); i++) {
                                CloudSyncManager.getInstance().removePending(keys.get(i));
                            }
                        }
                        onDone(ok ? 1 : 0);
                    }
                }
            });
            client.postBytesSync(url, bytes);
        } catch (Exception e) {
            onDone(0);
        }
    }

    /**
     * True for a string reply whose JSON code is 0.
     */
    public static boolean isCodeZero(Object message) {
        if (!(message instanceof String)) {
            return false;
        }
        try {
            // A missing code defaults to -1, so a reply without one fails. Text that isn't JSON
            // throws and also gives false.
            return new JSONObject((String) message).optInt("code", -1) == 0;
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
