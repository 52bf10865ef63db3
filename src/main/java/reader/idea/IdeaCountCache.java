/*
 * Keeps per-position counts of one book's notes, a total and a private total for each chapter id
 * and percent, loaded from PercentIdeaDao when constructed. countInRange sums them over a span of
 * one chapter. increment, decrement and applyState adjust single positions as notes change.
 * decrement and applyState only touch counters that already exist, while increment creates the
 * maps it needs.
 */
package reader.idea;

import app.idea2.PercentIdeaDao;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.HashMap;
import java.util.Iterator;

public class IdeaCountCache {

    public static final int STATE_NONE = 0;
    public static final int STATE_PARTIAL = 1;
    public static final int STATE_ALL = 2;

    public HashMap<Integer, HashMap<Double, Counter>> countsByPosition;
    public BookItem bookItem;

    public IdeaCountCache(BookItem item) {
        bookItem = item;
        load();
    }

    /**
     * The end position comes before the start, and both bounds are inclusive. With percents 0.2,
     * 0.5 and 0.8 holding totals 1, 2 and 3, a start of 0.4 and an end of 0.8 give 2 + 3 = 5.
     */
    public int countInRange(int chapterId, Double endPosition, Double startPosition, boolean onlyPrivate) {
        if (countsByPosition == null) {
            return 0;
        }
        HashMap<Double, Counter> counter = countsByPosition.get(chapterId);
        if (counter == null) {
            return 0;
        }
        int total = 0;
        Iterator<Double> iterator = counter.keySet().iterator();
        while (iterator.hasNext()) {
            Double percent = iterator.next();
            if (percent == null) {
                continue;
            }
            // 起点按 double 精度比较
            if (!(percent >= startPosition) || !(percent <= endPosition)) {
                continue;
            }
            Counter c = counter.get(percent);
            if (c == null) {
                continue;
            }
            total += onlyPrivate ? c.privateTotal : c.total;
        }
        return total;
    }

    public void load() {
        countsByPosition = PercentIdeaDao.getInstance().getNoteCounts(bookItem.mID);
    }

    public void decrement(HighlightNote item) {
        if (countsByPosition == null) {
            return;
        }
        HashMap<Double, Counter> counter = countsByPosition.get(item.chapterId);
        if (counter == null) {
            return;
        }
        Counter c = counter.get(item.percent);
        if (c == null) {
            return;
        }
        c.total--;
        if (item.isPrivate()) {
            c.privateTotal--;
        }
    }

    public void increment(HighlightNote item) {
        if (countsByPosition == null) {
            countsByPosition = new HashMap<>();
        }
        HashMap<Double, Counter> counter = countsByPosition.get(item.chapterId);
        if (counter == null) {
            counter = new HashMap<>();
            countsByPosition.put(item.chapterId, counter);
        }
        Counter c = counter.get(item.percent);
        if (c == null) {
            c = new Counter();
            counter.put(item.percent, c);
        }
        c.total++;
        if (item.isPrivate()) {
            c.privateTotal++;
        }
    }

    public static class Counter {
        public int total;
        public int privateTotal;
    }

    /**
     * STATE_NONE counts the item as a new note, as increment does. STATE_PARTIAL lowers the
     * private total by one, STATE_ALL raises it by one, and any other value changes nothing.
     */
    public void applyState(HighlightNote item, int privacyState) {
        if (countsByPosition == null) {
            return;
        }
        HashMap<Double, Counter> counter = countsByPosition.get(item.chapterId);
        if (counter == null) {
            return;
        }
        Counter c = counter.get(item.percent);
        if (c == null) {
            return;
        }
        switch (privacyState) {
            case STATE_NONE:
                c.total++;
                if (item.isPrivate()) {
                    c.privateTotal++;
                }
                break;
            case STATE_PARTIAL:
                c.privateTotal--;
                break;
            case STATE_ALL:
                c.privateTotal++;
                break;
        }
    }

    /**
     * After clear, countInRange returns 0 until increment starts a new map or load runs.
     */
    public void clear() {
        countsByPosition = null;
    }

}
