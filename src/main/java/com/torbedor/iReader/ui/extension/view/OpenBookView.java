/*
 * Animates a cover bitmap between a source rectangle and the view's full bounds. startAnim records
 * the source rectangle and runs the progress from 0 to 1. endAnim rebuilds the rectangle at the
 * point given to setFirstPoint, with a caller-supplied size, and runs the progress from 1 to 0.
 * onDraw linearly interpolates each edge between the rectangle and the view bounds by the
 * progress. Only one animator is live, because run cancels the previous one. A closing run that
 * ends without being cancelled hides the view. clearCache cancels the run, drops the cover and
 * point, and hides the view.
 */
package com.torbedor.iReader.ui.extension.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import book.BookState;

/**
 * 打开书籍动画：封面从书架上的位置放大到全屏（startAnim），关闭时从全屏缩回起点（endAnim）。
 */
public class OpenBookView extends View {

    private static final long DURATION = 400L;

    private Bitmap mCover;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF mFrom = new RectF();
    private final RectF mDraw = new RectF();
    private Point mFirstPoint;
    private float mProgress;
    private ValueAnimator mAnimator;

    public OpenBookView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void setFirstPoint(Point point) {
        mFirstPoint = point;
    }

    public boolean isFirstPointSetted() {
        return mFirstPoint != null;
    }

    /**
     * 从 (left, top, width, height) 放大到全屏；path 为打开书籍的路径，仅用于标记当前封面。
     */
    public void startAnim(Animator.AnimatorListener listener, Bitmap cover, float width, float height, float left, float top, String path) {
        // A null cover keeps the previous one, so a close can reuse the bitmap from the open.
        if (cover != null) {
            mCover = cover;
        }
        mFrom.set(left, top, left + width, top + height);
        setTag(path);
        setVisibility(VISIBLE);
        run(0f, 1f, listener);
    }

    /** 关闭书籍时缩回起点；起点取 setFirstPoint 设定的位置，尺寸沿用打开时的封面大小 */
    public void endAnim(Animator.AnimatorListener listener, BookState state) {
        // The size comes from mFrom, which is the last rectangle built by startAnim or an earlier
        // endAnim.
        endAnim(listener, null, mFrom.width(), mFrom.height(), state == null ? null : state.filePath);
    }

    public void endAnim(Animator.AnimatorListener listener, Bitmap cover, float width, float height, String path) {
        if (cover != null) {
            mCover = cover;
        }
        // Without a first point, mFrom stays as it was, and the cover shrinks back to that
        // rectangle.
        if (mFirstPoint != null) {
            mFrom.set(mFirstPoint.x, mFirstPoint.y, mFirstPoint.x + width, mFirstPoint.y + height);
        }
        if (path != null) {
            setTag(path);
        }
        setVisibility(VISIBLE);
        run(1f, 0f, listener);
    }

    private void run(float from, float to, Animator.AnimatorListener listener) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(from, to);
        mAnimator.setDuration(DURATION);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // The direction alone marks a run as closing, since only endAnim passes a target below the
        // start.
        final boolean closing = to < from;
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // A cancel is followed by onAnimationEnd, so this flag keeps a close that was
            // cancelled or replaced by a new run from hiding the view.
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (closing && !mCancelled) {
                    setVisibility(GONE);
                }
            }
        });
        if (listener != null) {
            mAnimator.addListener(listener);
        }
        mAnimator.start();
    }

    /** 释放封面位图和起点，下次打开重新设定 */
    public void clearCache() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mCover = null;
        mFirstPoint = null;
        mProgress = 0f;
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCover == null || mCover.isRecycled()) {
            return;
        }
        float p = mProgress;
        // For example, from (100,200,200,350) in a 1080x1920 view at p=0.5, the cover is drawn at
        // left 50, top 100, right 640 and bottom 1135.
        mDraw.set(mFrom.left * (1 - p), mFrom.top * (1 - p),
                mFrom.right + (getWidth() - mFrom.right) * p, mFrom.bottom + (getHeight() - mFrom.bottom) * p);
        canvas.drawBitmap(mCover, null, mDraw, mPaint);
    }
}
