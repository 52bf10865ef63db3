/*
 * Sets a View's translationY directly on every animation frame instead of filling the
 * Transformation, so the view stays where the last frame left it.
 */
package app.effect;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 把 View 的 translationY 从 from 渐变到 to（直接改属性，动画结束后位置保持）
 */
public class CustomAnimation extends Animation {

    private final View mView;
    private final float mFrom;
    private final float mTo;

    public CustomAnimation(View view, float from, float to) {
        mView = view;
        mFrom = from;
        mTo = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend of the two values: from 0 to 100 at time 0.25 gives 25. An overshooting
        // interpolator can push the value past either end.
        mView.setTranslationY(mFrom + (mTo - mFrom) * interpolatedTime);
    }
}
