/*
 * Runs work on a shared background pool or on the main thread.
 */
package com.draralio.sdk.common.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池与主线程切换
 */
public class ExecutorUtil {
    public static final ExecutorUtil instance = new ExecutorUtil();

    /**
     * A cached pool creates threads on demand and reuses idle ones, so execute never queues behind
     * a fixed thread count.
     */
    private final ExecutorService mPool = Executors.newCachedThreadPool();
    private final Handler mMain = new Handler(Looper.getMainLooper());

    private ExecutorUtil() {
    }

    public void execute(Runnable runnable) {
        mPool.execute(runnable);
    }

    /**
     * 已在主线程时直接执行, 否则投递到主线程
     */
    public void executeInMain(Runnable runnable) {
        // Inline execution here means the runnable has finished before executeInMain returns, but
        // only when called from the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMain.post(runnable);
        }
    }
}
