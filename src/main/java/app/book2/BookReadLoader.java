/*
 * Fetches one chapter of a book over HTTP and hands it to a ChapterListener. loadChapter builds
 * the address with buildReadUrl and starts the request. Its listener checks the reply's code field
 * before parseChapter maps the whole JSON into a PageUpdateInfo. Every failure path ends in
 * onLoadFail and success ends in onSuccess.
 */
package app.book2;

import bookinfo.PageUpdateInfo;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.util2.JsonUtil2;

public class BookReadLoader {
    public static final String READ_URL = URL.URL_BASE_PHP + "/zybk/api/book/read";

    /**
     * Receives the outcome and may be null, in which case results are dropped, since every
     * callback is guarded.
     */
    public ChapterListener listener;

    public interface ChapterListener {

        void onSuccess(PageUpdateInfo chapter);

        void onLoadFail();
    }

    public BookReadLoader(ChapterListener listener) {
        this.listener = listener;
    }

    public void loadChapter(String bid, String chapterId) {
        HttpRequest request = new HttpRequest();
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest req, int eventType, Object data) {
                switch (eventType) {
                    // 收到响应数据
                    case 5:
                        String json = (String) data;
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // A missing code defaults to -1, so a reply without one fails just
                            // like any non-zero code.
                            int code = jsonObject.optInt("code", -1);
                            if (code != 0) {
                                if (listener != null) {
                                    listener.onLoadFail();
                                }
                                return;
                            }
                            // parseChapter returns null on any parse error, which is
                            // reported as a load failure.
                            PageUpdateInfo chapter = parseChapter(json);
                            if (listener != null) {
                                if (chapter == null) {
                                    listener.onLoadFail();
                                } else {
                                    listener.onSuccess(chapter);
                                }
                            }
                        } catch (JSONException e) {
                            LOG.e(e);
                            if (listener != null) {
                                listener.onLoadFail();
                            }
                        }
                        break;
                    // 请求出错
                    case 0:
                        if (listener != null) {
                            listener.onLoadFail();
                        }
                        break;
                }
            }
        });
        request.load(buildReadUrl(bid, chapterId), 2, 1);
    }

    /**
     * Example: bookId "12" with a null or empty chapterId gives READ_URL?bid=12&chapterId= before
     * URL.appendURLParam processes it; neither value is URL-encoded here.
     */
    private String buildReadUrl(String bookId, String chapterId) {
        StringBuilder builder = new StringBuilder(READ_URL);
        builder.append("?bid=").append(bookId)
                .append("&chapterId=").append(TextUtils.isEmpty(chapterId) ? "" : chapterId);
        return URL.appendURLParam(builder.toString());
    }

    /**
     * Catches Throwable rather than only parse exceptions, so any error from JsonUtil2 becomes a
     * logged null instead of escaping the HTTP callback.
     */
    private PageUpdateInfo parseChapter(String json) {
        try {
            return JsonUtil2.fromJson(json, PageUpdateInfo.class);
        } catch (Throwable throwable) {
            LOG.e(throwable);
        }
        return null;
    }
}
