/*
 * Vertical scroll container that records where each gesture starts and, while a move has drifted
 * more sideways than up or down by more than the touch slop, refuses to intercept it so a child
 * can take the drag; every other event goes through NestedScrollView's own interception.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.core.widget.NestedScrollView;

/**
 * 书城外层的纵向滚动容器：横向拖动（频道翻页）不拦截，交给内部的 ViewPager。
 */
public class CustomNestedScrollView extends NestedScrollView {
    /**
     * System touch slop in pixels; sideways movement below it is not treated as a horizontal drag.
     */
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;

    public CustomNestedScrollView(Context context) {
        this(context, null);
    }

    public CustomNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each later MOVE is measured against this start point, not against the previous
                // move.
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                float dy = Math.abs(ev.getY() - mDownY);
                // Rechecked on every move: with slop 16, dx 30 and dy 10 return false; dx 10 falls
                // through to super, so a drag that turns vertical can still be taken.
                if (dx > mTouchSlop && dx > dy) {
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
