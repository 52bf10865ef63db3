/*
 * Callbacks that report, by id only, that a window opened or closed.
 */
package com.torbedor.iReader.ui.window;

public interface ListenerWindowStatus {
    void onOpened(int id);

    void onClosed(int id);
}
