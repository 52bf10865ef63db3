/*
 * Holds the event-code constants and the single callback through which a dialog footer reports
 * user actions, with an extra payload in extend.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

/**
 * 对话框底部按钮的回调。eventCode: 11 确定(最右按钮), 12 取消(最左按钮), 13 中间按钮, 1 对话框被返回键/点外部取消
 */
public interface IDefaultFooterListener {
    int EVENT_CANCEL = 1;
    int EVENT_OK = 11;
    int EVENT_NEGATIVE = 12;
    int EVENT_NEUTRAL = 13;

    void onEvent(int eventCode, Object extend);
}
