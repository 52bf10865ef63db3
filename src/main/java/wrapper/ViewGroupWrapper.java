/*
 * Wraps an existing view in a fresh FrameLayout that fills its parent, so a container holds the
 * wrapper rather than the view itself.
 */
package wrapper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 把手动创建的 fragment view 包进一层 FrameLayout，包装层作为 fragment 的 mView 和 ViewPager 的页面对象。
 */
public class ViewGroupWrapper extends FrameLayout {

    /** 空容器, 供 Activity 把 fragment 放进来 */
    public ViewGroupWrapper(Context context) {
        super(context);
    }

    public ViewGroupWrapper(View child) {
        super(child.getContext());
        // The child keeps its own width and height when it has layout params; otherwise it fills
        // the wrapper.
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        addView(child, new FrameLayout.LayoutParams(
                lp != null ? lp.width : ViewGroup.LayoutParams.MATCH_PARENT,
                lp != null ? lp.height : ViewGroup.LayoutParams.MATCH_PARENT));
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static ViewGroup wrap(View view) {
        // A view can have only one parent, and addView throws if it already has one, so the view
        // is detached first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return new ViewGroupWrapper(view);
    }
}
