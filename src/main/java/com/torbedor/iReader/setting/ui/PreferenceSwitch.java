/*
 * A switch settings row on the platform SwitchPreference that uses its own layout and wires the
 * layout's Switch to the preference through CheckedListener. Toggling the switch first asks
 * callChangeListener; a rejection flips the switch back, and an approval updates the checked state
 * through setChecked. Title and divider come from XML attributes, and the switch can be hidden,
 * while still taking its space, by calling setSwitchVisible before the row is bound.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;

public class PreferenceSwitch extends SwitchPreference {

    public Context context;

    public PreferenceSwitch(Context context) {
        this(context, null);
    }

    public PreferenceSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only a title and a divider flag are read here; summaryText is not set from attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceCustom, defStyle, 0);
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int index = a.getIndex(i);
            if (index == R.styleable.PreferenceCustom_ireader_v1_customtitle) {
                titleText = a.getString(index);
            } else if (index == R.styleable.PreferenceCustom_ireader_v1_line) {
                lineVisible = a.getBoolean(index, false);
            }
        }
        a.recycle();
        initLayout(context);
    }

    private void initLayout(Context context) {
        this.context = context;
        setLayoutResource(R.layout.preference_switch);
    }

    public View contentView;
    public TextView titleView;
    public Switch switchView;
    public View lineView;

    public String titleText;
    public String summaryText;

    public int iconResId;

    /**
     * Read only in onBindView, so a change takes effect on the next bind.
     */
    public boolean switchVisible = true;

    public boolean lineVisible;

    /**
     * Returns the summaryText field, not the base summary.
     */
    public CharSequence getSummary() {
        return summaryText;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        contentView = view.findViewById(R.id.item_content);
        titleView = view.findViewById(R.id.item_title);
        switchView = view.findViewById(R.id.switch_button);
        // A hidden switch is INVISIBLE rather than GONE, so the row keeps its width.
        switchView.setVisibility(switchVisible ? View.VISIBLE : View.INVISIBLE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setShowText exists only from LOLLIPOP, hence the version check.
            switchView.setShowText(false);
        }
        lineView = view.findViewById(R.id.item_line);
        setTitleText(titleText);
        // The switch is set from the preference's checked state on every bind.
        switchView.setChecked(isChecked());
        setLineVisible(lineVisible);
        // The listener is registered after the bound checked state is applied.
        switchView.setOnCheckedChangeListener(checkedListener);
        contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
        // Background and title colour are applied on every bind, overriding the layout.
        titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        boolean change = isChecked() != checked;
        if (change) {
            switchView.setChecked(checked);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        setTitleText(title == null ? null : title.toString());
    }

    public void setTitleText(String titleText) {
        // Null or empty titles are ignored, so the last non-empty title is kept.
        if (!TextUtils.isEmpty(titleText)) {
            this.titleText = titleText;
            if (titleView != null) {
                titleView.setText(titleText);
            }
        }
    }

    public void setLineVisible(boolean visibleOrGone) {
        lineVisible = visibleOrGone;
        // Before the first bind lineView is null, and only the flag is stored for onBindView.
        if (lineView != null) {
            if (visibleOrGone) {
                lineView.setVisibility(View.VISIBLE);
            } else {
                lineView.setVisibility(View.GONE);
            }
        }
    }

    public void setSwitchVisible(boolean showSwitch) {
        switchVisible = showSwitch;
    }

    public Switch getSwitch(){
        return switchView;
    }


    /**
     * A single instance is shared by every bind, so each bound Switch reports to the same
     * preference.
     */
    public final PreferenceSwitch.CheckedListener checkedListener = new PreferenceSwitch.CheckedListener();

    public class CheckedListener implements CompoundButton.OnCheckedChangeListener {

        public CheckedListener() {}

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Reverting with setChecked fires this listener again with the opposite value, which
            // goes through callChangeListener as well.
            if (!callChangeListener(isChecked)) {
                buttonView.setChecked(!isChecked);
                return;
            }
            // Uses the outer class's override, so the preference's checked state follows the
            // approved toggle.
            PreferenceSwitch.this.setChecked(isChecked);
        }
    }

}
