/*
 * Ring countdown view: start builds a linear ValueAnimator from 0 to 360 degrees over mTime
 * seconds, each frame stores the angle in mSweep and redraws, and onDraw paints a faint full ring
 * with the progress arc on top. mState tracks START, PAUSE and FINISH, so pause and resume act
 * only from the matching state.
 */
package com.seltalia.fairyland.ui.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.seltalia.fairyland.ui.widgets.countdowntimer.ITimerSupport;
import com.seltalia.fairyland.ui.widgets.countdowntimer.TimerState;

/**
 * 圆环倒计时：time 秒内圆环走满一圈，走满时回调 OnLoadingFinishListener。
 * reset 从头开始计时；stop/pause 停在当前位置。
 */
public class CountDownView extends View implements ITimerSupport {

    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /**
     * Countdown length in seconds; setTime clamps zero and negatives to 1.
     */
    private int mTime = 30;//秒
    private float mSweep;
    private ValueAnimator mAnimator;
    private TimerState mState = TimerState.FINISH;
    private OnLoadingFinishListener mListener;

    public CountDownView(Context context) {
        this(context, null);
    }

    public CountDownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The stroke is 3 dp converted to pixels, e.g. 6 px at density 2.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        mBgPaint.setStyle(Paint.Style.STROKE);
        mBgPaint.setStrokeWidth(stroke);
        mBgPaint.setColor(Color.parseColor("#33FFFFFF"));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(Color.parseColor("#FFE04B"));
    }

    public interface OnLoadingFinishListener {
        void finish();
    }

    public void setOnLoadingFinishListener(OnLoadingFinishListener listener) {
        this.mListener = listener;
    }

    public void setTime(int time) {
        // Takes effect on the next start; a running animation keeps its duration.
        this.mTime = time > 0 ? time : 1;
    }

    public TimerState getState() {
        return mState;
    }

    @Override
    public void start() {
        // Cancelling any previous animator first means a restart never leaves two animators
        // driving mSweep.
        cancelAnimator();
        mSweep = 0;
        mAnimator = ValueAnimator.ofFloat(0f, 360f);
        // E.g. 30 s gives 30000 ms, so the arc grows 12 degrees per second.
        mAnimator.setDuration(mTime * 1000L);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(animation -> {
            mSweep = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // cancel() also triggers onAnimationEnd; this flag keeps a cancelled run, from a
            // restart or a detach, from firing the finish callback.
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCanceled) {
                    return;
                }
                mState = TimerState.FINISH;
                if (mListener != null) {
                    mListener.finish();
                }
            }
        });
        mState = TimerState.START;
        mAnimator.start();
    }

    @Override
    public void pause() {
        // Only a running timer can pause; calling it while paused or finished does nothing.
        if (mAnimator != null && mState == TimerState.START) {
            mAnimator.pause();
            mState = TimerState.PAUSE;
        }
    }

    @Override
    public void resume() {
        if (mAnimator != null && mState == TimerState.PAUSE) {
            mAnimator.resume();
            mState = TimerState.START;
        }
    }

    @Override
    public void reset() {
        start();
    }

    @Override
    public void stop() {
        pause();
    }

    private void cancelAnimator() {
        // Update listeners are removed so the cancelled animator stops writing mSweep and
        // invalidating the view.
        if (mAnimator != null) {
            mAnimator.removeAllUpdateListeners();
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimator();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the whole stroke inside the view, e.g. a 6 px stroke
        // is inset 3 px on each side.
        float half = mBgPaint.getStrokeWidth() / 2;
        mRect.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawArc(mRect, 0, 360, false, mBgPaint);
        // The start angle of -90 degrees puts the arc's start at twelve o'clock, and it grows
        // clockwise by mSweep.
        canvas.drawArc(mRect, -90, mSweep, false, mProgressPaint);
    }
}
