/*
 * A settings row on the platform Preference that reads a custom title, summary and divider flag
 * from XML into fields, then pushes those fields into a two-line layout each time the row is
 * bound. The setters store values even before any view exists, and onBindView reapplies the stored
 * values, so text set early still shows once the row is bound. Null or empty title and summary
 * text is ignored, so the last non-empty value is kept.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;

public class PreferenceItem extends Preference {

    public Context context;

    public View contentView;
    public TextView titleView;
    public TextView summaryView;
    public View lineView;

    public String titleText;
    public String summaryText;

    public boolean lineVisible;

    public PreferenceItem(Context context) {
        this(context, null);
    }

    public PreferenceItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only attributes actually present are listed by getIndexCount, so any field whose
        // attribute is absent keeps its default: null text and a hidden divider.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceCustom, defStyle, 0);
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int index = a.getIndex(i);
            if (index == R.styleable.PreferenceCustom_ireader_v1_customtitle) {
                titleText = a.getString(index);
            } else if (index == R.styleable.PreferenceCustom_ireader_v1_summary) {
                summaryText = a.getString(index);
            } else if (index == R.styleable.PreferenceCustom_ireader_v1_line) {
                lineVisible = a.getBoolean(index, false);
            }
        }
        // The TypedArray is released here, so it must not be read after this point.
        a.recycle();
        initLayout(context);
    }

    private void initLayout(Context context) {
        this.context = context;
        // This layout must provide item_content, item_title, item_summary and item_line;
        // onBindView uses contentView and titleView without null checks.
        setLayoutResource(R.layout.preference_item_two_line);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        contentView = view.findViewById(R.id.item_content);
        titleView = view.findViewById(R.id.item_title);
        summaryView = view.findViewById(R.id.item_summary);
        lineView = view.findViewById(R.id.item_line);
        // Stored values go through the overridden setters, which also update the base title and
        // summary; a null stored value leaves the view text as the layout defines it.
        setTitle(titleText);
        setSummary(summaryText);
        setLineVisible(lineVisible);
        // Background and title colour are reapplied on every bind, so they override whatever the
        // layout sets.
        contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
        titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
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

    private void setTitleText(String titleText) {
        // Null or empty text changes neither the field nor the view, so a title cannot be cleared
        // through this path.
        if (!TextUtils.isEmpty(titleText)) {
            this.titleText = titleText;
            if (titleView != null) {
                titleView.setText(titleText);
            }
        }
    }

    private void setSummaryText(String summaryText) {
        if (!TextUtils.isEmpty(summaryText)) {
            this.summaryText = summaryText;
            if (summaryView != null) {
                summaryView.setText(summaryText);
            }
        }
    }

    public void setLineVisible(boolean visibleOrGone) {
        lineVisible = visibleOrGone;
        // Before the first bind lineView is null, so only the flag is stored, and onBindView
        // applies it later.
        if (lineView != null) {
            if (visibleOrGone) {
                lineView.setVisibility(View.VISIBLE);
            } else {
                lineView.setVisibility(View.GONE);
            }
        }
    }
}
