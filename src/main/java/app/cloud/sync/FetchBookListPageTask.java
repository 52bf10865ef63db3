/*
 * Fetches one page of the cloud bookshelf with a synchronous GET and hands the parsed LocalBook
 * list to listCallback. Event 0 and a non-zero server code go to onFail. A code-zero reply is
 * parsed from its body object. onSuccess runs only while the task is still running. toBook maps
 * each JSON entry to a LocalBook field by field.
 */
package app.cloud.sync;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import sync.model.BookListCallback;
import sync.model.LocalBook;

/**
 * 拉取云书架一页书籍。回复 {"code":0,"body":{"total":n,"unchanged":n,"books":[...]}}
 */
public class FetchBookListPageTask extends CloudTask {

    public BookListCallback<LocalBook> listCallback;
    public int cloudType;

    public FetchBookListPageTask(BookListCallback<LocalBook> listCallback, int cloudType, String userName, String token, String url) {
        super(null, url, userName, token);
        this.listCallback = listCallback;
        this.cloudType = cloudType;
    }

    @Override
    public void execute() {
        client.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int eventCode, Object message) {
                if (eventCode == 0) {
                    // Event 0 passes the message text as the failure reason; codes other than 0
                    // and 5 are ignored.
                    fail(String.valueOf(message));
                } else if (eventCode == 5) {
                    parse(message);
                }
            }
        });
        client.doGetSync(url);
    }

    public void parse(Object message) {
        if (!SyncTask.isCodeZero(message)) {
            fail("bad response");
            return;
        }
        try {
            // A reply without a body yields an empty list with total and unchanged 0.
            JSONObject body = new JSONObject((String) message).optJSONObject("body");
            JSONArray array = body == null ? null : body.optJSONArray("books");
            List<LocalBook> books = new ArrayList<LocalBook>();
            // A non-object entry throws and turns the whole page into onFail.
            for (int i = 0; array != null && i < array.length(); i++) {
                books.add(toBook(array.getJSONObject(i)));
            }
            // When body lacks "total", the count of parsed books is used: 20 parsed books with no
            // total report 20.
            int total = body == null ? 0 : body.optInt("total", books.size());
            int unchanged = body == null ? 0 : body.optInt("unchanged", 0);
            // If the task has stopped, the parsed page is dropped without calling either callback
            // method.
            if (listCallback != null && isRunning()) {
                listCallback.onSuccess(total, books, unchanged, books.size());
            }
        } catch (Exception e) {
            fail(e.getMessage());
        }
    }

    /**
     * delId, when set, names a stored book the server has replaced (see AlreBexDb.saveBooks).
     */
    public static LocalBook toBook(JSONObject json) {
        LocalBook book = new LocalBook();
        book.bookId = json.optInt("bookId");
        book.setBookName(json.optString("name", ""));
        book.fileName = json.optString("fileName", "");
        // fileKey is filled from the "author" field, and the one "status" value feeds both
        // sourceType and status.
        book.fileKey = json.optString("author", "");
        book.bookType = json.optInt("bookType");
        // 存入表的 status 列(1: 已从云端删除, 列表不显示), 见 AlreBexDb.saveBooks
        book.sourceType = json.optInt("status");
        book.formatType = json.optInt("formatType");
        book.subId = json.optInt("subId");
        book.status = json.optInt("status");
        book.modifiedTime = json.optLong("updateTime");
        // pageCount carries the delId value, 0 when absent.
        book.pageCount = json.optInt("delId");
        return book;
    }

    public void fail(String reason) {
        // Reports regardless of whether the task is still running.
        if (listCallback != null) {
            listCallback.onFail(reason);
        }
    }
}
