/*
 * Callbacks when a window with a given id opens or closes, passing the window itself.
 */
package com.torbedor.iReader.ui.window;

public interface ListenerWindow {
    void onOpen(int id, AbsWindow window);

    void onClose(int id, AbsWindow window);
}
