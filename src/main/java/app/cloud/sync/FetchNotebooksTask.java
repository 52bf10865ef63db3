/*
 * Fetches the list of books that have notes with a synchronous GET and appends one BookRecord per
 * body entry to notebooks. The callback then gets 1 when the reply had code zero and parsed fully,
 * otherwise 0. No callback is made once the task has stopped running.
 */
package app.cloud.sync;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import sync.model.BookRecord;

/**
 * 拉取"我的笔记本"：有笔记的书籍列表。回复 {"code":0,"body":[{"unique","bookName",...}]}
 */
public class FetchNotebooksTask extends CloudTask {

    /**
     * Filled by parse; records from entries before a failing one stay here even though the result
     * is 0.
     */
    public ArrayList<BookRecord> notebooks = new ArrayList<BookRecord>();

    public FetchNotebooksTask(String url, String userName, String token) {
        super(null, url, userName, token);
    }

    @Override
    public void execute() {
        client.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int eventCode, Object message) {
                if (eventCode == 0) {
                    onDone(0);
                } else if (eventCode == 5) {
                    // Codes other than 0 and 5 produce no result.
                    onDone(parse(message) ? 1 : 0);
                }
            }
        });
        client.doGetSync(url);
    }

    public boolean parse(Object message) {
        if (!SyncTask.isCodeZero(message)) {
            return false;
        }
        try {
            // A missing body array gives an empty list and still counts as success.
            JSONArray array = new JSONObject((String) message).optJSONArray("body");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                BookRecord book = new BookRecord();
                book.id = json.optString("id");
                book.unique = json.optString("unique");
                book.bookName = json.optString("bookName");
                book.bookType = json.optInt("bookType");
                book.readPosition = json.optString("readPosition");
                // A missing readPercent becomes 0; other missing fields take the opt defaults (""
                // or 0).
                book.readPercent = (float) json.optDouble("readPercent", 0);
                book.noteNums = json.optInt("noteNums");
                book.markNums = json.optInt("markNums");
                book.scaleNoteNums = json.optInt("scaleNoteNums");
                book.totalNoteNum = json.optInt("totalNoteNum");
                book.lastUpdateTime = json.optLong("lastUpdateTime");
                notebooks.add(book);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void onDone(int result) {
        // Result 1 means parsed; 0 means request failure or a bad reply.
        if (callback != null && isRunning()) {
            callback.onResult(result);
        }
    }
}
