/*
 * Animates a small equalizer of bars inside a region. start runs an endless linear 0→1 animator;
 * on each frame it stores the phase and calls postInvalidate on the host view. draw, called with
 * the host's canvas, turns that phase into bar heights. setBounds only supplies the width and
 * height, and bars are placed from 0,0, so the canvas must already sit at the region's top-left
 * corner. stop cancels the animator and drops it.
 */
package effect;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 听书封面上的"正在播放"声波效果：几根竖条高低起伏。画在 setBounds 给的区域里，
 * 坐标以该区域左上角为原点；动画期间不断让宿主 View 重绘。
 */
public class BannerHelper {

    private static final int BAR_COUNT = 3;
    private static final long PERIOD = 900L;

    private final View mView;
    private final float mScale;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mBounds = new Rect();
    private ValueAnimator mAnimator;
    private float mPhase;

    public BannerHelper(View view, float scale) {
        mView = view;
        mScale = scale;
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setBounds(Rect bounds) {
        if (bounds != null) {
            mBounds.set(bounds);
        }
    }

    public void start() {
        // Returns while an animator is running, so repeated start calls do not stack animators and
        // multiply the redraws.
        if (mAnimator != null && mAnimator.isRunning()) {
            return;
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(PERIOD);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhase = (Float) animation.getAnimatedValue();
                if (mView != null) {
                    // postInvalidate, unlike invalidate, may be called off the UI thread.
                    mView.postInvalidate();
                }
            }
        });
        mAnimator.start();
    }

    public void stop() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    public void draw(Canvas canvas) {
        int w = mBounds.width();
        int h = mBounds.height();
        if (w <= 0 || h <= 0) {
            return;
        }
        // Splits the width into 2*BAR_COUNT+1 equal slots and fills the odd ones: w=70 gives gap
        // 10 and bars at 10–20, 30–40 and 50–60.
        float gap = w / (BAR_COUNT * 2f + 1f);
        float minH = h * 0.25f;
        float radius = 1f * mScale;
        for (int i = 0; i < BAR_COUNT; i++) {
            // 每根条错开三分之一周期
            double angle = 2 * Math.PI * (mPhase + i / (float) BAR_COUNT);
            // The sine is mapped to 0..1 and scales the height between a quarter of h and the full
            // h; bar bottoms sit on h, so bars grow upward. For example, h=40 ranges from 10 to
            // 40.
            float barH = minH + (h - minH) * (float) (0.5 + 0.5 * Math.sin(angle));
            float left = gap * (1 + 2 * i);
            canvas.drawRoundRect(left, h - barH, left + gap, h, radius, radius, mPaint);
        }
    }
}
