/*
 * Key hook that ZYDialog.dispatchKeyEvent checks before its default key handling.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.view.KeyEvent;

public interface OnZYKeyListener {
    /**
     * @return true 表示按键已处理，不再交给对话框默认处理
     */
    boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event);
}
