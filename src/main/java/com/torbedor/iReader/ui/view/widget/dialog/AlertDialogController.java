/*
 * Builds and shows one alert dialog at a time from a fixed layout. The showDialog overloads fill
 * in defaults, such as wrapping message text in a view, a default button array and the cancel
 * flags, and all end in the View/left/middle/right variant. That variant dismisses any current
 * dialog, fills the title, content and buttons, and wires the cancel, dismiss and key listeners.
 * mDialog holds the dialog being shown and is cleared when that dialog is dismissed or fails to
 * show, so isShowing and dismiss act only on the latest one. The result and dismiss listeners are
 * read when an event fires, so changing them after showDialog still affects an open dialog.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;

/**
 * 标题 + 内容 + 至多三个按钮的提示框。按钮从左到右回调 12、13、11（只有一个按钮时它在最右，回调 11）；
 * 按返回键或点击外部取消时回调 1。按钮文字为空串的不显示。
 */
public class AlertDialogController {

    public IDefaultFooterListener mListenerResult;
    public IDismissListener mDismissListener;
    public DialogInterface.OnKeyListener mOnKeyListener;
    /**
     * Dialog currently shown; null when there is none.
     */
    public ZYDialog mDialog;

    public void setListenerResult(IDefaultFooterListener listener) {
        mListenerResult = listener;
    }

    public void setDismissListener(IDismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * 之后显示的对话框的按键监听（返回 true 消费按键）
     */
    public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
        mOnKeyListener = listener;
        // Also applied to the dialog that is already open.
        if (mDialog != null) {
            mDialog.setOnKeyListener(listener);
        }
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                // 窗口已销毁
            }
        }
    }

    public ZYDialog getDialog() {
        return mDialog;
    }

    public void showDialog(Context context, CharSequence msg, String title) {
        showDialog(context, msg, title, R.array.zy_dialog_btn_cancel_ok);
    }

    public void showDialog(Context context, View content, String title) {
        showDialog(context, content, title, R.array.zy_dialog_btn_cancel_ok, true, true);
    }

    public void showDialog(Context context, CharSequence msg, String title, int buttonsRes) {
        showDialog(context, msg, title, buttonsRes, true);
    }

    public void showDialog(Context context, CharSequence msg, String title, int buttonsRes, boolean cancelable) {
        showDialog(context, msg, title, buttonsRes, cancelable, cancelable);
    }

    public void showDialog(Context context, CharSequence msg, String title, int buttonsRes, boolean cancelable, boolean touchOutside) {
        showDialog(context, createMessageView(context, msg), title, buttonsRes, cancelable, touchOutside);
    }

    public void showDialog(Context context, View content, String title, boolean cancelable, boolean touchOutside) {
        showDialog(context, content, title, R.array.zy_dialog_btn_cancel_ok, cancelable, touchOutside);
    }

    public void showDialog(Context context, View content, String title, int buttonsRes, boolean cancelable, boolean touchOutside) {
        // A resource of 0 means no buttons, so the whole button bar is hidden.
        String[] buttons = buttonsRes == 0 ? new String[0] : context.getResources().getStringArray(buttonsRes);
        String left = "", middle = "", right = "";
        // Two entries fill left and right and leave the middle empty and hidden; one entry goes
        // right; only the first three of a longer array are used.
        if (buttons.length == 1) {
            right = buttons[0];
        } else if (buttons.length == 2) {
            left = buttons[0];
            right = buttons[1];
        } else if (buttons.length >= 3) {
            left = buttons[0];
            middle = buttons[1];
            right = buttons[2];
        }
        showDialog(context, content, title, left, middle, right, cancelable, touchOutside);
    }

    public void showDialog(Context context, CharSequence msg, String title, String left, String right, boolean cancelable) {
        // Two-button forms pass an empty middle text, so that button is hidden.
        showDialog(context, createMessageView(context, msg), title, left, "", right, cancelable, cancelable);
    }

    public void showDialog(Context context, View content, String title, String left, String right, boolean cancelable) {
        showDialog(context, content, title, left, "", right, cancelable, cancelable);
    }

    public void showDialog(Context context, CharSequence msg, String title, String left, String right, boolean cancelable, boolean touchOutside) {
        showDialog(context, createMessageView(context, msg), title, left, "", right, cancelable, touchOutside);
    }

    public void showDialog(Context context, View content, String title, String left, String right, boolean cancelable, boolean touchOutside) {
        showDialog(context, content, title, left, "", right, cancelable, touchOutside);
    }

    public void showDialog(Context context, CharSequence msg, String title, String left, String middle, String right, boolean cancelable, boolean touchOutside) {
        showDialog(context, createMessageView(context, msg), title, left, middle, right, cancelable, touchOutside);
    }

    public void showDialog(Context context, View content, String title, String left, String middle, String right, boolean cancelable, boolean touchOutside) {
        // A null context shows nothing and leaves any current dialog open.
        if (context == null) {
            return;
        }
        // The old dialog's dismiss callback can arrive after the new dialog is stored, which is
        // why onDismiss compares before clearing mDialog.
        dismiss();
        View root = LayoutInflater.from(context).inflate(R.layout.zy_dialog_alert, null);
        TextView titleView = root.findViewById(R.id.zy_alert_title);
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        FrameLayout contentBox = root.findViewById(R.id.zy_alert_content);
        if (content != null) {
            // A view can have only one parent; adding it while it is still attached elsewhere
            // would throw.
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            contentBox.addView(content);
        }
        // The |= operator evaluates every call, so all three buttons are bound or hidden even when
        // an earlier one is visible.
        boolean hasButton = bindButton((TextView) root.findViewById(R.id.zy_alert_btn_left), left, IDefaultFooterListener.EVENT_NEGATIVE);
        hasButton |= bindButton((TextView) root.findViewById(R.id.zy_alert_btn_middle), middle, IDefaultFooterListener.EVENT_NEUTRAL);
        hasButton |= bindButton((TextView) root.findViewById(R.id.zy_alert_btn_right), right, IDefaultFooterListener.EVENT_OK);
        // The bar is hidden when all three button texts are empty.
        root.findViewById(R.id.zy_alert_buttons).setVisibility(hasButton ? View.VISIBLE : View.GONE);

        final ZYDialog dialog = ZYDialog.newDialog(context).setContent(root)
                .setBackgroundResource(R.drawable.zy_dialog_background)
                .setWindowWidth(context.getResources().getDimensionPixelSize(R.dimen.zy_dialog_width))
                .setCancelable(cancelable).setCanceledOnTouchOutside(touchOutside).create();
        // May be null when no key listener has been set.
        dialog.setOnKeyListener(mOnKeyListener);
        // A cancel, which the flags allow by back key or outside touch, reports the cancel event,
        // and the dismiss listener also runs afterwards.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (mListenerResult != null) {
                    mListenerResult.onEvent(IDefaultFooterListener.EVENT_CANCEL, null);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Only the controller's current dialog is forgotten, so a late callback from a
                // replaced dialog cannot clear the newer one.
                if (mDialog == d) {
                    mDialog = null;
                }
                if (mDismissListener != null) {
                    mDismissListener.onDismiss(d, null);
                }
            }
        });
        // Stored before show so that isShowing and dismiss can reach it from the dialog's own
        // callbacks.
        mDialog = dialog;
        try {
            dialog.show();
        } catch (Exception e) {
            // 宿主 Activity 已经结束
            mDialog = null;
        }
    }

    private boolean bindButton(TextView button, String text, final int eventCode) {
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
            return false;
        }
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 先关闭再回调，回调里可以马上弹出下一个对话框
                dismiss();
                if (mListenerResult != null) {
                    mListenerResult.onEvent(eventCode, null);
                }
            }
        });
        return true;
    }

    public static View createMessageView(Context context, CharSequence msg) {
        // The message layout's root must be a TextView for this cast to succeed.
        TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.zy_dialog_message, null);
        textView.setText(msg);
        return textView;
    }
}
