/*
 * Vertical page list for strip reading. Its transparent divider height serves as the gap between
 * pages. The constructor fills the list's single OnScrollListener slot with a forwarder that
 * passes state and position to ScrollStateListener, naming this view as the source. Touch drags
 * past either end go to ScrollCallback from overScrollBy before the normal over-scroll handling
 * runs.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import scroll.ScrollCallback;

/**
 * 条漫列表：页与页之间的间距、按距离平滑滚动，拖过首尾时通知 ScrollCallback。
 */
public class CartoonListView extends ListView {

    public interface ScrollStateListener {
        void onScrollStateChanged(AdapterView listView, int state);

        void onScroll(AdapterView listView, int firstVisibleItemPosition, int visibleItemCount, int totalItemCount);
    }

    public ScrollStateListener scrollStateListener;
    public ScrollCallback scrollCallback;

    public CartoonListView(Context context) {
        this(context, null);
    }

    public CartoonListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(new ColorDrawable(Color.TRANSPARENT));
        // This takes the ListView's only scroll listener slot; another setOnScrollListener call
        // would replace it and cut off forwarding to ScrollStateListener.
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollStateListener != null) {
                    scrollStateListener.onScrollStateChanged(CartoonListView.this, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollStateListener != null) {
                    scrollStateListener.onScroll(CartoonListView.this, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    public void setScrollStateListener(ScrollStateListener listener) {
        scrollStateListener = listener;
    }

    public void setScrollCallback(ScrollCallback callback) {
        scrollCallback = callback;
    }

    public void setItemSpacing(int spacing) {
        // The spacing is the divider height in pixels; since the divider is transparent, the gap
        // shows the list background.
        setDividerHeight(spacing);
    }

    /** distance 为负时向下（往后）滚 */
    public void scrollByDistance(int distance, int duration) {
        // The sign is flipped for smoothScrollBy: scrollByDistance(-300, 200) becomes
        // smoothScrollBy(300, 200), moving 300 px toward later pages over 200 ms.
        smoothScrollBy(-distance, duration);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // 手指拖过底部/顶部
        if (isTouchEvent && scrollCallback != null && deltaY != 0) {
            // Positive deltaY counts as passing the end and negative as passing the start. Nothing
            // filters repeats, so one drag can fire the callback many times.
            if (deltaY > 0) {
                scrollCallback.onReachEnd();
            } else {
                scrollCallback.onReachStart();
            }
        }
        // The super call always runs, so the list's own over-scroll behaviour is kept.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
}
