/*
 * Indexes one book's highlights by chapter id and then by position percent, each pair holding a
 * HighLightGroup. The constructor fills the index from the database through load, and addHighLight
 * and removeHighLight then keep it current. Lookups by id scan every group. clear drops the whole
 * index, after which lookups return null until addHighLight builds a new one or load runs again.
 */
package reader.idea;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.HashMap;
import java.util.Iterator;

public class HighLightCache {

    public BookItem bookItem;
    /**
     * The outer key is the idea's chapter id and the inner key its percent. The field is null
     * after clear.
     */
    public HashMap<Integer, HashMap<Double, HighLightGroup>> highLightMap;

    public HighLightCache(BookItem item) {
        bookItem = item;
        load();
    }

    /**
     * Highlights without an idea, or with chapter id 0, are never indexed or removed by this
     * cache.
     */
    private boolean hasIdea(BookHighLight item) {
        return item != null && item.mIdea != null && item.mIdea.chapterId != 0;
    }

    public void addHighLight(BookHighLight item) {
        if (!hasIdea(item)) {
            return;
        }

        // 先删除旧的
        removeById(item.id);

        // By this point the same id has been removed from every group, so a highlight whose
        // chapter or percent changed does not stay behind in its old group.
        if (highLightMap == null) {
            highLightMap = new HashMap<>();
        }

        HashMap<Double, HighLightGroup> chapter = highLightMap.get(item.mIdea.chapterId);
        if (chapter == null) {
            chapter = new HashMap<>();
            highLightMap.put(item.mIdea.chapterId, chapter);
        }
        HighLightGroup highLightGroup = chapter.get(item.mIdea.percent);
        if (highLightGroup == null) {
            highLightGroup = new HighLightGroup();
            chapter.put(item.mIdea.percent, highLightGroup);
        }
        highLightGroup.add(item);
    }

    public void load() {
        highLightMap = DBAdapter.getInstance().queryHighLightMap(bookItem.mID);
    }

    /**
     * Removes only from the group at the item's current chapter and percent, whereas removeById
     * searches every group.
     */
    public void removeHighLight(BookHighLight item) {
        if (!hasIdea(item)) {
            return;
        }
        if (highLightMap == null) {
            return;
        }
        HashMap<Double, HighLightGroup> chapter = highLightMap.get(item.mIdea.chapterId);
        if (chapter == null) {
            return;
        }
        HighLightGroup highLightGroup = chapter.get(item.mIdea.percent);
        if (highLightGroup == null) {
            return;
        }
        highLightGroup.removeHighLight(item);
    }

    /**
     * Scans all chapters and groups and returns the first match found; returns null if there is
     * none.
     */
    public BookHighLight findHighLight(long id) {
        if (highLightMap == null) {
            return null;
        }

        Iterator<HashMap<Double, HighLightGroup>> chapterIter = highLightMap.values().iterator();
        while (chapterIter.hasNext()) {
            HashMap<Double, HighLightGroup> chapter = chapterIter.next();
            if (chapter == null) {
                continue;
            }
            Iterator<HighLightGroup> groupIter = chapter.values().iterator();
            while (groupIter.hasNext()) {
                HighLightGroup group = groupIter.next();
                if (group == null) {
                    continue;
                }
                BookHighLight item = group.getHighLight(id);
                if (item != null) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Groups stay in the map even when they become empty. Each visited group also drops its cached
     * first highlight.
     */
    public void removeById(long id) {
        if (highLightMap == null) {
            return;
        }

        Iterator<HashMap<Double, HighLightGroup>> chapterIter = highLightMap.values().iterator();
        while (chapterIter.hasNext()) {
            HashMap<Double, HighLightGroup> chapter = chapterIter.next();
            if (chapter == null) {
                continue;
            }
            Iterator<HighLightGroup> groupIter = chapter.values().iterator();
            while (groupIter.hasNext()) {
                HighLightGroup group = groupIter.next();
                if (group == null) {
                    continue;
                }
                group.removeById(id);
            }
        }
    }

    public void clear() {
        highLightMap = null;
    }

    /**
     * The percent is unboxed and reboxed as the key, so a null percent throws.
     */
    public HighLightGroup getGroup(int chapter, Double percent) {
        if (highLightMap == null) {
            return null;
        }
        HashMap<Double, HighLightGroup> c = highLightMap.get(chapter);
        if (c == null) {
            return null;
        }
        return c.get(percent.doubleValue());
    }

    /**
     * Delegates to the group, which fills in a missing unique on each item using this cache's
     * book.
     */
    public BookHighLight findByUnique(int chapterId, Double percent, String unique) {
        if (highLightMap == null) {
            return null;
        }
        HashMap<Double, HighLightGroup> c = highLightMap.get(chapterId);
        if (c == null) {
            return null;
        }
        HighLightGroup group = c.get(percent);
        return group != null ? group.findByUnique(bookItem, unique) : null;
    }

}
