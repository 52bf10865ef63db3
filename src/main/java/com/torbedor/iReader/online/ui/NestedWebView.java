/*
 * A web view that takes part in AndroidX nested scrolling as a child, so a scrolling parent can
 * take part of each vertical drag before and after the page scrolls. onTouchEvent turns each MOVE
 * into a delta from lastY and offers it to the parent with dispatchNestedPreScroll. It then lets
 * the web view handle a shifted copy of the event and reports the remainder with
 * dispatchNestedScroll. The NestedScrollingChild methods all delegate to the one helper created in
 * the constructor.
 */
package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

import com.torbedor.iReader.ui.view.AbsDownloadWebView;

public class NestedWebView extends AbsDownloadWebView implements NestedScrollingChild {

    public NestedScrollingChildHelper childHelper;
    /**
     * These out-arrays are reused on every move; index 1 holds the parent's vertical consumption
     * and the view's shift in the window.
     */
    public final int[] scrollOffset = new int[2];
    public final int[] scrollConsumed = new int[2];
    public int lastY;
    /**
     * The total distance the view has shifted in the window during the current gesture; it is
     * reset on DOWN and added to each event copy, so the web view sees coordinates as if the view
     * had not moved.
     */
    public int nestedOffsetY;
    /**
     * True only until the first DOWN, which sets lastY 5 px above the touch point, so a first MOVE
     * at the same y gives deltaY = -5.
     */
    public boolean firstTouch = true;

    public NestedWebView(Context context) {
        this(context, null);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public NestedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The copy takes every coordinate shift, so the event passed in is left unchanged; the
        // copy is recycled before returning.
        final MotionEvent vtev = MotionEvent.obtain(event);

        final int action = MotionEventCompat.getActionMasked(event);
        boolean result = false;
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        int y = (int) event.getY();
        vtev.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                result = super.onTouchEvent(vtev);
                if (firstTouch) {
                    lastY = y - 5;
                    firstTouch = false;
                } else
                    lastY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // A positive delta means the finger moved up. Example: lastY 500 and y 480 give
                // 20. If the parent consumes 8 and scrollOffset[1] is -8, deltaY becomes 12 and
                // lastY becomes 480 - (-8) = 488.
                int deltaY = lastY - y;
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    lastY = y - scrollOffset[1];
                    vtev.offsetLocation(0, -scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                result = super.onTouchEvent(vtev);
                // The parent's pre-scroll share, scrollConsumed[1], is passed as dyConsumed and
                // the leftover deltaY as unconsumed; the web view's own scroll is not measured
                // here.
                if (dispatchNestedScroll(0, scrollConsumed[1], 0, deltaY, scrollOffset)) {
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                    lastY -= scrollOffset[1];
                }
                break;
            // UP, CANCEL and every other action let the web view handle the event first and then
            // end the nested scroll.
            default:
                result = super.onTouchEvent(vtev);
                stopNestedScroll();
                break;
        }
        vtev.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
