package com.torbedor.iReader.ui.window;

import android.view.ViewGroup;

/**
 * Shows and closes the floating windows (menus, chapter list) of a screen by id.
 */
public interface IWindowControl {

    void show(int id, AbsWindow window);

    void show(int id, AbsWindow window, ViewGroup.LayoutParams params);

    void dissmiss(int id);

    boolean isShowing(int id);
}
