/*
 * Builds a swipeable gallery of the bookshelf's books: it copies the shelf's book list, fills
 * minTimeout for some books from a per-class database query, sorts the copy and hands it to a
 * BookDetailPagerAdapter inside an inflated ViewPager layout. The pager starts at a very large
 * index that maps back to the current book, so the list can be swiped around in both directions,
 * while a PagerTextView shows the current page and the total. Dismissal from a page goes through
 * pageDismissListener to the listener given to setDismissListener.
 */
package bookdetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.collection.ArrayMap;
import androidx.viewpager.widget.ViewPager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailPagerAdapter;
import com.torbedor.iReader.bookshelf.ui.bookDetail.PagerTextView;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;

import app.bookshelf2.BookshelfManager;

import book.BookInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

public class BookDetailGallery {

    public static final String defaultPage = "1";
    public ZYViewPager pager;
    public ViewGroup rootView;
    public String tag;

    public Context context;

    public BookItem currentBook;
    public ArrayList<BookInfo> shelfItems;

    public BookDetailPagerAdapter.DismissListener dismissListener;
    /**
     * Forwards the adapter's dismiss without a null check, so setDismissListener must be called
     * before any page can be dismissed.
     */
    public BookDetailPagerAdapter.DismissListener pageDismissListener = new BookDetailPagerAdapter.DismissListener() {

        @Override
        public void onDismiss() {
            dismissListener.onDismiss();
        }
    };

    public void setDismissListener(BookDetailPagerAdapter.DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Set the first time a page other than the starting one is selected, so check_more_detail is
     * sent at most once per gallery.
     */
    public boolean detailChecked;

    public BookDetailGallery(Context context) {
        this.context = context;
        initPager(context);

    }

    private void initPager(Context context) {
        // Shared with the page listener: index 0 holds the one-based current page, index 1 the
        // total count.
        final String[] pageTexts = new String[]{defaultPage, null};
        LinkedList<BookInfo> items = BookshelfManager.getInstance().getBookList();

        shelfItems = new ArrayList<>();
        shelfItems.addAll(items);
        ArrayMap<String, Long> classList = new ArrayMap<>();
        // Only books whose minTimeout is -1 or 100000000L are filled; the database is queried once
        // per distinct extra value and the cached result is reused, so three such books with the
        // same extra cost one queryShelfOrderByClass call.
        for (BookInfo book : shelfItems) {
            if (book != null && (book.minTimeout == -1 || book.minTimeout == 100000000L)) {
                if (!classList.containsKey(book.extra)) {
                    long minTimeout = DBAdapter.getInstance().queryShelfOrderByClass(book.extra);
                    book.minTimeout = minTimeout;
                    classList.put(book.extra, minTimeout);
                } else {
                    book.minTimeout = classList.get(book.extra);
                }
            }
        }
        // ShelfOrderComparator orders by minTimeout, then maxTimeout, with null entries first;
        // this order is the page order.
        Collections.sort(shelfItems, new ShelfOrderComparator());

        LinearLayout root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.book_detail_gallary_view, null);
        pager = root.findViewById(R.id.book_detail_view_pager);
        PagerTextView pageText = root.findViewById(R.id.pagerTextView);

        pager.setBackgroundColor(APP.getResources().getColor(R.color.color_fffcfcfc));
        pageText.setBackgroundColor(APP.getResources().getColor(R.color.color_fffcfcfc));
        rootView = root;
        final int pos = findCurrentIndex(shelfItems);

        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Reduces the virtual pager position to a list index, so labels wrap: with 3
                // books, positions 3, 4 and 5 show pages 1, 2 and 3.
                int index = position % shelfItems.size();
                pageTexts[0] = (index + 1) + "";
                pageText.setTexts(pageTexts);
                pageText.postInvalidate();
                if (index != pos && !detailChecked) {
                    BEvent.event("check_more_detail");
                    detailChecked = true;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        };
        pager.setOnPageChangeListener(listener);

        BookDetailPagerAdapter adapter = new BookDetailPagerAdapter(context, shelfItems);
        adapter.setDismissListener(pageDismissListener);
        pager.setAdapter(adapter);
        pageTexts[0] = (pos + 1) + "";
        pageTexts[1] = shelfItems.size() + "";
        pageText.setTexts(pageTexts);
        // Picks a start item congruent to pos modulo the list size so the adapter shows the
        // current book: with 3 books and pos 1, (1073741823 - 1) / 3 * 3 = 1073741820, plus 1
        // gives 1073741821, and 1073741821 % 3 = 1.
        if (shelfItems.size() > 0) {
            // 从中间位置开始，便于左右循环滑动
            pager.setCurrentItem(pos + (1073741823 - pos) / shelfItems.size() * shelfItems.size());
        } else {
            pager.setCurrentItem(pos);
        }
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    /**
     * Returns the index whose createTime equals the bookshelf's current book id; with no current
     * book (-1) or no match it returns the last index, and for a null list 0.
     */
    private int findCurrentIndex(ArrayList<BookInfo> items) {
        long pos = BookshelfManager.getInstance().getCurrentBookId();
        if (items == null) {
            return 0;
        }
        if (pos == -1)
            return items.size() - 1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).createTime == pos)
                return i;
        }
        return items.size() - 1;
    }
}
