package bookdetail;

import book.BookInfo;

import java.util.Comparator;

public class ShelfOrderComparator implements Comparator<BookInfo> {
    @Override
    public int compare(BookInfo o1, BookInfo o2) {
        // Null entries sort first; otherwise sorts by minTimeout, then maxTimeout.
        if (o1 == null || o2 == null) {
            return o1 == o2 ? 0 : o1 == null ? -1 : 1;
        }
        int ret = 0;
        ret = o1.minTimeout < o2.minTimeout ? -1 : o1.minTimeout > o2.minTimeout ? 1 : 0;
        if (ret == 0) {
            // Equal minTimeout falls back to maxTimeout; equal maxTimeout returns 0.
            return o1.maxTimeout < o2.maxTimeout ? -1 : o1.maxTimeout > o2.maxTimeout ? 1 : 0;
        }
        return ret;
    }
}
