// Stand-in for the SmartRefreshLayout library (no registry serves it): a FrameLayout around one
// content view. Pulling down while the content is at its top starts a refresh; pulling up while
// it is at its bottom starts a load-more (until finishLoadMoreWithNoMoreData). The content
// follows the finger at half speed and springs back on release.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Only the first child moves and no header or footer view is drawn, whereas the library shows a
 * header while pulling down and a footer while pulling up.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private final int mTouchSlop;
    private final float mTriggerDistance;
    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;
    private boolean mRefreshing;
    private boolean mLoading;
    private boolean mNoMoreData;
    private float mDownX;
    private float mDownY;
    private float mLastDy;
    private int mDragDirection; // 1 下拉, -1 上拉, 0 未拖动

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = 60 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
        return this;
    }

    /**
     * The success argument is ignored and only the flag is cleared, so another pull can start at
     * once; the library also animates its header closed.
     */
    @Override
    public RefreshLayout finishRefresh(boolean success) {
        mRefreshing = false;
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        return finishLoadMore(true);
    }

    /**
     * As with finishRefresh, success is ignored here, while the library also closes its footer.
     */
    @Override
    public RefreshLayout finishLoadMore(boolean success) {
        mLoading = false;
        return this;
    }

    @Override
    public RefreshLayout finishLoadMoreWithNoMoreData() {
        mLoading = false;
        mNoMoreData = true;
        return this;
    }

    @Override
    public RefreshLayout resetNoMoreData() {
        mNoMoreData = false;
        return this;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public boolean isLoading() {
        return mLoading;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (mRefreshing || mLoading || Math.abs(dy) < mTouchSlop
                        || Math.abs(dy) < Math.abs(ev.getX() - mDownX)) {
                    break;
                }
                if (dy > 0 && mRefreshListener != null && !canScroll(getContent(), -1, ev.getX(), ev.getY())) {
                    mDragDirection = 1;
                } else if (dy < 0 && mLoadMoreListener != null && !mNoMoreData
                        && !canScroll(getContent(), 1, ev.getX(), ev.getY())) {
                    mDragDirection = -1;
                }
                if (mDragDirection != 0) {
                    mDownY = ev.getY();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragDirection == 0) {
            return super.onTouchEvent(ev);
        }
        View content = getContent();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mLastDy = ev.getY() - mDownY;
                if (mLastDy * mDragDirection < 0) {
                    mLastDy = 0;
                }
                if (content != null) {
                    content.setTranslationY(mLastDy / 2);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (content != null) {
                    content.animate().translationY(0).setDuration(200).start();
                }
                boolean trigger = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(mLastDy) / 2 >= mTriggerDistance;
                int direction = mDragDirection;
                mDragDirection = 0;
                mLastDy = 0;
                if (trigger) {
                    if (direction > 0) {
                        mRefreshing = true;
                        mRefreshListener.onRefresh(this);
                    } else {
                        mLoading = true;
                        mLoadMoreListener.onLoadMore(this);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private View getContent() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    /** 触点下方的视图（逐层往里找）能否继续朝 direction 滚动 */
    private static boolean canScroll(View view, int direction, float x, float y) {
        if (view == null || view.getVisibility() != VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            float localX = x + group.getScrollX() - view.getLeft();
            float localY = y + group.getScrollY() - view.getTop();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE
                        && localX >= child.getLeft() && localX < child.getRight()
                        && localY >= child.getTop() && localY < child.getBottom()) {
                    return canScroll(child, direction, localX, localY);
                }
            }
        }
        return false;
    }
}
