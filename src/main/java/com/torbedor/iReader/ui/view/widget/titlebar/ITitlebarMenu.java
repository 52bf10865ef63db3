/*
 * TitleBar.onThemeChanged gives each child of this type the title color through setColorFilter.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

/**
 * 可放进标题栏、随主题着色的 View
 */
public interface ITitlebarMenu {
    void setColorFilter(int color);
}
