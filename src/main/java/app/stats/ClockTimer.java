/*
 * Process-wide countdown on the main-thread handler. start stores the remaining milliseconds and
 * posts a tick one second later. Each tick subtracts a second and then either reports the
 * remainder to every callback or, once the time is used up, reports finish and stops re-posting.
 * The primary callback is delivered before the added ones.
 */
package app.stats;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 听书定时关闭。start(毫秒) 后每秒回调剩余时间, 到点回调 clockTimerFinish 并停止。
 * setCallback 设的是主回调(插件代理), addTimerCallback 追加其他回调(播放器)。
 */
public class ClockTimer {
    public static final long TICK = 1000;

    public interface ClockTimerCallback {
        void clockTimer(long milliseconds);

        void clockTimerFinish();
    }

    private static final ClockTimer sInstance = new ClockTimer();

    /**
     * Public copy of mRunning, kept in step by start, cancel and the final tick.
     */
    public boolean started;
    /**
     * Remaining milliseconds, lowered by TICK on each tick.
     */
    private long mElapsed;
    private boolean mRunning;
    private ClockTimerCallback mCallback;
    private final CopyOnWriteArrayList<ClockTimerCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // With start(2500), the ticks report 1500 and then 500; the third tick reaches -500,
            // which is clamped to 0 and fires finish about three seconds after start.
            mElapsed -= TICK;
            if (mElapsed <= 0) {
                mElapsed = 0;
                mRunning = false;
                started = false;
                for (ClockTimerCallback callback : all()) {
                    callback.clockTimerFinish();
                }
                return;
            }
            for (ClockTimerCallback callback : all()) {
                callback.clockTimer(mElapsed);
            }
            mHandler.postDelayed(this, TICK);
        }
    };

    public static ClockTimer getInstance() {
        return sInstance;
    }

    public void setCallback(ClockTimerCallback callback) {
        mCallback = callback;
    }

    public void addTimerCallback(ClockTimerCallback callback) {
        // Null and duplicate callbacks are ignored.
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    private CopyOnWriteArrayList<ClockTimerCallback> all() {
        // A fresh copy is built on each call, so the current primary callback goes first at index
        // 0 and changes made during delivery do not affect the loop.
        CopyOnWriteArrayList<ClockTimerCallback> list = new CopyOnWriteArrayList<>(mCallbacks);
        if (mCallback != null) {
            list.add(0, mCallback);
        }
        return list;
    }

    public void start(long milliseconds) {
        // Removing the pending tick first makes a restart replace the countdown instead of running
        // two at once.
        mHandler.removeCallbacks(mTick);
        mElapsed = milliseconds;
        if (milliseconds <= 0) {
            mRunning = false;
            started = false;
            return;
        }
        mRunning = true;
        started = true;
        mHandler.postDelayed(mTick, TICK);
    }

    public void cancel() {
        mHandler.removeCallbacks(mTick);
        mRunning = false;
        started = false;
        mElapsed = 0;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public long getElapsed() {
        return mElapsed;
    }

    /**
     * Changes the remaining time without rescheduling, so the next tick subtracts from the new
     * value.
     */
    public void setElapsed(long elapsed) {
        mElapsed = elapsed;
    }
}
