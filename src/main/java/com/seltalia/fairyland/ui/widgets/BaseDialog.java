/*
 * Dialog whose show and dismiss first unwrap getContext() through ContextWrapper layers to find
 * the hosting Activity and check its state. show is skipped once the host is finishing or
 * destroyed, and dismiss only once it is destroyed or nothing is showing.
 */
package com.seltalia.fairyland.ui.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * 对话框基类：宿主 Activity 已结束时不再显示，已销毁时不再关闭，避免窗口泄漏异常。
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    private boolean isHostAlive() {
        Context c = getContext();
        // With no Activity in the chain, e.g. an application context, the dialog counts as alive
        // and is shown.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                Activity activity = (Activity) c;
                return !activity.isFinishing() && !activity.isDestroyed();
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return true;
    }

    private boolean isHostDestroyed() {
        Context c = getContext();
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return ((Activity) c).isDestroyed();
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return false;
    }

    @Override
    public void show() {
        if (isHostAlive()) {
            super.show();
        }
    }

    @Override
    public void dismiss() {
        // A host that is finishing but not yet destroyed can still dismiss, so a dialog open
        // during finish gets closed.
        if (isShowing() && !isHostDestroyed()) {
            super.dismiss();
        }
    }
}
