/*
 * An ImageView that flips itself 180 degrees over 300 ms. startSpinning animates rotation from 0
 * to 1, and stopSpinning animates it back from 1 to 0. onDraw rotates the canvas by rotation × 180
 * degrees around the view's centre. The inner Animation applies no Transformation of its own; it
 * only writes the rotation field and invalidates the view.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * 可旋转180度的图片控件
 */
public class RotateMagazineImageView extends ImageView {
    public MagazineRotateAnimation spinAnimation;
    public float rotation;
    public boolean spinning = false;

    public RotateMagazineImageView(Context context) {
        super(context);
        initAnimation();
    }

    public RotateMagazineImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimation();
    }

    private void initAnimation() {
        spinAnimation = new MagazineRotateAnimation();
        spinAnimation.setDuration(300);
    }

    public void startSpinning() {
        spinning = true;
        // Any flip still running is cancelled so the same animation object can restart from its
        // beginning.
        this.clearAnimation();
        startAnimation(spinAnimation);
    }

    public void stopSpinning() {
        spinning = false;
        this.clearAnimation();
        startAnimation(spinAnimation);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // For example, a rotation of 0.5 turns the image 90 degrees about its centre.
        canvas.rotate(rotation * 180.0f, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
    }

    public class MagazineRotateAnimation extends Animation {
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // A linear interpolator makes the angle grow in step with elapsed time.
            setInterpolator(new LinearInterpolator());
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            if (spinning) {
                setRotationAngle(RotateMagazineImageView.this, interpolatedTime);
            } else {
                // The reverse run maps progress to 1 - t: at t = 0.25 the rotation is 0.75, or 135
                // degrees.
                setRotationAngle(RotateMagazineImageView.this, 1.0f - interpolatedTime);
            }
            invalidate();
        }
    }

    /**
     * Returns the value it stored, unchanged.
     */
    public static float setRotationAngle(RotateMagazineImageView rotateMagazineImageView, float rotation) {
        rotateMagazineImageView.rotation = rotation;
        return rotation;
    }

    public static boolean isSpinning(RotateMagazineImageView rotateMagazineImageView) {
        return rotateMagazineImageView.spinning;
    }
}
