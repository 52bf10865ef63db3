package com.torbedor.iReader.ui.window;

public interface ListenerFont {
    void changeHVLayout(boolean isVertical);

    void onChangeFontSize(int size);

    void tryLoadFont();
}
