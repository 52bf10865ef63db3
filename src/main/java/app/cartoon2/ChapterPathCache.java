/*
 * Caches, for each book, a map from chapter id to paint download url plus a page count. It keeps
 * these in a process-wide singleton and mirrors them to a JSON file in the book's cartoon
 * directory. Each public method first calls load, which reads a book's file at most once until
 * invalidate or remove drops the memory copy. setPageCount rewrites the whole file from memory.
 * All public state access holds the instance lock, and getChapterUrl reaches it through getPath.
 */
package app.cartoon2;

import android.util.SparseArray;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

import app.util2.StringUtil;

/**
 * 漫画章节下载地址缓存: per book, the paint download url of each chapter, kept in the book's
 * cartoon dir as JSON ({"count":n,"paths":{"chapterId":"url"}}) and in memory once read.
 */
public class ChapterPathCache {
    private static final String FILE_NAME = "chapter_paths.json";
    private static ChapterPathCache sInstance;

    /**
     * Keyed by book id; holding an Entry means the disk file was already read, even if that read
     * failed.
     */
    private final HashMap<String, Entry> mBooks = new HashMap<>();

    private static class Entry {
        int count;
        SparseArray<String> paths = new SparseArray<>();
    }

    public static synchronized ChapterPathCache getInstance() {
        if (sInstance == null) {
            sInstance = new ChapterPathCache();
        }
        return sInstance;
    }

    private static String getFilePath(String bookId) {
        return PATH.getCartoonDir(bookId) + FILE_NAME;
    }

    /**
     * Reads the book's record from disk unless it is already in memory.
     */
    public synchronized void load(String bookId) {
        // An empty id is never loaded, so getPath returns "" for it and setPageCount does nothing.
        if (StringUtil.isEmpty(bookId) || mBooks.containsKey(bookId)) {
            return;
        }
        Entry entry = new Entry();
        String path = getFilePath(bookId);
        if (FILE.isExist(path)) {
            try {
                JSONObject json = new JSONObject(FILE.read(path));
                entry.count = json.optInt("count");
                JSONObject paths = json.optJSONObject("paths");
                if (paths != null) {
                    Iterator<String> keys = paths.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // A non-numeric key throws here; the catch logs it and keeps only the urls
                        // read before it.
                        entry.paths.put(Integer.parseInt(key), paths.optString(key));
                    }
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        // Stored even after a failed read, so a bad file is not read again until invalidate or
        // remove.
        mBooks.put(bookId, entry);
    }

    /**
     * "" when the chapter has no known url.
     */
    public synchronized String getPath(String bookId, int chapterId) {
        load(bookId);
        Entry entry = mBooks.get(bookId);
        String url = entry == null ? null : entry.paths.get(chapterId);
        return url == null ? "" : url;
    }

    public String getChapterUrl(String bookId, int chapterId) {
        return getPath(bookId, chapterId);
    }

    public synchronized void setPageCount(String bookId, int count) {
        load(bookId);
        Entry entry = mBooks.get(bookId);
        if (entry == null) {
            return;
        }
        entry.count = count;
        // Writes the new count together with every url already held.
        save(bookId, entry);
    }

    /**
     * Drops the memory copy, so the next read goes to disk again.
     */
    public synchronized void invalidate(String bookId) {
        mBooks.remove(bookId);
    }

    /**
     * Drops the book from memory and disk.
     */
    public synchronized void remove(String bookId) {
        if (StringUtil.isEmpty(bookId)) {
            return;
        }
        mBooks.remove(bookId);
        FILE.delete(getFilePath(bookId));
    }

    private void save(String bookId, Entry entry) {
        try {
            JSONObject paths = new JSONObject();
            for (int i = 0; i < entry.paths.size(); i++) {
                paths.put(String.valueOf(entry.paths.keyAt(i)), entry.paths.valueAt(i));
            }
            JSONObject json = new JSONObject();
            json.put("count", entry.count);
            json.put("paths", paths);
            // Makes sure the book's directory exists before writing.
            FILE.createDirWithFile(getFilePath(bookId));
            FILE.writePathContent(getFilePath(bookId), json.toString());
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
