/*
 * Provides a dialog base whose window always uses one fixed layout with a title bar, a center area
 * and a bottom area; subclasses supply content through setCustomView. Every constructor ends in
 * init(), which installs that layout, looks up the areas and sets the default cancel listener.
 * show() sizes and places the window only when it is not already showing. It then swaps in cancel
 * and dismiss listeners that tell the reader activity about closing before calling super.show().
 * Touch, key and trackball events are passed on to the hosting activity as user interaction.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;

public class BaseDialog extends Dialog {
    /**
     * Kept from init() so that show() and the interaction forwarding can check what kind of
     * activity hosts the dialog.
     */
    public Context context;
    public int width;
    public int height;
    public int animStyle = 0;
    public int gravity;
    public ViewGroup barLayout, contentLayout;
    public LinearLayout bottomLayout, centerLayout;

    /**
     * Handed back unchanged to listener.onCancelled when the dialog is cancelled.
     */
    public Object payload;
    public DialogListener listener;

    /**
     * 设置宽高，0 表示使用默认值
     */
    public void setSize(int width, int height) {
        // width is read only through getDialogWidth, so a subclass override of that method wins
        // over setSize.
        this.width = width;
        this.height = height;
    }

    public BaseDialog(Context context, int theme, int anim) {
        super(context, theme);
        this.animStyle = anim;
        init(context);
    }

    public BaseDialog(Context context, int theme, int anim, int gravity) {
        super(context, theme);
        this.animStyle = anim;
        this.gravity = gravity;
        init(context);
    }

    public BaseDialog(Context context, int theme) {
        super(context, theme);
        init(context);
    }

    /**
     * A cancel listener that is passed takes the place of cancelListener, so init() and show()
     * install it instead of the default one.
     */
    public BaseDialog(Context context, boolean flag, OnCancelListener onCancelListener, int theme) {
        super(context, theme);
        setCancelable(flag);
        if (onCancelListener != null) {
            cancelListener = onCancelListener;
        }
        init(context);
    }

    public void init(Context context) {
        this.gravity = Gravity.BOTTOM;
        this.context = context;
        try {
            // Any exception here is swallowed so that construction carries on.
            this.setCanceledOnTouchOutside(true);
        } catch (Exception e) {
        }
        setContentView(R.layout.zy_dialog_base);

        barLayout = findViewById(R.id.zy_dialog_bar_layout);
        bottomLayout = findViewById(R.id.zy_dialog_buttom_layout);
        centerLayout = findViewById(R.id.zy_dialog_center_layout);
        // The parent of the center area is the container that setCustomView later clears.
        contentLayout = (ViewGroup) centerLayout.getParent();

        // By now cancelListener holds either the default or the one passed to the four-argument
        // constructor.
        setOnCancelListener(cancelListener);
        onContextSet(context);
    }

    public void onContextSet(Context context) {

    }

    /** 窗口宽度, 0 为按 gravity 取默认; 子类可固定 */
    public int getDialogWidth() {
        return width;
    }

    /**
     * Field initializers run right after super(), so this default exists before the four-argument
     * constructor may replace it and before init() installs it.
     */
    public OnCancelListener cancelListener = new OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            if (listener != null) {
                listener.onCancelled(payload);
            }
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        notifyUserInteraction();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        notifyUserInteraction();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        notifyUserInteraction();
        return super.dispatchTrackballEvent(ev);
    }

    private void notifyUserInteraction() {
        // Dialog events go to the dialog's own window, so without this the activity's
        // onUserInteraction would not see them; contexts that are not activities are ignored.
        if (this.context instanceof Activity)
            ((Activity) this.context).onUserInteraction();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Whatever ID is passed, the base layout is installed, which keeps the bar, center and
        // bottom lookups in init() valid.
        super.setContentView(R.layout.zy_dialog_base);
    }

    public void setCustomView(View view) {
        // Removes every child of centerLayout's parent (kept in contentLayout, as centerLayout
        // leaves it on the first call), centerLayout itself included, before adding the custom
        // view at full width.
        contentLayout.removeAllViews();
        contentLayout.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAnimation(int anim) {
        this.animStyle = anim;
    }

    @Override
    public void show() {
        // Example: with width 0, height 0 and gravity BOTTOM, the window becomes full width and
        // wrap-content tall; with gravity CENTER it wraps in both directions.
        if (!isShowing()) {
            Window w = getWindow();
            LayoutParams lp = w.getAttributes();
            int dialogWidth = getDialogWidth();
            if (dialogWidth != 0) {
                lp.width = dialogWidth;
            } else {
                lp.width = gravity == Gravity.CENTER ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
            }
            if (height != 0) {
                lp.height = height;
            } else {
                lp.height = LayoutParams.WRAP_CONTENT;
            }
            lp.gravity = gravity;

            w.setAttributes(lp);

            try {
                // A style of 0 leaves whatever window animation is already set.
                if (animStyle != 0) {
                    w.setWindowAnimations(animStyle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs on every call, even when the dialog is already showing; exceptions from
        // super.show() are printed and swallowed.
        try {
            // Replaces the listener installed by init(). Cancelling now also notifies the reader
            // activity, then cancelListener.
            this.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (context != null && context instanceof Activity_BookBrowser_TXT) {
                        ((Activity_BookBrowser_TXT) context).onDialogClosed();
                    }
                    cancelListener.onCancel(dialog);
                }
            });
            this.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (context != null && context instanceof Activity_BookBrowser_TXT) {
                        ((Activity_BookBrowser_TXT) context).onDialogClosed();
                    }
                }
            });
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTitle(String str) {
        // Expects the bar's first child to be a TextView; otherwise the cast fails.
        barLayout.setVisibility(View.VISIBLE);
        TextView tv = (TextView) barLayout.getChildAt(0);
        tv.setText(str);
    }
}
