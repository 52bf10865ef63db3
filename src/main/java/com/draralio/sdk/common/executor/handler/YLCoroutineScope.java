/*
 * Schedules delayed and repeating Runnables on the main looper or on one background HandlerThread
 * started on first use. Each call wraps the runnable in a task that checks its Job before running,
 * and the Job's cancel hook removes that task from the handler.
 */
package com.draralio.sdk.common.executor.handler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.draralio.sdk.common.executor.Dispatcher;

/**
 * 延时与周期任务: 在主线程或一条后台线程上执行, 返回可取消的 Job
 */
public class YLCoroutineScope {
    public static final YLCoroutineScope instance = new YLCoroutineScope();

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private Handler mIo;

    private YLCoroutineScope() {
    }

    /**
     * Synchronized, so concurrent first IO requests start only one thread; any dispatcher other
     * than IO, null included, maps to main.
     */
    private synchronized Handler handler(Dispatcher dispatcher) {
        if (dispatcher != Dispatcher.IO) return mMain;
        if (mIo == null) {
            HandlerThread thread = new HandlerThread("yl-io");
            thread.start();
            mIo = new Handler(thread.getLooper());
        }
        return mIo;
    }

    /**
     * delay 毫秒后执行一次
     */
    public Job executeDelay(Dispatcher dispatcher, final Runnable runnable, long delay) {
        final Handler handler = handler(dispatcher);
        final Job job = new Job();
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                if (!job.isCancelled()) runnable.run();
            }
        };
        job.setOnCancel(() -> handler.removeCallbacks(task));
        handler.postDelayed(task, Math.max(0, delay));
        return job;
    }

    /**
     * 每隔 period 毫秒执行一次(首次在 period 之后), 直到 Job 取消
     */
    public Job executeTime(Dispatcher dispatcher, final Runnable runnable, final long period) {
        final Handler handler = handler(dispatcher);
        final Job job = new Job();
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                if (job.isCancelled()) return;
                runnable.run();
                // The task posts itself again after each run, so the period counts from the end of
                // one run, not at a fixed rate; a cancel from inside the runnable ends the chain.
                if (!job.isCancelled()) handler.postDelayed(this, period);
            }
        };
        job.setOnCancel(() -> handler.removeCallbacks(task));
        handler.postDelayed(task, period);
        return job;
    }
}
