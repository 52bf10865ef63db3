/*
 * Circular progress view. setProgress clamps the target to 0..1, then either applies it at once or
 * animates from the current progress over ANIM_DURATION ms. Every value, whether an animation
 * frame or a direct set, passes through applyProgress, which stores it, redraws and reports it to
 * the listener. onDraw paints a faint full ring and then the progress arc over it.
 */
package com.torbedor.iReader.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆弧进度（0..1）：新进度平滑走到位，每一步通知监听
 */
public class SmoothProgressArc extends View {

    public interface OnProgressChangeListener {
        void onProgressChange(float smoothProgress);
    }

    public static final long ANIM_DURATION = 600;

    public float progress;
    public ValueAnimator animator;
    public OnProgressChangeListener listener;
    public Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public RectF arcRect = new RectF();

    public SmoothProgressArc(Context context) {
        this(context, null);
    }

    public SmoothProgressArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 3 dp in pixels, for example 9 px at density 3.
        float stroke = 3 * context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0x1A000000);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(0xFFE8554D);
    }

    public float getProgress() {
        return progress;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(float target) {
        setProgress(target, true);
    }

    /**
     * Values are clamped to 0..1. Without animation the listener hears the new value once.
     */
    public void setProgress(float target, boolean animate) {
        target = Math.max(0f, Math.min(1f, target));
        // A running animation is cancelled first so two animators never write progress at once.
        // The new one starts wherever the cancelled one stopped.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animate) {
            applyProgress(target);
            return;
        }
        // Starts from the current progress field, so retargeting mid-animation carries on
        // smoothly. Animating to the value already held still runs for the full duration and fires
        // updates.
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(ANIM_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyProgress((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void applyProgress(float value) {
        progress = value;
        invalidate();
        if (listener != null) {
            listener.onProgressChange(value);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rect is inset by the whole stroke width because half of a stroke lies outside its
        // path; this keeps the ring inside the view.
        float inset = arcPaint.getStrokeWidth();
        arcRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(arcRect, 0, 360, false, trackPaint);
        // -90 puts the start at 12 o'clock, and the sweep is 360 * progress, so 0.25 draws a
        // 90-degree clockwise quarter.
        canvas.drawArc(arcRect, -90, 360 * progress, false, arcPaint);
    }
}
