/*
 * Fills its parent with an empty-state placeholder: a gray caption centered in the layout, with an
 * icon placed directly above it and a bottom margin between them. The children are built in code
 * rather than inflated, and setEmptyText lets callers replace the default caption.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

public class EmptyView extends RelativeLayout {

    public ImageView iconView;
    public TextView textView;

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Match-parent params let a parent that keeps them stretch this view over its whole area,
        // which puts the centered children in the middle of that space.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        textView = new TextView(context);
        // The id must be set before the icon's ABOVE rule is added, because that rule refers to
        // it.
        textView.setId(R.id.id_download_empty);
        textView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) textView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) textView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        textView.setGravity(Gravity.CENTER);
        textView.setText(context.getString(R.string.downloading_empty));
        textView.setTextSize(12);
        textView.setTextColor(Color.parseColor("#FF999999"));

        iconView = new ImageView(context);
        // The icon is centered too, but the ABOVE rule against the caption's id pins its bottom
        // edge above the caption, with the 15 passed through Util.dipToPixel as the gap.
        iconView.setLayoutParams(new RelativeLayout.LayoutParams(Util.dipToPixel(context, 150), Util.dipToPixel(context, 90)));
        ((RelativeLayout.LayoutParams) iconView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) iconView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) iconView.getLayoutParams()).addRule(RelativeLayout.ABOVE, textView.getId());
        ((RelativeLayout.LayoutParams) iconView.getLayoutParams()).bottomMargin = Util.dipToPixel(context, 15);

        iconView.setImageResource(R.drawable.icon_download_empty);
        addView(iconView);
        addView(textView);
    }

    public void setEmptyText(String text) {
        // Null or empty text is ignored, which leaves the current caption in place; at first that
        // caption is the downloading_empty string.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        textView.setText(text);
    }

}
