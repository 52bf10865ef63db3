package app.idea;

import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import reader.idea.IdeaIndex;

/**
 * Keeps a book's idea counts in step with notes made on this device: chapters that got local
 * changes drop their server counts so the next request fetches them again.
 */
public class IdeaSyncer {
    /** syncList with this id handles every chapter (used when the reader closes) */
    public static final int RELEASE_CHAPTER_ID = -1;

    public BookItem bookItem;
    public boolean stopped;

    public IdeaSyncer(BookItem bookItem) {
        this.bookItem = bookItem;
    }

    /**
     * @param chapterId chapter being read, or RELEASE_CHAPTER_ID for all
     * @param isPercent true for the percent-note store, false for the paragraph store
     */
    public void syncList(IdeaIndex store, int chapterId, boolean isPercent, IdeaManager.IdsCallback callback) {
        if (stopped || store == null) {
            if (callback != null) callback.onLoaded(false, null);
            return;
        }
        ArrayList<Integer> changed = new ArrayList<Integer>();
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> local = store.getPositionCountMap();
        if (local != null) {
            for (Integer id : local.keySet()) {
                ConcurrentHashMap<Double, Integer> counts = local.get(id);
                if (counts == null || counts.isEmpty()) continue;
                if (chapterId == RELEASE_CHAPTER_ID || id == chapterId) changed.add(id);
            }
        }
        if (!changed.isEmpty()) {
            store.removeCounts(changed.toArray(new Integer[changed.size()]));
        }
        if (callback != null) callback.onLoaded(true, changed);
    }

    public void stop(int bookId) {
        if (bookItem == null || bookItem.mBookID == bookId) stopped = true;
    }
}
