package com.torbedor.iReader.View.box.listener;

import android.view.View;

/**
 * 菜单行（Line_SlideText）被点击；view 的 tag 是该行对应的选项。
 */
public interface ListenerSlideText {
    void onSlideClick(View view);
}
