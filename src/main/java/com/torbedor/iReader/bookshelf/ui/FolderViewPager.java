/*
 * View pager for folder pages that slows page scrolling and blocks paging swipes in some shelf
 * states. At construction it swaps the pager's private scroller for a custom one by reflection,
 * with a 400 ms duration. onInterceptTouchEvent then checks the shelf mode and the fragment given
 * to setFragment before it allows the default swipe handling.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import androidx.viewpager.widget.ViewPager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.ZYViewPagerScroller;

import app.bookshelf2.BookshelfManager;

import java.lang.reflect.Field;

public class FolderViewPager extends ViewPager {

    public float downX;
    public BookShelfFragment fragment;
    public ZYViewPagerScroller scroller;                   // 扩展过的Sroller

    public FolderViewPager(Context context) {
        super(context);
        setup(context);
        initScroller(context);
    }

    private void setup(Context context) {
    }

    private void initScroller(Context context) {
        try {
            // ViewPager's scroller field is private, so it is replaced through reflection. If any
            // step throws, the error is logged, the default scroller stays, and scroller may
            // remain null.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            scroller = new ZYViewPagerScroller(context, AnimationUtils.loadInterpolator(context, R.anim.interpolator_decelerate));
            mScroller.set(this, scroller);
            scroller.setZYDuration(400);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public FolderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
        initScroller(context);
    }

    public void setFragment(BookShelfFragment _fragment) {
        fragment = _fragment;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        BookShelfFragment.ShelfMode mode = BookshelfManager.getInstance().getViewMode();
        // In Edit_Normal mode the pager never intercepts, so touches always reach the page
        // contents.
        if (mode == BookShelfFragment.ShelfMode.Edit_Normal) {
            return false;
        } else {
            // Without a fragment, interception follows the default. With one, it is refused while
            // the fragment's overlay or bottom bar is showing, so children keep the touch.
            return fragment != null && (fragment.isOverlayShown() || fragment.isBottomBarVisible()) ? false : super.onInterceptTouchEvent(ev);
        }
    }
}
