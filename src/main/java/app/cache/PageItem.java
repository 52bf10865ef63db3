package app.cache;

import org.json.JSONObject;

/**
 * PageCache 中的一条缓存内容: id 为其文件名, data 为原始 JSON
 */
public class PageItem {
    public String bookKey;
    public String id;
    public JSONObject data;

    public PageItem(String bookKey, String id, JSONObject data) {
        this.bookKey = bookKey;
        this.id = id;
        this.data = data;
    }
}
