/*
 * A single callback reporting a menu bar tap by window id, view id and position.
 */
package com.torbedor.iReader.ui.window;

public interface ListenerMenuBar {
    void onMenuBar(int id, int viewId, int x, int y);
}
