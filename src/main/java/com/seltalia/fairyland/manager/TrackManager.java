/*
 * Lazily created singleton whose offline call sends a fire-and-forget request on the io scheduler.
 */
package com.seltalia.fairyland.manager;

import android.text.TextUtils;

import com.seltalia.fairyland.net.RetrofitClient;

import rx.schedulers.Schedulers;

/**
 * 行为上报：应用退到后台时报下线
 */
public class TrackManager {

    private static volatile TrackManager sInstance;

    public static TrackManager getInstance() {
        // Uses double-checked locking; the volatile field makes the constructed instance visible
        // to other threads.
        if (sInstance == null) {
            synchronized (TrackManager.class) {
                if (sInstance == null) {
                    sInstance = new TrackManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 下线报活；没有登录过（无 token）时不报
     */
    public void offline() {
        if (TextUtils.isEmpty(UserManager.getInstance().getTokenID())) {
            return;
        }
        // The response is ignored and failures are only printed, so callers learn nothing of the
        // outcome.
        RetrofitClient.getService().offline()
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                }, Throwable::printStackTrace);
    }
}
