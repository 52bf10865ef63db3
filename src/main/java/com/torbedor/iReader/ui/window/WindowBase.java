/*
 * Builds two panels inside the window, each created only on first use: addTitleBar fills a
 * vertical column pinned to the top, and addButtom fills one pinned to the bottom. contains counts
 * a point as inside the window only when it falls on a visible panel. Open animations run on
 * whichever panels exist. On close, only one panel's animation is passed to onCloseAnimation(View,
 * Animation), and a window with neither panel closes without animation.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.chaozh.iReaderFree.R;

/**
 * A reader window with an optional title bar docked at the top and a panel docked at the bottom.
 * Touches outside both close the window (see contains); both slide in on open and out on close.
 */
public class WindowBase extends AbsWindow {

    public LinearLayout mTitleBarLayout;
    /**
     * Both are null until the first add, and every method here checks for null before using them.
     */
    public LinearLayout mButtomLayout;
    /** true while the close animation runs */
    public boolean animing;

    public WindowBase(Context context) {
        super(context);
    }

    public WindowBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The first call creates the panel and gives it the default background; later calls return the
     * same panel.
     */
    private LinearLayout ensureButtom() {
        if (mButtomLayout == null) {
            mButtomLayout = new LinearLayout(getContext());
            mButtomLayout.setOrientation(LinearLayout.VERTICAL);
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_BOTTOM);
            addView(mButtomLayout, lp);
            // Called once, right after the panel is created, so an override applies to the whole
            // window.
            addBottomBackground();
        }
        return mButtomLayout;
    }

    /** 底部面板铺阅读菜单底色; 各栏自己设底色的窗口覆盖为空 */
    public void addBottomBackground() {
        mButtomLayout.setBackgroundColor(getResources().getColor(R.color.read_menu_bg));
    }

    private LinearLayout ensureTitle() {
        if (mTitleBarLayout == null) {
            mTitleBarLayout = new LinearLayout(getContext());
            mTitleBarLayout.setOrientation(LinearLayout.VERTICAL);
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_TOP);
            addView(mTitleBarLayout, lp);
        }
        return mTitleBarLayout;
    }

    public void addButtom(View view) {
        ensureButtom().addView(view);
    }

    /** index: position inside the bottom panel, 0 is the top row */
    public void addButtom(View view, int index) {
        LinearLayout bottom = ensureButtom();
        // Clamped into 0..childCount: -3 becomes 0, and 9 with two rows becomes 2, which appends
        // at the end.
        bottom.addView(view, Math.min(Math.max(index, 0), bottom.getChildCount()));
    }

    public void addTitleBar(View view) {
        ensureTitle().addView(view);
    }

    public void addTitleBar(View view, LinearLayout.LayoutParams params) {
        ensureTitle().addView(view, params);
    }

    @Override
    public View getBottomView() {
        // Null when no bottom content was added.
        return mButtomLayout;
    }

    /**
     * Compares against the panel's bounds in this window's coordinates, edges included; a missing
     * panel or one that is not VISIBLE never counts.
     */
    private static boolean hit(View v, float x, float y) {
        return v != null && v.getVisibility() == VISIBLE && x >= v.getLeft() && x <= v.getRight()
                && y >= v.getTop() && y <= v.getBottom();
    }

    @Override
    public boolean contains(float x, float y) {
        // Points on neither panel count as outside the window.
        return hit(mTitleBarLayout, x, y) || hit(mButtomLayout, x, y);
    }

    public void onStartTitleAnimation(Animation a) {
        onOpenAnimation(mTitleBarLayout, a);
    }

    public void onStartButtomAnimation(Animation a) {
        onOpenAnimation(mButtomLayout, a);
    }

    public void onCloseTitleAnimation(Animation a) {
        if (mTitleBarLayout == null) return;
        animing = true;
        // When a bottom panel exists, the title only plays its animation, so
        // onCloseAnimation(View, Animation) runs once per close, through the bottom panel.
        if (mButtomLayout == null) {
            onCloseAnimation(mTitleBarLayout, a);
        } else {
            mTitleBarLayout.startAnimation(a);
        }
    }

    public void onCloseButtomAnimation(Animation a) {
        if (mButtomLayout == null) return;
        animing = true;
        onCloseAnimation(mButtomLayout, a);
    }

    @Override
    public void onEnterAnimation() {
        if (mTitleBarLayout != null) {
            onStartTitleAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top));
        }
        if (mButtomLayout != null) {
            onStartButtomAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_enter));
        }
    }

    @Override
    public void onCloseAnimation() {
        // With no panels there is nothing to animate.
        if (mTitleBarLayout == null && mButtomLayout == null) {
            closeWithoutAnimation();
            return;
        }
        // Title first, then bottom; when both exist, the bottom panel is the one passed to
        // onCloseAnimation(View, Animation).
        if (mTitleBarLayout != null) {
            onCloseTitleAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top));
        }
        if (mButtomLayout != null) {
            onCloseButtomAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_exit));
        }
    }
}
