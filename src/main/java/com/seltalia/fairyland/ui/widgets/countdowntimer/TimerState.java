/*
 * Lists three timer states: started, paused and finished.
 */
package com.seltalia.fairyland.ui.widgets.countdowntimer;

public enum TimerState {
    START,
    PAUSE,
    FINISH
}
