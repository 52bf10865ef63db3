/*
 * Treats its second child as a header whose vertical scroll is animated over 200 ms, either back
 * to 0 or from 0 to a target. A single ValueAnimator and the closing flag record which direction
 * is running, with closing true for the move toward 0 and false for the move toward a target. A
 * new request either leaves a same-direction animation alone or cancels the opposite one and
 * starts from the header's current scroll.
 */
package com.torbedor.iReader.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class LibraryFrameLayout extends FrameLayout {
    public boolean closing = true;
    public ValueAnimator animator;
    public static final int ANIM_DURATION = 200;

    public LibraryFrameLayout(Context context) {
        super(context);
    }

    public LibraryFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LibraryFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True only with at least two children and the header's scrollY at exactly 0.
     */
    public boolean isScrolledToTop() {
        int count = getChildCount();
        if (count < 2) {
            return false;
        }
        View headerView = getChildAt(1);
        if (headerView.getScrollY() == 0) {
            return true;
        }
        return false;
    }

    public void scrollChildTo(final int tarY) {
        if (getChildCount() < 2) {
            return;
        }
        final View header = getChildAt(1);
        if (header == null) {
            return;
        }
        if (tarY == 0) { // 展开
            // A running animation toward 0 is left to finish; one heading to a target is cancelled
            // and replaced, starting from wherever it stopped.
            if (header.getScrollY() != 0) {
                if (animator != null && animator.isRunning()) {
                    if (closing) {
                        return;
                    } else {
                        animator.cancel();
                    }
                }
                closing = true;
                animator = ValueAnimator.ofInt(header.getScrollY(), 0);

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int y = (Integer) animation.getAnimatedValue();
                        header.scrollTo(0, y);
                    }
                });
                animator.setDuration(ANIM_DURATION);
                animator.start();
            }
        } else { // 收起
            // This branch only starts while the header sits at 0, so a partly scrolled header
            // ignores it. A running animation toward 0 is cancelled, while one already heading to
            // a target is kept.
            if (header.getScrollY() == 0) {
                if (animator != null && animator.isRunning()) {
                    if (closing) {
                        animator.cancel();
                    } else {
                        return;
                    }
                }
                closing = false;
                // For example, tarY 120 scrolls the header's content up by 120 pixels.
                animator = ValueAnimator.ofInt(header.getScrollY(), tarY);

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int y = (Integer) animation.getAnimatedValue();
                        header.scrollTo(0, y);
                    }
                });
                animator.setDuration(ANIM_DURATION);
                animator.start();
            }
        }
    }
}
