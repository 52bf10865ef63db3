/*
 * Progress animation driven by drawing instead of a timer. start records the start time and
 * reports progress 0; the host view must call update from each draw, which maps elapsed time
 * through the interpolator, reports the value and, until the time is up, schedules another frame.
 * When time runs out it reports the final value, marks itself finished and calls onEnd once;
 * cancel stops it without calling onEnd. Subclasses override onProgress and onEnd.
 */
package anim;

import android.os.SystemClock;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * 随绘制推进的进度动画：start() 记下开始时间，宿主 View 每次绘制时调用 update()，
 * 按经过时间与插值器算出 0~1 的进度交给 onProgress，到时后报 onEnd。
 */
public class BaseDatabase {

    private long mDuration = 300;
    private Interpolator mInterpolator;
    private long mStartTime = -1;
    private boolean mFinished = true;

    public void setDuration(long duration) {
        // Negative durations are clamped to 0, which makes the next update finish at once.
        mDuration = Math.max(0, duration);
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public void start() {
        mStartTime = SystemClock.uptimeMillis();
        mFinished = false;
        // Reports 0 right away so the first frame can draw the starting state before any update.
        onProgress(0f);
    }

    public void update(View view) {
        // Does nothing before start, after the end or after cancel.
        if (mFinished || mStartTime < 0) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - mStartTime;
        // E.g. duration 300 and 150 ms elapsed gives 0.5; elapsed time past the duration is capped
        // at 1.
        float fraction = mDuration == 0 ? 1f : Math.min(1f, (float) elapsed / mDuration);
        float value = mInterpolator == null ? fraction : mInterpolator.getInterpolation(fraction);
        onProgress(value);
        // The end test uses the raw fraction, so an interpolator that overshoots can't end the
        // animation early.
        if (fraction >= 1f) {
            mFinished = true;
            onEnd();
        } else if (view != null) {
            // Asks for another frame, whose draw is expected to call update again.
            view.postInvalidateOnAnimation();
        }
    }

    public boolean isFinished() {
        return mFinished;
    }

    public void cancel() {
        // Clearing the start time means update stays idle until start is called again.
        mFinished = true;
        mStartTime = -1;
    }

    public void onProgress(float progress) {
    }

    public void onEnd() {
    }
}
