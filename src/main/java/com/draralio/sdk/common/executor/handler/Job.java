/*
 * Cancellation flag with an optional hook; calls to cancel after the first return early.
 */
package com.draralio.sdk.common.executor.handler;

/**
 * YLCoroutineScope 排定的一个(延时或周期)任务; cancel 后不再执行
 */
public class Job {
    private volatile boolean mCancelled;
    private Runnable mOnCancel;

    void setOnCancel(Runnable onCancel) {
        mOnCancel = onCancel;
    }

    public void cancel() {
        if (mCancelled) return;
        mCancelled = true;
        // YLCoroutineScope sets this hook to remove the pending task from its handler.
        if (mOnCancel != null) mOnCancel.run();
    }

    public boolean isCancelled() {
        return mCancelled;
    }
}
