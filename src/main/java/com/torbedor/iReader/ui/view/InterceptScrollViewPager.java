/*
 * Extends ViewPager so that child views never claim horizontal drags, and so that paging can be
 * suspended through an app-wide flag held in APP. While that flag is off, touches are consumed or
 * ignored until the first non-move event switches it back on. The pager's vertical translation
 * follows one of two values: mOffset while mIsCanSpread is true, and mScroll while it is false.
 * setScrollTo clamps mScroll to the range from 0 to mScrollTag, and reaching mScrollTag switches
 * back to spread mode.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

public class InterceptScrollViewPager extends ViewPager {
    public boolean mIsCanSpread = true;
    public float mOffset;
    public int mScrollTag;
    public float mScroll;

    public InterceptScrollViewPager(Context context) {
        super(context);
        init(context);
    }

    public InterceptScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The threshold is one pixel below the dimension, so a scroll of dimension minus one
        // already counts as reaching it.
        mScrollTag = getResources().getDimensionPixelOffset(R.dimen.book_library_offset) - 1;
    }

    @Override
    public boolean addViewInLayout(View v, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        return super.addViewInLayout(v, index, params, preventRequestLayout);
    }

    @Override
    public void attachViewToParent(View v, int index, ViewGroup.LayoutParams params) {
        super.attachViewToParent(v, index, params);
    }

    @Override
    public void detachViewFromParent(View v) {
        super.detachViewFromParent(v);
    }

    @Override
    public boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Returning false means the pager never defers a drag to a horizontally scrollable child.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While disabled, move events are swallowed; any other action re-enables the flag, and an
        // up event is also passed on so the pager can finish its drag state.
        if (!APP.getEnableScrollToRigh()) {
            if (ev.getAction() != MotionEvent.ACTION_MOVE) {
                APP.setEnableScrollToRight(true);
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    return super.onTouchEvent(ev);
                }
            }
            return true;
        } else {
            // A failure inside the pager's own handling is logged and the event is reported as
            // unhandled.
            try {
                return super.onTouchEvent(ev);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled, child views keep every event.
        if (!APP.getEnableScrollToRigh()) {
            if (ev.getAction() != MotionEvent.ACTION_MOVE) {
                APP.setEnableScrollToRight(true);
            }
            return false;
        } else {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        return false;
    }

    public void setIsCanSpread(boolean isCanSpread) {
        mIsCanSpread = isCanSpread;
        if (mIsCanSpread) {
            // Entering spread mode discards the scroll amount.
            mScroll = 0;
        }
        resetTranslationY();
    }

    /**
     * Returns whichever value currently drives the translation, for example 30 when spread with
     * mOffset 30, or 12 when not spread with mScroll 12, otherwise 0.
     */
    public float getOffset() {
        if (mOffset > 0 && mIsCanSpread) {
            return mOffset;
        } else if (mScroll > 0 && !mIsCanSpread) {
            return mScroll;
        }
        return 0;
    }

    public float getScrollOffset() {
        if (!mIsCanSpread) {
            return mScroll;
        }
        return 0;
    }

    public void setOffset(float offset) {
        mOffset = offset;
        // Outside spread mode the offset is only stored and the translation is left alone.
        if (mOffset > 0 && mIsCanSpread) {
            setTranslationY(mOffset);
        } else if (mIsCanSpread) {
            setTranslationY(0);
        }
    }

    public void setScrollTo(float scroll) {
        mScroll = scroll;
        if (mScroll < 0) {
            mScroll = 0;
        }
        // With mScrollTag 99, a scroll of 150 sets both values to 99, turns spread mode on and
        // translates by 99.
        if (mScroll >= mScrollTag) {
            mScroll = mOffset = mScrollTag;
            mIsCanSpread = true;
        }
        resetTranslationY();
    }

    public boolean isCanSpread() {
        return mIsCanSpread;
    }

    public boolean isScrollTop() {
        // True only in non-spread mode while mScroll is still below the threshold.
        return !mIsCanSpread && !(mScroll >= mScrollTag);
    }

    private void resetTranslationY() {
        if (mOffset > 0 && mIsCanSpread) {
            setTranslationY(mOffset);
        } else if (mScroll > 0 && !mIsCanSpread) {
            setTranslationY(mScroll);
        } else {
            setTranslationY(0);
        }
    }
}
