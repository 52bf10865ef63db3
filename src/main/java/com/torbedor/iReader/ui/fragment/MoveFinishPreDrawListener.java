/*
 * A one-shot pre-draw hook that runs after a channel move. On the first frame after the lists
 * update, it unregisters itself and zeroes the translations the move animation left on every
 * descendant of both grids. It then marks the channel list as changed and clears the animating
 * flag on ChannelManagerFragment.
 */
package com.torbedor.iReader.ui.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * 列表更新后的第一次绘制前：清掉移动动画留下的位移，记录列表已变化并解除动画锁。只执行一次。
 */
public class MoveFinishPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final MoveFinishRunnable runnable;
    public final ViewTreeObserver observer;

    public MoveFinishPreDrawListener(MoveFinishRunnable runnable, ViewTreeObserver observer) {
        this.runnable = runnable;
        this.observer = observer;
    }

    @Override
    public boolean onPreDraw() {
        // A ViewTreeObserver captured earlier can be dead once the view tree has changed, and
        // removing a listener from a dead observer throws, so the grid's current observer is used
        // instead.
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
        } else {
            ChannelManagerFragment.getMyChannelGrid(runnable.listener.fragment).getViewTreeObserver().removeOnPreDrawListener(this);
        }
        ChannelManagerFragment fragment = runnable.listener.fragment;
        resetChildren(ChannelManagerFragment.getMyChannelGrid(fragment));
        resetChildren(ChannelManagerFragment.getMoreChannelContainer(fragment));
        ChannelManagerFragment.setListChanged(fragment, true);
        ChannelManagerFragment.setAnimating(fragment, false);
        // Returning true lets this frame draw, now with the reset positions.
        return true;
    }

    /**
     * Recurses so that translations on nested children are cleared too.
     */
    private static void resetChildren(ViewGroup group) {
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.setTranslationX(0);
            child.setTranslationY(0);
            if (child instanceof ViewGroup) {
                resetChildren((ViewGroup) child);
            }
        }
    }
}
