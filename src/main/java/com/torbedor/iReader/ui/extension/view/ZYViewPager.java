/*
 * A ViewPager whose swipe paging can be switched off: while canScroll is false, both touch hooks
 * return false, so drags are neither intercepted nor handled and touches go to the children.
 * setCurrentItem still changes pages.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 可关闭手势翻页的 ViewPager（编辑模式下禁止左右滑动）
 */
public class ZYViewPager extends ViewPager {

    public boolean canScroll = true;

    public ZYViewPager(Context context) {
        super(context);
    }

    public ZYViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && skips super entirely when paging is off, so the pager's drag tracking never sees
        // those events.
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScroll && super.onTouchEvent(ev);
    }
}
