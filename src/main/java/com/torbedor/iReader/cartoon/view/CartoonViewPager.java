/*
 * Wraps ViewPager for page-by-page reading and reports attempts to go past either end to a
 * ScrollCallback. turnDown and turnUp move one page with animation, or call onReachEnd or
 * onReachStart when no page lies in that direction. Drags get the same end checks: the down x is
 * recorded while intercepting, and it is compared with the up x in onTouchEvent.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import scroll.ScrollCallback;

/**
 * 翻页模式：一页一屏。翻过最后一页/第一页（按键或拖动）时通知 ScrollCallback。
 */
public class CartoonViewPager extends ViewPager {

    public interface PageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public PageChangeListener pageChangeListener;
    public ScrollCallback scrollCallback;
    public float downX;
    public int touchSlop;

    public CartoonViewPager(Context context) {
        this(context, null);
    }

    public CartoonViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPagerAdapter(PagerAdapter adapter) {
        setAdapter(adapter);
    }

    public void setPageChangeListener(PageChangeListener listener) {
        // The previous listener is unregistered first, so replacing it never leaves two listeners
        // registered.
        if (pageChangeListener != null) {
            removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = listener;
        if (listener != null) {
            addOnPageChangeListener(listener);
        }
    }

    public void setScrollCallback(ScrollCallback callback) {
        scrollCallback = callback;
    }

    public int getCurrentPage() {
        return getCurrentItem();
    }

    public void setCurrentPage(int position, boolean smooth) {
        setCurrentItem(position, smooth);
    }

    public void scrollToPage(int position) {
        setCurrentItem(position, false);
    }

    /**
     * Returns zero when no adapter is set, so turnDown then always reports onReachEnd.
     */
    private int getPageCount() {
        return getAdapter() == null ? 0 : getAdapter().getCount();
    }

    public void turnDown() {
        int next = getCurrentItem() + 1;
        if (next < getPageCount()) {
            setCurrentItem(next, true);
        } else if (scrollCallback != null) {
            scrollCallback.onReachEnd();
        }
    }

    public void turnUp() {
        int prev = getCurrentItem() - 1;
        if (prev >= 0) {
            setCurrentItem(prev, true);
        } else if (scrollCallback != null) {
            scrollCallback.onReachStart();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Kept for the end-of-list check that onTouchEvent makes on ACTION_UP.
            downX = ev.getX();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && scrollCallback != null) {
            // A drag counts only when it is longer than the touch slop. For example, with a 16px
            // slop on the last page, dx of -40 reports onReachEnd while dx of -10 reports nothing.
            // The pager's own handling still runs afterwards in both cases.
            float dx = ev.getX() - downX;
            // 在末页向左拖、在首页向右拖
            if (dx < -touchSlop && getCurrentItem() == getPageCount() - 1) {
                scrollCallback.onReachEnd();
            } else if (dx > touchSlop && getCurrentItem() == 0) {
                scrollCallback.onReachStart();
            }
        }
        return super.onTouchEvent(ev);
    }
}
