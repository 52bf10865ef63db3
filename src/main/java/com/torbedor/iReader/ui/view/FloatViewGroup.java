/*
 * Pins its single child to the bottom-right corner, raised by a fixed dimension plus however far
 * this view's bottom lies below the activity content root's bottom. It also animates that child
 * between full size and a shrunken, shifted state. setShown(true) animates the shared progress
 * field toward 1, while setShown(false) posts hideRunnable 700 ms later to animate it back to 0.
 * Both reuse one ValueAnimator, so a reversal continues from the last progress rather than
 * jumping. An offset passed to setPendingOffset only takes effect at the next layoutChild, which
 * copies it into appliedOffset, and from then on it is subtracted from every translationY set on
 * this view.
 */
package com.torbedor.iReader.ui.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

public class FloatViewGroup extends FrameLayout {
    public static final int ANIM_DURATION = 250;
    public static final float SCALE_FACTOR = 0.8f;
    public BaseFragment fragment;
    public int bottomOffset = IreaderApplication
            .getInstance()
            .getResources()
            .getDimensionPixelOffset(R.dimen.float_view_bottome_offset);
    public int childWidth = 0;
    public boolean visible = false;
    public float progress = 0;
    public int pendingOffset = 0;
    public int appliedOffset = 0;
    public ValueAnimator animator = null;

    public FloatViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FloatViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatViewGroup(Context context) {
        super(context);
    }

    /**
     * Computes this view's screen top plus its height minus the content root's screen top and
     * height, which is how far this view's bottom extends past the content root's bottom. For
     * example, a view at 100 with height 1000 and a root at 50 with height 1000 gives 50. The
     * current translationY is then subtracted so the value reflects the untranslated position.
     * With no activity the result is just minus the translation.
     */
    private int getScreenBottomOffset() {
        Activity act;
        if (getContext() instanceof Activity) {
            act = (Activity) getContext();
        } else {
            act = APP.getCurrActivity();
        }
        float offset = 0;
        if (act != null) {
            View root = act.findViewById(android.R.id.content);
            int[] location = new int[2];
            getLocationOnScreen(location);
            offset = location[1];
            if (root != null) {
                root.getLocationOnScreen(location);
                offset += getHeight() - location[1] - root.getHeight();
            }
        }

        return (int) (offset - getTranslationY());
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only the single-child case gets the custom corner placement; any other child count falls
        // back to normal FrameLayout layout.
        if (getChildCount() == 1) {
            layoutChild();
        } else {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    public void setTranslationY(float translationY) {
        // Every translation a caller asks for is shifted up by appliedOffset, so a requested 0
        // places the view appliedOffset pixels higher.
        super.setTranslationY(translationY - appliedOffset);
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public long getAnimDuration() {
        // Remaining share of the show animation, for example progress 0.4 gives 150 ms.
        return (long) ((1.0f - progress) * ANIM_DURATION);
    }

    public void layoutChild() {
        if (getChildCount() == 1) {
            int offset = bottomOffset + getScreenBottomOffset();
            View child = getChildAt(0);
            childWidth = child.getMeasuredWidth();
            // Right edge flush with this view, bottom edge lifted by offset, using the child's
            // measured size.
            child.layout(getWidth() - childWidth,
                    getHeight() - child.getMeasuredHeight() - offset,
                    getWidth(),
                    getHeight() - offset);
            // The pending offset becomes active only here, so setTranslationY calls before the
            // next layout still use the old value.
            appliedOffset = pendingOffset;
        }
    }

    public void setShown(boolean isShown) {
        if (getChildCount() == 1) {
            // Hiding is deferred by 700 ms; a show request inside that window removes the posted
            // runnable, so no animation runs at all.
            if (!isShown && visible) {
                visible = false;
                removeCallbacks(hideRunnable);
                postDelayed(hideRunnable, 700);
            } else if (isShown && !visible) {
                visible = true;
                removeCallbacks(hideRunnable);
                // Cancelling a running hide leaves progress at its last animated value, which the
                // new animation starts from.
                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                }

                if (animator == null) {
                    animator = ValueAnimator.ofFloat(0, 1.0f);
                } else {
                    // Already fully shown, so nothing is restarted.
                    if (progress == 1) {
                        return;
                    }
                    animator.setFloatValues(progress, 1.0f);
                }
                // Duration scales with the distance left, for example progress 0.5 gives 125 ms.
                animator.setDuration((long) ((1.0f - progress) * ANIM_DURATION));
                animator.removeAllUpdateListeners();
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // With childWidth 200 and progress 1, the child is scaled to 0.8, moved
                        // right by 20 + 80 = 100 and down by 20; at progress 0 it is untouched.
                        progress = (Float) animation.getAnimatedValue();
                        if (getChildCount() == 1) {
                            getChildAt(0).setTranslationX(
                                    childWidth * progress * (1.0f - SCALE_FACTOR) / 2
                                            + progress * (childWidth * SCALE_FACTOR / 2));
                            getChildAt(0).setScaleX(1.0f - progress * (1.0f - SCALE_FACTOR));
                            getChildAt(0).setScaleY(1.0f - progress * (1.0f - SCALE_FACTOR));
                            getChildAt(0).setTranslationY(childWidth * progress * (1.0f - SCALE_FACTOR) / 2);
                        }
                    }
                });
                animator.start();
            }
        }
    }

    public void setPendingOffset(int pendingOffset) {
        this.pendingOffset = pendingOffset;
    }

    /**
     * Runs after the 700 ms delay and animates progress from its current value down to 0, with a
     * duration proportional to it, for example 250 ms from 1 and 100 ms from 0.4. The update math
     * matches the show animation, so the child retraces the same path in reverse.
     */
    public Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            if (animator == null) {
                animator = ValueAnimator.ofFloat(1.0f, 0);
            } else {
                animator.setFloatValues(progress, 0);
            }
            animator.setDuration((long) (progress * ANIM_DURATION));
            animator.removeAllUpdateListeners();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (Float) animation.getAnimatedValue();
                    if (getChildCount() == 1) {
                        getChildAt(0).setTranslationX(
                                childWidth * progress * (1.0f - SCALE_FACTOR) / 2
                                        + progress * (childWidth * SCALE_FACTOR / 2));
                        getChildAt(0).setScaleX(1.0f - progress * (1.0f - SCALE_FACTOR));
                        getChildAt(0).setScaleY(1.0f - progress * (1.0f - SCALE_FACTOR));
                        getChildAt(0).setTranslationY(childWidth * progress * (1.0f - SCALE_FACTOR) / 2);
                    }
                }
            });
            animator.start();
        }
    };
}
