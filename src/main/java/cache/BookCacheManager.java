/*
 * Caches shelf books for local search in a list loaded from the database. getInstance lazily
 * creates one shared instance, using double-checked locking on a volatile field. prepare, search
 * and remove all synchronize on that instance, so a search never sees a list that another thread
 * is still loading.
 */
package cache;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import book.BookInfo;

/**
 * 书架书籍在内存里的一份缓存, 供本地搜书用. 每次 prepare 时从书架表读入(其间上架的书也在), 书被删时 remove 掉.
 */
public class BookCacheManager {
    private static volatile BookCacheManager sInstance;
    private ArrayList<BookInfo> mBooks;

    public static BookCacheManager getInstance() {
        if (sInstance == null) {
            synchronized (BookCacheManager.class) {
                if (sInstance == null) {
                    sInstance = new BookCacheManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 搜索前调用: 读入书架
     */
    public synchronized void prepare(String keyword) {
        // A fresh list replaces the old one, so each prepare reloads the whole shelf, most
        // recently read first. If the query fails partway, the books read so far stay in the list.
        mBooks = new ArrayList<BookInfo>();
        Cursor c = null;
        try {
            c = DBAdapter.getInstance().queryBooks(null, "readlasttime desc", null);
            while (c != null && c.moveToNext()) {
                mBooks.add(DBAdapter.getInstance().creatHolder(c));
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * 书名、作者或拼音含关键字(不分大小写)的书; 空关键字为 null
     */
    public synchronized ArrayList<BookInfo> search(String keyword) {
        // An empty keyword gives null, while a keyword with no match gives an empty list.
        if (TextUtils.isEmpty(keyword)) {
            return null;
        }
        // A search made before any prepare loads the shelf itself.
        if (mBooks == null) {
            prepare(keyword);
        }
        // Both sides are lowercased with Locale.ROOT, so "ABC" matches "xabcx" whatever the device
        // language is.
        String key = keyword.toLowerCase(Locale.ROOT);
        ArrayList<BookInfo> result = new ArrayList<BookInfo>();
        for (BookInfo book : mBooks) {
            if (contains(book.bookName, key) || contains(book.auther, key)
                    || contains(book.pinYinName, key) || contains(book.pinYinSearchName, key)) {
                result.add(book);
            }
        }
        return result;
    }

    /**
     * 按书的文件路径或封面路径去掉
     */
    public synchronized void remove(String path) {
        // Before the first prepare there is nothing to remove.
        if (mBooks == null || TextUtils.isEmpty(path)) {
            return;
        }
        Iterator<BookInfo> it = mBooks.iterator();
        while (it.hasNext()) {
            BookInfo book = it.next();
            // Every book whose uuid or bookPath equals path is removed, not just the first one.
            if (path.equals(book.uuid) || path.equals(book.bookPath)) {
                it.remove();
            }
        }
    }

    private static boolean contains(String text, String key) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(key);
    }
}
