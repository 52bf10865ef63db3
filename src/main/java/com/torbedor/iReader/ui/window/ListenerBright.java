/*
 * Brightness callbacks: a percent level, a system-brightness switch and a night switch.
 */
package com.torbedor.iReader.ui.window;

public interface ListenerBright {
    void onChangeBright(float percent);

    void onSwitchSys(boolean isOpened);

    void onSwitchNight(boolean night);
}
