/*
 * Callbacks from auto-scroll controls: start or stop, and speed with mode.
 */
package com.torbedor.iReader.ui.window;

public interface ListenerAutoScroll {
    void changeScrollStatus(boolean start);

    void changeSpeed(int speed, int mode);
}
