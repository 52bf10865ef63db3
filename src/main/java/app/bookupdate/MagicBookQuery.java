/*
 * Fetches the chapter list of a magazine digest by id with a blocking GET, so it must run on a
 * background thread. The listener parses the reply into the shared result field, which query
 * returns once the request finishes; a request that produces no parsed event leaves it null.
 */
package app.bookupdate;

import com.torbedor.iReader.app.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

/**
 * 同步查询一个刊摘的章节列表(在后台线程调用). 回答 {"code":"0","body":[{"chapterId":..,"chapterName":..}]}.
 * 网络失败时 query 返回 null.
 */
public class MagicBookQuery {
    public static final String QUERY_URL = URL.URL_BASE_PHP + "/zybk/api/magazine/chapters?magicId=";

    public static class QueryResult {
        public String code;
        public ArrayList<MagicChapterItem> chapters = new ArrayList<MagicChapterItem>();
    }

    /**
     * Written by the listener during doGetSync, so one instance serves one query at a time.
     */
    public QueryResult result;

    public QueryResult query(int magicId) {
        // Cleared first so a failed request cannot return the previous query's result.
        result = null;
        HttpRequest request = new HttpRequest();
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest req, int event, Object data) {
                // Only event code 5 carries data that is parsed; every other event leaves result
                // null.
                if (event == 5) {
                    result = parse(String.valueOf(data));
                }
            }
        });
        request.doGetSync(URL.appendURLParam(QUERY_URL + magicId));
        return result;
    }

    /**
     * Never returns null. Unparseable text gives code null and no chapters. Entries in body that
     * are not objects are skipped, and missing fields become empty strings via optString.
     */
    public static QueryResult parse(String data) {
        QueryResult r = new QueryResult();
        try {
            JSONObject json = new JSONObject(data);
            r.code = json.optString("code", null);
            JSONArray body = json.optJSONArray("body");
            int count = body == null ? 0 : body.length();
            for (int i = 0; i < count; i++) {
                JSONObject o = body.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                MagicChapterItem item = new MagicChapterItem();
                item.chapterId = o.optString("chapterId");
                item.chapterName = o.optString("chapterName");
                r.chapters.add(item);
            }
        } catch (Exception e) {
            r.code = null;
        }
        return r;
    }
}
