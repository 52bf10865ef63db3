/*
 * Sends one delete request for a book's bookmark or note unique keys and reports 1 (deleted) or 0
 * to the task callback. The request is compressed JSON posted synchronously. Only when the server
 * answers with code zero are the keys removed from CloudSyncManager's pending list for the book,
 * under the manager's lock. The callback is called after that removal.
 */
package app.cloud.sync;

import com.torbedor.iReader.account.Account;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.util2.ArchiveExtractor;

/**
 * 从云端删除一本书的若干条书签/笔记（按 uniquecheck），成功后这些键不再留在待同步列表
 */
public class DeleteFromCloudTask extends CloudTask {

    public int bookType;
    /** The book key; also the key of the pending list. */
    public String bookKey;
    public ArrayList<String> uniqueList;

    public DeleteFromCloudTask(int bookType, String bookKey, ArrayList<String> uniqueList, String userName, String token, String url) {
        super(null, url, userName, token);
        this.bookType = bookType;
        this.bookKey = bookKey;
        this.uniqueList = uniqueList;
    }

    @Override
    public void execute() {
        // No keys means no request; this counts as failure.
        if (uniqueList == null || uniqueList.isEmpty()) {
            onDone(0);
            return;
        }
        try {
            JSONObject item = new JSONObject();
            item.put("type", bookType);
            item.put("bookid", bookKey);
            item.put("uniquecheks", new JSONArray(uniqueList));
            JSONObject json = new JSONObject();
            json.put("usr", userName);
            json.put("rgt", Account.getInstance().getRights());
            json.put("delItems", new JSONArray().put(item));
            // Example body:
            // {"usr":name,"rgt":rights,"delItems":[{"type":1,"bookid":"1024","uniquecheks":["1024_300"]}]},
            // UTF-8 encoded before compression.
            byte[] bytes = ArchiveExtractor.compress(json.toString().getBytes("UTF-8"));
            client.setListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(AbstractHttpRequest request, int eventCode, Object message) {
                    // Event 0 counts as failure; any code other than 0 and 5 produces no callback.
                    if (eventCode == 0) {
                        onDone(0);
                    } else if (eventCode == 5) {
                        boolean ok = SyncTask.isCodeZero(message);
                        if (ok) {
                            removeFromPending();
                        }
                        onDone(ok ? 1 : 0);
                    }
                }
            });
            client.postBytesSync(url, bytes);
        } catch (Exception e) {
            // Encoding, compression or posting errors also report 0.
            onDone(0);
        }
    }

    public void removeFromPending() {
        CloudSyncManager manager = CloudSyncManager.getInstance();
        // Locks on the manager instance so this edit does not interleave with other code that also
        // locks on it.
        synchronized (manager) {
            ArrayList<String> pending = manager.getPendingList(bookKey);
            if (pending != null) {
                // removeAll drops every occurrence of each key. A list left empty is removed from
                // the manager entirely.
                pending.removeAll(uniqueList);
                if (pending.isEmpty()) {
                    manager.removePending(bookKey);
                }
            }
        }
    }

    public void onDone(int result) {
        // The callback may be null. It is called even if the task has stopped running.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
