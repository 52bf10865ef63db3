/*
 * Hands out one LoanService shared across callers, created lazily and rebuilt whenever the
 * configured API base URL changes. It also provides a main-thread Scheduler used to deliver
 * request results.
 */
package com.seltalia.fairyland.net;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * 共享的接口实例和主线程调度器
 */
public class RetrofitClient {

    private static LoanService sService;
    private static String sBaseUrl;

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /** 回调切回主线程；已在主线程时直接执行 */
    public static final Scheduler MAIN_THREAD = Schedulers.from(new Executor() {
        @Override
        public void execute(Runnable command) {
            // On the main thread the command runs inline without a post, so a result emitted there
            // is delivered before execute returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                command.run();
            } else {
                MAIN_HANDLER.post(command);
            }
        }
    });

    /**
     * synchronized so that two threads cannot both see a changed URL and each build a separate
     * service.
     */
    public static synchronized LoanService getService() {
        // 接口地址设置(ireader.server)变了就重建
        if (sService == null || !com.seltalia.fairyland.common.Constant.apiBaseUrl().equals(sBaseUrl)) {
            sBaseUrl = com.seltalia.fairyland.common.Constant.apiBaseUrl();
            sService = LoanService.Factory.create();
        }
        return sService;
    }
}
