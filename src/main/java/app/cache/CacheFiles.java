/*
 * Builds the file paths of one book's page cache and converts between page JSON and PageItem. For
 * a book key "b1" and id "42", the item file is the cache dir plus "pages/b1/item_42", next to the
 * "pages" and "counts" index files.
 */
package app.cache;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import org.json.JSONObject;

/**
 * PageCache 的文件布局: PATH.getCacheDir()/pages/<bookKey>/ 下的 pages、counts 两个索引文件,
 * 以及每条内容一个以其 id 命名的 JSON 文件
 */
public class CacheFiles {
    public static final String KEY_ID = "id";

    public static String getDirPath(String bookKey) {
        return PATH.getCacheDir() + "pages/" + bookKey + "/";
    }

    public static String getPagesPath(String bookKey) {
        return getDirPath(bookKey) + "pages";
    }

    public static String getCountsPath(String bookKey) {
        return getDirPath(bookKey) + "counts";
    }

    public static String getPagePath(String bookKey, String id) {
        return getDirPath(bookKey) + "item_" + id;
    }

    /**
     * 内容里没有 id 时无法定位其文件, 视为无效
     */
    public static PageItem parsePage(String bookKey, JSONObject json) {
        // An absent or empty id throws IllegalArgumentException, so callers must catch it to skip
        // bad entries.
        String id = json.optString(KEY_ID, "");
        if (TextUtils.isEmpty(id)) {
            throw new IllegalArgumentException("page item without id");
        }
        return new PageItem(bookKey, id, json);
    }

    public static boolean savePage(String bookKey, PageItem item) {
        if (item == null || item.data == null || TextUtils.isEmpty(item.id)) {
            return false;
        }
        // Returns false without writing for a null item, null data or empty id. Otherwise it
        // returns the write's own result, using the platform default charset for the bytes.
        return FILE.writeFile(item.data.toString().getBytes(), getPagePath(bookKey, item.id));
    }
}
