/*
 * Centered loading dialog without background dimming, built from the loadingdialog layout: a
 * progress bar plus an optional text row. setLoadText shows or hides that row depending on whether
 * text is given.
 */
package com.seltalia.fairyland.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.seltalia.fairyland.R;

public class LoadingDialog extends Dialog {

    private TextView loadtext;

    private LinearLayout loading_ll;

    private WindowManager.LayoutParams lp;

    private Context mContext;

    private LayoutInflater inflater;

    public LoadingDialog(Context context) {
        super(context, R.style.dialog);
        this.mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.loadingdialog, null);


        // From API 23 up, the progress bar's indeterminate drawable is replaced with
        // ufo_loading_refresh. Older versions keep the drawable from the layout.
        if (Build.VERSION.SDK_INT > 22) {
            Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ufo_loading_refresh);
            ProgressBar loading_bar = layout.findViewById(R.id.loading_bar);
            loading_bar.setIndeterminateDrawable(drawable);
        }

        loadtext = layout.findViewById(R.id.loading_text);
        loading_ll = layout.findViewById(R.id.loading_ll);

        // The layout was inflated with no parent, so its views are looked up on the inflated tree
        // before it becomes the content view.
        setContentView(layout);

        lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        // A dim amount of 0 leaves the screen behind the dialog at full brightness.
        lp.dimAmount = 0.0f;

        getWindow().setAttributes(lp);
    }

    public void setLoadText(String loadingText) {
        // Null or empty text hides the whole text row instead of showing a blank line. The earlier
        // text stays in the hidden view.
        if (TextUtils.isEmpty(loadingText)) {
            loading_ll.setVisibility(View.GONE);
        } else {
            loading_ll.setVisibility(View.VISIBLE);
            loadtext.setText(loadingText);
        }
    }

}
