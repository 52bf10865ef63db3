/*
 * Centered, full-width dialog with a title, a scrollable message and two buttons separated by a
 * divider line. The constructor sets the layout, window placement and animation, then wires both
 * buttons to one DialogListener, whose onClick receives the clicked button as its view. Setters
 * change text, size, color and gravity afterwards. setLeft and setRight also decide, from the
 * button texts set so far, which buttons and whether the divider are visible.
 */
package com.seltalia.fairyland.ui.widgets;

import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.seltalia.fairyland.R;

public class CustomDialogAsApple extends BaseDialog {

    private TextView dialog_tv_title;
    private TextView dialog_tv_content;
    private Button dialog_btn_left;
    private Button dialog_btn_right;
    private View dialog_v_line;

    private Context context;

    private WindowManager.LayoutParams lp;

    private DialogListener listener;

    public CustomDialogAsApple(Context context, DialogListener listener) {
        super(context, R.style.dialog);
        this.context = context;
        this.listener = listener;

        // The content view must be set before the findViewById calls below, which look up views
        // inside it.
        setContentView(R.layout.dialog_main);

        lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

        lp.windowAnimations = R.style.DialogAnimBottom;
        getWindow().setAttributes(lp);

        dialog_tv_title = findViewById(R.id.dialog_tv_title);
        dialog_tv_content = findViewById(R.id.dialog_tv_content);
        // Lets text taller than the view scroll inside the TextView.
        dialog_tv_content.setMovementMethod(ScrollingMovementMethod.getInstance());
        dialog_btn_left = findViewById(R.id.dialog_btn_left);
        dialog_btn_right = findViewById(R.id.dialog_btn_right);
        dialog_v_line = findViewById(R.id.dialog_v_line);

        // Both buttons share one listener, so it has to tell them apart by the view passed to
        // onClick, for example by its id.
        dialog_btn_left.setOnClickListener(listener);
        dialog_btn_right.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        dialog_tv_title.setVisibility(View.VISIBLE);
        dialog_tv_title.setText(title);
    }

    public void setTitleSize(int size) {
        // TextView.setTextSize(float) reads the value in sp.
        dialog_tv_title.setTextSize(size);
    }

    public void setContent(String content) {
        dialog_tv_content.setText(content);
    }

    public void setContent(Spanned content) {
        dialog_tv_content.setText(content);
    }

    public void setContentColor(int colorRes) {
        // Takes a color resource id, not a color value, and resolves it through the dialog's
        // Context.
        dialog_tv_content.setTextColor(ContextCompat.getColor(context, colorRes));
    }

    public void setContentSize(int size) {
        dialog_tv_content.setTextSize(size);
    }

    public void setContentGravity(int gravity) {
        dialog_tv_content.setGravity(gravity);
    }

    public void setLeft(String left) {
        dialog_btn_left.setText(left);

        // Visibility depends on the right button's current text. While it is empty, only the left
        // button stays and the divider hides. Calling setLeft and then setRight with both texts
        // set ends with both buttons shown, because setRight then finds left text and shows the
        // right button and the divider.
        if (TextUtils.isEmpty(dialog_btn_right.getText())) {
            dialog_btn_right.setVisibility(View.GONE);
            dialog_v_line.setVisibility(View.GONE);
        } else {
            dialog_btn_left.setVisibility(View.VISIBLE);
            dialog_v_line.setVisibility(View.VISIBLE);
        }

    }

    public void setLeftColor(int colorRes) {
        dialog_btn_left.setTextColor(ContextCompat.getColor(context, colorRes));
    }

    public void setRight(String right) {
        dialog_btn_right.setText(right);

        // Mirrors setLeft: an empty left text leaves a single right button with no divider, and
        // otherwise the right button and the divider are shown.
        if (TextUtils.isEmpty(dialog_btn_left.getText())) {
            dialog_btn_left.setVisibility(View.GONE);
            dialog_v_line.setVisibility(View.GONE);
        } else {
            dialog_btn_right.setVisibility(View.VISIBLE);
            dialog_v_line.setVisibility(View.VISIBLE);
        }

    }

    public void setRightColor(int colorRes) {
        dialog_btn_right.setTextColor(ContextCompat.getColor(context, colorRes));
    }
}
