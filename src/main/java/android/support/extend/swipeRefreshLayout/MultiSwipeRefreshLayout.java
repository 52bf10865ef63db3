package android.support.extend.swipeRefreshLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * SwipeRefreshLayout whose pull gesture is decided by a set of "swipeable" children instead of
 * the single direct child: the pull starts only when none of the visible ones can scroll up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    public View[] mSwipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(View... views) {
        mSwipeableChildren = views;
    }

    @Override
    public boolean canChildScrollUp() {
        if (mSwipeableChildren == null || mSwipeableChildren.length == 0) {
            return super.canChildScrollUp();
        }
        for (View view : mSwipeableChildren) {
            // 只看显示中的子视图，任何一个还能向上滚就不触发下拉刷新
            if (view != null && view.isShown() && view.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
