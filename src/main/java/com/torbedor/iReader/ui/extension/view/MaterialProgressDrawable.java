/*
 * Spinner drawable that strokes an arc with round caps around the centre of its bounds, optionally
 * over a faint filled disc. start creates a linear ValueAnimator that repeats forever. Each update
 * advances the rotation by a fixed step and derives the sweep from the cycle fraction, and each
 * repeat moves to the next scheme colour. draw only reads these fields. stop cancels and drops the
 * animator and resets rotation and sweep, so every start begins from the same pose. The size is
 * set from screen density at construction and can be replaced with setSizeParameters, and the
 * intrinsic size reports it to hosts.
 */
package com.torbedor.iReader.ui.extension.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * 转圈的加载进度: 一段弧线绕圆心旋转, 弧长在 20° 到 270° 之间来回变化.
 * 颜色依次取 setColorSchemeColors 的颜色, 每转一圈换一个.
 */
public class MaterialProgressDrawable extends Drawable implements Animatable {
    public static final long DURATION = 1333;

    public final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF mArcRect = new RectF();
    public int[] mColors = new int[]{0xFF333333};
    public int mColorIndex;
    public int mBackgroundColor;
    public int mWidth;
    public int mHeight;
    public float mCenterRadius;
    public float mStrokeWidth;
    public float mRotation;
    public float mSweep = 20;
    public int mAlpha = 255;
    public ValueAnimator mAnimator;

    public MaterialProgressDrawable(Context context) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // Without a context the density defaults to 1, giving a 40x40 pixel size, an 8.75 radius
        // and a 2.5 stroke.
        float density = context == null ? 1f : context.getResources().getDisplayMetrics().density;
        setSizeParameters((int) (40 * density), (int) (40 * density), 8.75f * density, 2.5f * density, 0, 0);
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setColorSchemeColors(int... colors) {
        if (colors != null && colors.length > 0) {
            mColors = colors;
            mColorIndex = 0;
        }
    }

    /** 箭头尺寸(arrowWidth/arrowHeight)不画, 只用于兼容调用 */
    public void setSizeParameters(int width, int height, float centerRadius, float strokeWidth, float arrowWidth, float arrowHeight) {
        mWidth = width;
        mHeight = height;
        mCenterRadius = centerRadius;
        mStrokeWidth = strokeWidth;
        mPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        android.graphics.Rect b = getBounds();
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        // The disc is drawn only when its colour is nonzero with nonzero alpha, and only when the
        // arc plus stroke fits within half the smaller side. For example, at density 2 the arc
        // needs 17.5 + 5 = 22.5, which is less than 40 in 80x80 bounds, so the disc is drawn with
        // radius 40.
        if (mBackgroundColor != 0 && alphaOf(mBackgroundColor) != 0 && mCenterRadius + mStrokeWidth < Math.min(b.width(), b.height()) / 2f) {
            mBgPaint.setColor(mBackgroundColor);
            // The disc's alpha is capped at 0x33 whatever mAlpha is, and it follows mAlpha below
            // that.
            mBgPaint.setAlpha(Math.min(mAlpha, 0x33));
            canvas.drawCircle(cx, cy, Math.min(b.width(), b.height()) / 2f, mBgPaint);
        }
        mArcRect.set(cx - mCenterRadius, cy - mCenterRadius, cx + mCenterRadius, cy + mCenterRadius);
        // The index is taken modulo the array length, so it stays in range for any stored value.
        mPaint.setColor(mColors[mColorIndex % mColors.length]);
        mPaint.setAlpha(mAlpha);
        canvas.drawArc(mArcRect, mRotation, mSweep, false, mPaint);
    }

    private static int alphaOf(int color) {
        // The unsigned shift leaves only the top byte, as 0 to 255. For example, 0x80FFFFFF gives
        // 128.
        return color >>> 24;
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return mAlpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        if (isRunning()) {
            return;
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(DURATION);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                // The rotation advances 6 degrees per animator update rather than per elapsed
                // time, so the spin speed follows how often updates arrive. It wraps at 360.
                mRotation = (mRotation + 6) % 360;
                // 前半程弧变长, 后半程变短
                mSweep = 20 + 250 * (f < 0.5f ? f * 2 : (1 - f) * 2);
                invalidateSelf();
            }
        });
        mAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(android.animation.Animator animation) {
                mColorIndex = (mColorIndex + 1) % mColors.length;
            }
        });
        mAnimator.start();
    }

    @Override
    public void stop() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mRotation = 0;
        mSweep = 20;
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return mAnimator != null && mAnimator.isRunning();
    }
}
