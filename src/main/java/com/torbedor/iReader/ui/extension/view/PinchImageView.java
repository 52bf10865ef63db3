/*
 * Full-screen image viewer that draws its drawable through an image matrix. updateMatrix builds
 * that matrix from fitScale, the largest scale that fits the whole drawable inside the view, times
 * mScaleAdjust, plus a centring offset and the pan mTransX/mTransY. Pinch changes go through
 * setScaleAdjust, which clamps the scale and tells the listener when the zoomed state flips.
 * Double tap and a release below scale 1 animate through animateScale. Scrolling pans only while
 * zoomed, and a single tap calls dismiss. When an open animation is configured, the first layout
 * places the image at the thumbnail's scale and offset and animates it to scale 1 before calling
 * onImageViewShow. dismiss runs the reverse before calling onImageViewDismiss.
 */
package com.torbedor.iReader.ui.extension.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 看大图: 图片先按屏幕居中铺满(缩放 1), 双指缩放 1 到 4 倍, 放大后可拖动, 双击在 1 和 2.5 倍间切换, 单击关闭.
 * 从书页里的缩略图打开时(hasOpenAnim), 显示时从缩略图的位置和大小放大出来, 关闭时缩回去.
 * mScaleAdjust 是当前缩放, mStartingScale 是铺满时的缩放(1); 两者相等说明没有放大.
 */
public class PinchImageView extends ImageView {
    public static final float MAX_SCALE = 4f;
    public static final float DOUBLE_TAP_SCALE = 2.5f;
    public static final long ANIM_DURATION = 250;

    public interface onImageViewStateChangeListener {
        void onImageViewDismiss();

        void onShareHide();

        void onShareShow();

        void onImageViewShow();
    }

    public float mStartingScale = 1f;
    public float mScaleAdjust = 1f;
    /** 缩略图相对原图的缩放(缩略图宽/图宽), 除以 fitScale() 即开合动画的起点/终点 */
    public float mInitialScale = 1f;
    /**
     * These hold the thumbnail's centre in view coordinates. Subtracting half the view size turns
     * them into a pan offset from the view centre.
     */
    public float mStartX, mStartY;
    public float mTransX, mTransY;
    public boolean mHasOpenAnim;
    public boolean mNeedAnimationOnShow;
    public boolean mShown;
    public Rect mImageViewRect;
    public Bitmap mBgNinePath;
    public onImageViewStateChangeListener mListener;
    public final Matrix mMatrix = new Matrix();
    public final RectF mTmpRect = new RectF();
    public ScaleGestureDetector mScaleDetector;
    public GestureDetector mGestureDetector;
    public ValueAnimator mAnimator;

    public PinchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The gesture factor is multiplied onto the current scale. For example, 1.5
                // followed by 1.2 gives 1.8 before clamping.
                setScaleAdjust(mScaleAdjust * detector.getScaleFactor());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                dismiss();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // When zoomed, a double tap goes back to the starting scale, which also re-centres
                // the pan. Otherwise it zooms to 2.5.
                animateScale(mScaleAdjust > mStartingScale ? mStartingScale : DOUBLE_TAP_SCALE, null);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (mScaleAdjust > mStartingScale) {
                    // The scroll distances are positive when the finger moves left or up, so
                    // subtracting them makes the image follow the finger.
                    mTransX -= dx;
                    mTransY -= dy;
                    updateMatrix();
                    return true;
                }
                return false;
            }
        });
    }

    public void setisHasOpenAnim(boolean hasOpenAnim) {
        mHasOpenAnim = hasOpenAnim;
    }

    public void setisNeedAnimationOnShow(boolean need) {
        mNeedAnimationOnShow = need;
    }

    public void setImageViewRect(Rect rect) {
        mImageViewRect = rect;
    }

    public void setImageViewBgNinePath(Bitmap bitmap) {
        mBgNinePath = bitmap;
    }

    public void setStartingPosition(float x, float y) {
        mStartX = x;
        mStartY = y;
    }

    public void setInitalScale(float scale) {
        mInitialScale = scale;
    }

    public void setonImageViewStateChangeListener(onImageViewStateChangeListener listener) {
        mListener = listener;
    }

    /** 铺满屏幕时图的缩放 */
    private float fitScale() {
        Drawable d = getDrawable();
        // Scale 1 is used when there is no drawable with a size, or before layout.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0) {
            return 1f;
        }
        // For example, a 2000x1000 drawable in a 1080x1920 view gives min(0.54, 1.92) = 0.54,
        // which shows the image at 1080x540.
        return Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
    }

    private void updateMatrix() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        float s = fitScale() * mScaleAdjust;
        float w = d.getIntrinsicWidth() * s;
        float h = d.getIntrinsicHeight() * s;
        // 放大时不让图离开屏幕边, 铺满时居中; 比铺满小(开合动画中)时不限制
        float maxX = Math.max(0, (w - getWidth()) / 2);
        float maxY = Math.max(0, (h - getHeight()) / 2);
        // Below the starting scale, during the open and close animations, the pan is left
        // unclamped so the image can sit over the thumbnail.
        if (mScaleAdjust >= mStartingScale) {
            mTransX = Math.max(-maxX, Math.min(maxX, mTransX));
            mTransY = Math.max(-maxY, Math.min(maxY, mTransY));
        }
        mMatrix.setScale(s, s);
        mMatrix.postTranslate((getWidth() - w) / 2 + mTransX, (getHeight() - h) / 2 + mTransY);
        setImageMatrix(mMatrix);
    }

    private void setScaleAdjust(float scale) {
        boolean wasZoomed = mScaleAdjust > mStartingScale;
        // The upper clamp is MAX_SCALE. The lower clamp is the thumbnail scale or 1, whichever is
        // smaller, so a pinch can shrink the image only down to the thumbnail size. For example, a
        // ratio of 0.2 with fitScale 0.54 gives a floor of about 0.37.
        mScaleAdjust = Math.max(Math.min(scale, MAX_SCALE), Math.min(mInitialScale / fitScale(), mStartingScale));
        boolean zoomed = mScaleAdjust > mStartingScale;
        // The listener hears only a crossing of the starting scale, so it gets one call per change
        // rather than one per frame.
        if (mListener != null && wasZoomed != zoomed) {
            if (zoomed) {
                mListener.onShareHide();
            } else {
                mListener.onShareShow();
            }
        }
        updateMatrix();
    }

    private void animateScale(float to, final Runnable end) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        final float fromX = mTransX, fromY = mTransY;
        // Animating back to the starting scale also animates the pan to 0. Any other target keeps
        // the pan, and updateMatrix clamps it as the scale changes.
        final float toX = to == mStartingScale ? 0 : fromX;
        final float toY = to == mStartingScale ? 0 : fromY;
        mAnimator = ValueAnimator.ofFloat(mScaleAdjust, to);
        mAnimator.setDuration(ANIM_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                mTransX = fromX + (toX - fromX) * f;
                mTransY = fromY + (toY - fromY) * f;
                setScaleAdjust((Float) animation.getAnimatedValue());
            }
        });
        if (end != null) {
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    end.run();
                }
            });
        }
        mAnimator.start();
    }

    /** 缩略图中心相对屏幕中心的偏移, 开合动画用 */
    private void moveToStartingPosition() {
        mTransX = mStartX - getWidth() / 2f;
        mTransY = mStartY - getHeight() / 2f;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // mShown makes this branch run once, at the first layout where the view has a width,
        // because fitScale needs that width.
        if (!mShown && getWidth() > 0) {
            mShown = true;
            if (mHasOpenAnim && mNeedAnimationOnShow && mImageViewRect != null) {
                // The image starts at the thumbnail's size relative to the fitted size. This is
                // set directly rather than through setScaleAdjust, and then it animates up to the
                // starting scale.
                mScaleAdjust = mInitialScale / fitScale();
                moveToStartingPosition();
                updateMatrix();
                animateScale(mStartingScale, new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onImageViewShow();
                        }
                    }
                });
            } else {
                updateMatrix();
                if (mListener != null) {
                    mListener.onImageViewShow();
                }
            }
        } else if (changed) {
            // Later layout changes rebuild the matrix for the new size.
            updateMatrix();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // The superclass stores the new drawable first, so fitScale and the matrix see its size.
        updateMatrix();
    }

    /** 关闭: 从缩略图打开的缩回缩略图的位置再通知 */
    public void dismiss() {
        final Runnable done = new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onImageViewDismiss();
                }
            }
        };
        if (mHasOpenAnim && mImageViewRect != null && getWidth() > 0) {
            float target = mInitialScale / fitScale();
            // The pan starts from the centre, and the animator then moves it linearly from 0 to
            // the thumbnail offset.
            mTransX = 0;
            mTransY = 0;
            // A running double-tap or open animator is cancelled so its updates do not overwrite
            // the closing values.
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            final float from = mScaleAdjust;
            final float toX = mStartX - getWidth() / 2f, toY = mStartY - getHeight() / 2f;
            mAnimator = ValueAnimator.ofFloat(0f, 1f);
            mAnimator.setDuration(ANIM_DURATION);
            final float to = target;
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float f = (Float) animation.getAnimatedValue();
                    // mScaleAdjust is written directly here, which skips clamping and the share
                    // show and hide callbacks.
                    mScaleAdjust = from + (to - from) * f;
                    mTransX = toX * f;
                    mTransY = toY * f;
                    updateMatrix();
                }
            });
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    done.run();
                }
            });
            mAnimator.start();
        } else {
            done.run();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // A release while the image is smaller than the fitted size springs it back to scale 1.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mScaleAdjust < mStartingScale) {
            animateScale(mStartingScale, null);
        }
        // Every event is consumed, so both detectors receive complete gesture sequences.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 开合动画中(比铺满小)在图的下面画缩略图的边框
        Drawable d = getDrawable();
        // This branch runs only below the starting scale. mMatrix still holds the last matrix from
        // updateMatrix, so the frame bitmap is stretched over the drawable's current on-screen
        // bounds before the image is drawn on top.
        if (mBgNinePath != null && !mBgNinePath.isRecycled() && d != null && mScaleAdjust < mStartingScale) {
            mTmpRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mMatrix.mapRect(mTmpRect);
            canvas.drawBitmap(mBgNinePath, null, mTmpRect, null);
        }
        super.onDraw(canvas);
    }
}
