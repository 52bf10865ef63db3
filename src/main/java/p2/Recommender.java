/*
 * Reads the recommendation list saved for a book and hands each entry at or after the current page
 * to one listener, in file order and synchronously within load. A delete marker file, or a missing
 * version directory or JSON file, means nothing is delivered.
 */
package p2;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 书内推荐: 读 MagazineRecommendTask 下载解压到 PATH.getBookRecomendPath(书) 下最高版本目录里的
 * recommend.json ([{text, pos, offset, tag}]), 把当前页以后的条目交给监听者插进排版
 */
public class Recommender {
    public static final String RECOMMEND_FILE = "recommend.json";

    public interface RecommendCallback {
        void onRecommend(String text, int pos, int offset);
    }

    private RecommendCallback mListener;

    public void setListener(RecommendCallback listener) {
        mListener = listener;
    }

    /**
     * @param tags      非空时只取 tag 在其中的条目
     * @param pageIndex 当前页, 之前位置的推荐不再插入
     */
    public void load(BookItem book, ArrayList<String> tags, int pageIndex) {
        // Without a book file there is nothing to read, and without a listener nobody to tell.
        if (book == null || book.mFile == null || mListener == null) return;
        // 服务端通知无推荐时留下删除标记, 旧推荐不再显示
        if (FILE.isExist(PATH.getBookRecomendDelSignalFile(book.mFile))) return;
        // getMaxVersionDir returns null when there is no version directory, which ends the load.
        String dir = FILE.getMaxVersionDir(PATH.getBookRecomendPath(book.mFile));
        if (dir == null) return;
        String path = dir + "/" + RECOMMEND_FILE;
        if (!FILE.isExist(path)) return;
        try {
            JSONArray items = new JSONArray(FILE.read(path));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String text = item.optString("text");
                // pos defaults to -1, so entries without it are skipped whenever pageIndex is 0 or
                // more; with pageIndex 3, pos 2 is skipped and pos 3 is delivered.
                int pos = item.optInt("pos", -1);
                if (text.isEmpty() || pos < pageIndex) continue;
                // With tags null every entry passes; otherwise only entries whose tag is in the
                // list pass, so an empty list passes none.
                if (tags != null && !tags.contains(item.optString("tag"))) continue;
                // offset falls back to 0 when absent.
                mListener.onRecommend(text, pos, item.optInt("offset"));
            }
        } catch (Exception e) {
            // A parse error stops the loop; entries already delivered stay delivered.
            LOG.e(e);
        }
    }
}
