/*
 * A click listener that drops any click arriving within 500 ms of the last click it accepted.
 * Subclasses put their action in onTimeClick.
 */
package com.draralio.sdk.common.ui.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * 防连点: 距上次生效的点击不足 MIN_INTERVAL 毫秒的点击被丢弃
 */
public abstract class OnTimeClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL = 500;
    private long mLastClick;

    public abstract void onTimeClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        // A zero mLastClick means no click has been accepted yet, so the first click always
        // passes. For example, clicks at uptime 1000, 1300 and 1600 run only the first and third,
        // because 300 < 500 and 600 >= 500. uptimeMillis does not jump when the wall clock is
        // changed.
        if (mLastClick != 0 && now - mLastClick < MIN_INTERVAL) return;
        mLastClick = now;
        onTimeClick(v);
    }
}
