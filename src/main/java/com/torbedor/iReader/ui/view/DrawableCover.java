/*
 * Drawable that paints a default bitmap and, once a cover bitmap is available, the cover over it
 * in the same bounds, with the cover's alpha scaled by mCoverAlpha. setCover swaps the cover
 * instantly, setCoverAnim runs a ValueAnimator that moves mCoverAlpha from 0 to 1 and redraws on
 * each step, and resetAnim returns to the default image. Each of them cancels any running fade
 * first, so only one animator writes mCoverAlpha at a time. A single Paint serves both bitmaps,
 * and its alpha is set again on each draw from the overall alpha given to setAlpha.
 */
package com.torbedor.iReader.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * 书封：无封面时画默认图，封面到达后淡入显示
 */
public class DrawableCover extends Drawable {
    public static final int FADE_DURATION = 300;

    public Context mContext;
    /** Shown on the default image when there is no cover; may be null. */
    public String mTitle;
    public Bitmap mDefaultBitmap;
    public BitmapDrawable mCoverDrawable;
    /** Free for the caller, e.g. the cover's cache key. */
    public String mCoverPath;
    public int mType;
    /** 0..1: how far the cover has faded in over the default image. */
    public float mCoverAlpha = 1f;
    public ValueAnimator mAnimator;
    public Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Overall alpha, 0..255, that both bitmaps are scaled by.
     */
    private int mAlpha = 255;

    public DrawableCover(Context context, String title, Bitmap defaultBitmap, Bitmap cover, int type) {
        mContext = context;
        mTitle = title;
        mDefaultBitmap = defaultBitmap;
        mType = type;
        setCover(cover);
    }

    public BitmapDrawable getCoverDrawable() {
        return mCoverDrawable;
    }

    /**
     * Shows cover at once; an invalid bitmap clears the cover.
     */
    public void setCover(Bitmap cover) {
        cancelAnim();
        // A null or recycled bitmap counts as no cover.
        mCoverDrawable = isValid(cover) ? new BitmapDrawable(mContext == null ? null : mContext.getResources(), cover) : null;
        // Back at 1, an instant cover draws fully opaque and the default image is no longer drawn
        // beneath it.
        mCoverAlpha = 1f;
        invalidateSelf();
    }

    /**
     * Fades cover in over the default image, redrawing view on each step.
     */
    public void setCoverAnim(Bitmap cover, final View view) {
        setCover(cover);
        // No valid cover means there is nothing to fade; the default image stays.
        if (mCoverDrawable == null) {
            return;
        }
        // Set before the animator starts, so frames drawn before the first update show only the
        // default image.
        mCoverAlpha = 0f;
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(FADE_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCoverAlpha = (Float) animation.getAnimatedValue();
                invalidateSelf();
                if (view != null) {
                    // invalidateSelf does nothing without a drawable callback, so the given host
                    // view is also redrawn.
                    view.invalidate();
                }
            }
        });
        mAnimator.start();
    }

    /**
     * Drops the cover and any running fade, back to the default image (for a recycled row).
     */
    public void resetAnim(View view) {
        cancelAnim();
        mCoverDrawable = null;
        mCoverAlpha = 1f;
        invalidateSelf();
        if (view != null) {
            view.invalidate();
        }
    }

    public void resetDefaultBitmap(Bitmap bitmap) {
        mDefaultBitmap = bitmap;
        invalidateSelf();
    }

    private void cancelAnim() {
        if (mAnimator != null) {
            // Cancelled before it is dropped, so an old fade cannot keep writing mCoverAlpha for a
            // replaced cover.
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private static boolean isValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The default image is drawn under the cover only when there is no cover or while it fades
        // in.
        if (mCoverDrawable == null || mCoverAlpha < 1f) {
            if (isValid(mDefaultBitmap)) {
                mPaint.setAlpha(mAlpha);
                canvas.drawBitmap(mDefaultBitmap, null, bounds, mPaint);
            }
        }
        if (mCoverDrawable != null && isValid(mCoverDrawable.getBitmap())) {
            // With overall alpha 255 and mCoverAlpha 0.4, the cover draws at 102 over a default at
            // 255.
            mPaint.setAlpha((int) (mAlpha * mCoverAlpha));
            canvas.drawBitmap(mCoverDrawable.getBitmap(), null, bounds, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the alpha values and fades can leave pixels partly
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Size comes from the default bitmap only; -1 means no intrinsic size, so the host view
        // decides.
        return isValid(mDefaultBitmap) ? mDefaultBitmap.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return isValid(mDefaultBitmap) ? mDefaultBitmap.getHeight() : -1;
    }
}
