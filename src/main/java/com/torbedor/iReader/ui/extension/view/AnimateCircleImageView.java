/*
 * Extends the avatar frame view with a default image, a fade-in and a colour mask. setImageBitmap
 * swaps in mDefBitmap when given a null bitmap; when asked to animate a real bitmap, it raises
 * image alpha from 0 to 255 over 300 ms. onDraw paints the avatar, then covers it with a filled
 * circle in the mask colour when one is set.
 */
package com.torbedor.iReader.ui.extension.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.torbedor.iReader.uploadicon.AvatartFrameView;

/**
 * 圆形头像(可带头像框): 没有图时显示默认图, 从网络来的图淡入; maskColor 非 0 时在头像上盖一层颜色(夜间/主题).
 */
public class AnimateCircleImageView extends AvatartFrameView {
    public static final long FADE_DURATION = 300;

    public int mMaskColor;
    public Bitmap mDefBitmap;
    public Paint mMaskPaint;
    public ValueAnimator mFadeAnimator;

    public AnimateCircleImageView(Context context) {
        super(context, false);
    }

    public AnimateCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaskColor(int color) {
        mMaskColor = color;
        if (mMaskPaint == null) {
            mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        mMaskPaint.setColor(color);
        invalidate();
    }

    public void setDefBitmap(int resId) {
        mDefBitmap = resId == 0 ? null : BitmapFactory.decodeResource(getResources(), resId);
        // The default is shown right away only if the view holds no bitmap yet, so it never
        // replaces a real image.
        if (mBitmap == null && mDefBitmap != null) {
            super.setImageBitmap(mDefBitmap);
        }
    }

    /** bitmap 为空时显示默认图; animate 时淡入 */
    public void setImageBitmap(Bitmap bitmap, boolean animate) {
        // A running fade is cancelled first so it can't keep changing alpha on the newly set
        // image.
        if (mFadeAnimator != null) {
            mFadeAnimator.cancel();
        }
        super.setImageBitmap(bitmap == null ? mDefBitmap : bitmap);
        // Only a real bitmap fades in; the default image or an unanimated change is shown at full
        // alpha.
        if (animate && bitmap != null) {
            mFadeAnimator = ValueAnimator.ofInt(0, 255);
            mFadeAnimator.setDuration(FADE_DURATION);
            mFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The animated int runs from 0 to 255, the same range setImageAlpha takes.
                    setImageAlpha((Integer) animation.getAnimatedValue());
                }
            });
            mFadeAnimator.start();
        } else {
            setImageAlpha(255);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Colour 0 means no mask, and the paint only exists after setMaskColor has been called.
        if (mMaskColor != 0 && mMaskPaint != null) {
            // The radius is half the shorter side, centred on the view; for example, a 120 by 100
            // view gets radius 50 at (60, 50). The alpha of the mask colour decides how much of
            // the avatar shows through.
            float r = Math.min(getWidth(), getHeight()) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, mMaskPaint);
        }
    }
}
