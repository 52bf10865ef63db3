/*
 * Keeps one ZYDialog with a progress layout and a message view, built lazily and reused.
 * buildDialog creates it once, and on every call refreshes the cancelable flag, the message and
 * the dismiss listener. show and showDialog then display it if the activity is still alive. The
 * callbacks read the helper's fields when they fire, so listeners set later take effect without a
 * rebuild.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

/**
 * 转圈加文字的等待框。被用户取消（返回键）时通知 setDialogListener 设置的监听，并带上其 tag。
 */
public class ProgressDialogHelper {

    public Activity mActivity;
    public ZYDialog mDialog;
    public TextView mMessageView;
    public APP.DialogListener mDialogListener;
    public Object mTag;
    public DialogInterface.OnDismissListener mDismissListener;

    public ProgressDialogHelper(Activity activity) {
        mActivity = activity;
    }

    public void setDialogListener(APP.DialogListener listener, Object tag) {
        mDialogListener = listener;
        mTag = tag;
    }

    public ZYDialog buildDialog(String msg, boolean cancelable, DialogInterface.OnDismissListener dismissListener) {
        // Stored before the null check so that a newly passed listener also reaches a dialog that
        // already exists.
        mDismissListener = dismissListener;
        if (mDialog == null) {
            View root = LayoutInflater.from(mActivity).inflate(R.layout.zy_dialog_progress, null);
            mMessageView = root.findViewById(R.id.zy_progress_msg);
            // The wrapped content gets the drawable background, while ZYDialog makes the window
            // background transparent for it.
            mDialog = ZYDialog.newDialog(mActivity).setContent(root)
                    .setBackgroundResource(R.drawable.zy_dialog_background).create();
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Fires only on cancel, not on dismissDialog. Dialog.cancel also dismisses, so
                    // the dismiss listener runs as well.
                    if (mDialogListener != null) {
                        mDialogListener.onCancel(mTag);
                    }
                }
            });
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mDismissListener != null) {
                        mDismissListener.onDismiss(dialog);
                    }
                }
            });
        }
        mDialog.setCancelable(cancelable);
        // Set after every build because ZYDialog.create turns outside-touch cancel on by default;
        // a tap outside never closes this dialog.
        mDialog.setCanceledOnTouchOutside(false);
        setMessage(msg);
        return mDialog;
    }

    public void setMessage(String msg) {
        if (mMessageView != null) {
            mMessageView.setText(msg);
            // A null or empty message hides the text view so it takes no space.
            mMessageView.setVisibility(msg == null || msg.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    public void show(String msg) {
        // On first use this builds a cancelable dialog that keeps whichever dismiss listener was
        // last stored.
        if (mDialog == null) {
            buildDialog(msg, true, mDismissListener);
        }
        setMessage(msg);
        // Showing a dialog for a missing or finishing activity fails, so showing is skipped; the
        // message is still updated for a later show.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        try {
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        } catch (Exception e) {
            // 窗口已销毁
        }
    }

    public void showDialog(String msg, DialogInterface.OnDismissListener dismissListener) {
        showDialog(msg, true, dismissListener);
    }

    public void showDialog(String msg, boolean cancelable, DialogInterface.OnDismissListener dismissListener) {
        buildDialog(msg, cancelable, dismissListener);
        show(msg);
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void dismissDialog() {
        // isShowing is false before the first build, so this does nothing then.
        if (isShowing()) {
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                // 窗口已销毁
            }
        }
    }
}
