/*
 * Draws a row of three filled circles whose sizes pulse one after another, driven by a linear
 * animator that repeats forever. startBallAnimation creates the animator. Each update stores its
 * value as a phase in [0,1] and requests a redraw. onDraw turns that phase into a scale for each
 * ball, offsetting each ball by a third of a cycle. onMeasure reports the row's natural size plus
 * padding. stopBallAnimation, also called on detach from the window, cancels the animator and
 * drops it.
 */
package com.torbedor.iReader.ui.extension.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.torbedor.iReader.tools.Util;

/**
 * 加载中的三个小球：依次放大缩小，循环播放
 */
public class BallProgressBar extends View {

    private static final int BALL_COUNT = 3;
    private static final long CYCLE_MS = 900;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mRadius;
    private final int mGap;
    private ValueAnimator mAnimator;
    private float mPhase;

    public BallProgressBar(Context context) {
        this(context, null);
    }

    public BallProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xFFE8554D);
        mRadius = Util.dipToPixel2(4);
        mGap = Util.dipToPixel2(6);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The natural width is three diameters plus two gaps plus horizontal padding. For example,
        // a radius of 4 and a gap of 6 give 24 + 12 = 36 before padding. resolveSize then lets an
        // exact or at-most spec override it.
        int w = BALL_COUNT * mRadius * 2 + (BALL_COUNT - 1) * mGap + getPaddingLeft() + getPaddingRight();
        int h = mRadius * 2 + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int total = BALL_COUNT * mRadius * 2 + (BALL_COUNT - 1) * mGap;
        // The row is centred in the actual width, which can differ from the measured one, and x
        // starts at the first ball's centre, one radius in from the row's left edge.
        float x = (getWidth() - total) / 2f + mRadius;
        float y = getHeight() / 2f;
        for (int i = 0; i < BALL_COUNT; i++) {
            // 每个球相差 1/3 周期，缩放在 0.4~1 之间
            float p = (mPhase + (float) i / BALL_COUNT) % 1f;
            // The absolute sine gives a single bump per cycle for each ball. For example, at phase
            // 0, ball 0 has p=0 and scale 0.4, while balls 1 and 2 have p=1/3 and p=2/3, where sin
            // is about 0.866, so their scale is about 0.92.
            float scale = 0.4f + 0.6f * (float) Math.abs(Math.sin(Math.PI * p));
            canvas.drawCircle(x, y, mRadius * scale, mPaint);
            x += mRadius * 2 + mGap;
        }
    }

    public void startBallAnimation() {
        // An animator that is already running is kept, so repeated starts do not stack update
        // listeners.
        if (mAnimator != null && mAnimator.isRunning()) {
            return;
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(CYCLE_MS);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhase = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public void stopBallAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopBallAnimation();
        super.onDetachedFromWindow();
    }
}
