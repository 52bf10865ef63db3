/*
 * A Scroller that forces a single duration on every scroll once setZYDuration has given a
 * non-negative value. Until then, mDuration stays -1 and the caller's duration is kept, with 250
 * ms used by the four-argument form. Both overloads go through the five-argument version.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * ViewPager 换页用的 Scroller: 换页滚动统一使用 setZYDuration 设定的时长(未设定时按系统给的时长)
 */
public class ZYViewPagerScroller extends Scroller {

    private int mDuration = -1;

    public ZYViewPagerScroller(Context context) {
        super(context);
    }

    public ZYViewPagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setZYDuration(int duration) {
        mDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        // Delegates to the five-argument form; for example, after setZYDuration(600), scrolls
        // started through either overload last 600 ms.
        startScroll(startX, startY, dx, dy, mDuration >= 0 ? mDuration : 250);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, mDuration >= 0 ? mDuration : duration);
    }
}
