/*
 * Feeds a ViewPager with one BookDetailView per BookInfo, and wraps positions so that a list of
 * two or more books pages endlessly in both directions. Each page is built fresh in
 * instantiateItem from the book's createTime and gets the shared clickListener, which forwards a
 * click to whatever DismissListener is set at that moment. Because getItemPosition answers
 * POSITION_NONE, notifyDataSetChanged makes the pager rebuild every page.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import bookdetail.BookDetailView;
import book.BookInfo;

import java.util.ArrayList;

public class BookDetailPagerAdapter extends PagerAdapter {

    public ArrayList<BookInfo> items;
    public Context context;

    public DismissListener dismissListener;

    public BookDetailPagerAdapter(Context context, ArrayList<BookInfo> info) {
        this.items = info;
        this.context = context;
    }

    @Override
    public int getCount() {
        int count = 0;
        // A null list gives no pages. Zero or one book gives the real size, so a single book does
        // not scroll. Two or more books give Integer.MAX_VALUE, and instantiateItem maps positions
        // back with a modulo.
        if (items == null) {
            count = 0;
        } else {
            if (items.size() <= 1){
                count = items.size();
            } else {
                // more than one item: loop endlessly
                count = Integer.MAX_VALUE;
            }
        }
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so a reference comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page count is above zero whenever this runs, so the modulo never divides by zero.
        // With 3 books, position 7 shows items.get(1).
        int trueIndex = position % items.size();
        BookInfo info = items.get(trueIndex);
        // The view receives only the book's createTime, converted to Long.
        BookDetailView view = new BookDetailView(context, Long.valueOf(info.createTime));
        view.setClickListener(clickListener);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is treated as changed, so the pager destroys it and builds it again on a data
        // refresh.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * One listener is shared by every page. It reads dismissListener at click time, so a listener
     * set after the pages exist still fires, and with none set a click does nothing.
     */
    public BookDetailView.ClickListener clickListener= new BookDetailView.ClickListener() {
        @Override
        public void onClick() {
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        }
    };
}
