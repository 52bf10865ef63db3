/*
 * Callback that receives the remaining milliseconds on each tick and a notice when counting ends.
 */
package com.seltalia.fairyland.ui.widgets.countdowntimer;

/**
 * 计时器监听器
 */
public interface OnCountDownTimerListener {
    void onTick(long millisUntilFinished);
    void onFinish();
}
