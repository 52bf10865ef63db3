/*
 * Declares the five control calls a timer implementation must provide.
 */
package com.seltalia.fairyland.ui.widgets.countdowntimer;

public interface ITimerSupport {
    void resume();
    void start();
    void reset();
    void pause();
    void stop();
}
