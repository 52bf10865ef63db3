/*
 * A settings row with a title, a summary, an icon on the right and an optional divider, built on
 * the platform Preference. Attribute values, including the icon resource, go into fields that the
 * setters update and onBindView pushes into the views on every bind. After those values are
 * applied, an optional BindCallback runs, and only then are the background and title colour set,
 * so those two override any change the callback makes to them. setEnabled also enables or disables
 * the title view once it exists.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.View.box.ZyCompatTextView;

public class PreferenceRightIcon extends Preference {

    public Context context;

    public View contentView;
    public ZyCompatTextView titleView;
    public TextView summaryView;
    public ImageView iconView;
    public View lineView;

    public String titleText;
    public String summaryText;

    public boolean lineVisible;

    /**
     * Stays 0 when no icon attribute is given, and onBindView passes that 0 to the icon view.
     */
    public int iconResId;

    public PreferenceRightIcon(Context context) {
        this(context, null);
    }

    public PreferenceRightIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceRightIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceCustom, defStyle, 0);
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int index = a.getIndex(i);
            if (index == R.styleable.PreferenceCustom_ireader_v1_customtitle) {
                titleText = a.getString(index);
            } else if (index == R.styleable.PreferenceCustom_ireader_v1_summary) {
                summaryText = a.getString(index);
            } else if (index == R.styleable.PreferenceCustom_ireader_v1_customicon) {
                // The arrow default is used only when the attribute is present but does not
                // resolve to a resource id.
                iconResId = a.getResourceId(index, R.drawable.setting_right_arrow);
            } else if (index == R.styleable.PreferenceCustom_ireader_v1_line) {
                lineVisible = a.getBoolean(index, false);
            }
        }
        a.recycle();
        initLayout(context);
    }

    private void initLayout(Context context) {
        this.context = context;
        setLayoutResource(R.layout.preference_right_icon);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        contentView = view.findViewById(R.id.item_content);
        titleView = view.findViewById(R.id.item_title);
        summaryView = view.findViewById(R.id.item_summary);
        iconView = view.findViewById(R.id.item_icon);
        lineView = view.findViewById(R.id.item_line);
        setTitleText(titleText);
        setSummaryText(summaryText);
        setIconResource(iconResId);
        setLineVisible(lineVisible);
        // The callback runs with the views found and filled, but before the background and title
        // colour are applied.
        if (bindCallback != null) {
            bindCallback.onBind();
        }
        contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
        titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Before the first bind only the base enabled state changes; the title view picks up
        // nothing here.
        if (titleView != null) {
            titleView.setEnabled(enabled);
        }
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        setSummaryText(summary == null ? null : summary.toString());
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        setTitleText(title == null ? null : title.toString());
    }

    public void setTitleText(String titleText) {
        // Null or empty text is ignored, so the last non-empty title stays both in the field and
        // on screen.
        if (!TextUtils.isEmpty(titleText)) {
            this.titleText = titleText;
            if (titleView != null) {
                titleView.setText(titleText);
            }
        }
    }

    public void setSummaryText(String summaryText) {
        if (!TextUtils.isEmpty(summaryText)) {
            this.summaryText = summaryText;
            if (summaryView != null) {
                summaryView.setText(summaryText);
            }
        }
    }

    /**
     * The size is not kept in a field and onBindView does not reapply it, so it applies only to
     * the currently bound title view.
     */
    public void setTitleTextSize(int textSize) {
        if (titleView != null) {
            titleView.applyTextSize(textSize);
        }
    }

    /**
     * The id is stored first so a later bind shows the same icon even if no view exists yet.
     */
    public void setIconResource(int iconResource) {
        iconResId = iconResource;
        if (iconView != null) {
            iconView.setImageResource(iconResource);
        }
    }

    public void setLineVisible(boolean visibleOrGone) {
        lineVisible = visibleOrGone;
        if (lineView != null) {
            if (visibleOrGone) {
                lineView.setVisibility(View.VISIBLE);
            } else {
                lineView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Optional hook called at the end of each onBindView after the stored values are applied.
     */
    public BindCallback bindCallback;

    public void setBindCallback(BindCallback bindCallback) {
        this.bindCallback = bindCallback;
    }

    public interface BindCallback {
        void onBind();
    }
}
