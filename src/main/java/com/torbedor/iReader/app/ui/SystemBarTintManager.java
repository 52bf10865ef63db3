/*
 * Adds two plain views to the activity's decor view: one pinned to the top at the status bar's
 * height and one pinned to the bottom at the navigation bar's height. Both start hidden. The
 * enable methods show or hide each view, and the color and resource setters paint only the top
 * one. The constructor adds both views at once, so the window's decor view must already be
 * available when it runs.
 */
package com.torbedor.iReader.app.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 状态栏/导航栏着色: with a translucent system bar, a plain view of the bar's height is laid
 * under it in the decor view and takes the tint; turning a tint off hides that view.
 */
public class SystemBarTintManager {
    private final View mStatusBarView;
    private final View mNavBarView;

    public SystemBarTintManager(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        mStatusBarView = addBar(decor, barHeight(activity.getResources(), "status_bar_height"), Gravity.TOP);
        mNavBarView = addBar(decor, barHeight(activity.getResources(), "navigation_bar_height"), Gravity.BOTTOM);
    }

    /**
     * Looks the height up as a platform "dimen" resource by name. If no such resource exists, the
     * identifier is 0 and the height falls back to 0, so the bar view takes no space.
     */
    private static int barHeight(Resources res, String name) {
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    private static View addBar(ViewGroup decor, int height, int gravity) {
        View view = new View(decor.getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        lp.gravity = gravity;
        view.setLayoutParams(lp);
        // Starts as GONE, so the bar takes no layout space and draws nothing until its tint is
        // enabled.
        view.setVisibility(View.GONE);
        decor.addView(view);
        return view;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mStatusBarView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        mNavBarView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setStatusBarTintColor(int color) {
        mStatusBarView.setBackgroundColor(color);
    }

    public void setStatusBarTintResource(int res) {
        mStatusBarView.setBackgroundResource(res);
    }
}
