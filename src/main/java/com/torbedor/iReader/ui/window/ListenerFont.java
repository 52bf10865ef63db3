/*
 * Font callbacks: horizontal or vertical layout, font size, and a font load request.
 */
package com.torbedor.iReader.ui.window;

public interface ListenerFont {
    /** 切换横排/竖排，返回是否已切换 */
    boolean changeHVLayout(boolean isVertical);

    void onChangeFontSize(int size);

    void tryLoadFont();
}
