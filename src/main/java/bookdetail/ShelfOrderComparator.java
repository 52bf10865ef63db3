package bookdetail;

import book.BookInfo;

import java.util.Comparator;

public class ShelfOrderComparator implements Comparator<BookInfo> {
    @Override
    public int compare(BookInfo o1, BookInfo o2) {
        // Either side null returns -1; otherwise sorts by minTimeout, then maxTimeout.
        if (o1 == null || o2 == null) {
            return -1;
        }
        int ret = 0;
        ret = o1.minTimeout < o2.minTimeout ? -1 : o1.minTimeout > o2.minTimeout ? 1 : 0;
        if (ret == 0) {
            // Equal maxTimeout also returns 1, so this comparator never returns 0.
            return o1.maxTimeout < o2.maxTimeout ? -1 : 1;
        }
        return ret;
    }
}
