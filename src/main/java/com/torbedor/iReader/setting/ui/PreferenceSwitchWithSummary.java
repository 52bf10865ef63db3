/*
 * A settings row that shows a custom title, an optional summary, a switch and an optional divider
 * line, with its starting values read from the PreferenceCustom XML attributes. The constructor
 * copies those attributes into fields and sets a custom row layout. onBindView then looks up the
 * row's views, pushes the stored title, summary, line flag and checked state into them, and hooks
 * the switch to CheckedChangeListener. The setters update both the field and the view, so values
 * set before the row is bound are applied when it binds. Taps on the switch go through the
 * preference's change listener, which can reject them.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;

public class PreferenceSwitchWithSummary extends SwitchPreference {
    public Context context;
    public String summaryText;
    public View contentView;
    public TextView titleView;
    public TextView summaryView;
    public Switch switchButton;
    public View lineView;
    public final CheckedChangeListener checkedListener = new CheckedChangeListener();
    public boolean switchVisible = true;
    public int count;
    public boolean showLine;
    public String customTitle;

    public PreferenceSwitchWithSummary(Context context) {
        this(context, null);

    }

    public PreferenceSwitchWithSummary(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceSwitchWithSummary(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only attributes present in attrs are visited, so a missing one leaves its field at null
        // or false.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PreferenceCustom, defStyle, 0);
        int indexCount = typedArray.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int resourceId = typedArray.getIndex(i);
            if (resourceId == R.styleable.PreferenceCustom_ireader_v1_customtitle) {
                customTitle = typedArray.getString(resourceId);
            } else if (resourceId == R.styleable.PreferenceCustom_ireader_v1_summary) {
                summaryText = typedArray.getString(resourceId);
            } else if (resourceId == R.styleable.PreferenceCustom_ireader_v1_line) {
                showLine = typedArray.getBoolean(resourceId, false);
            }
        }
        // The TypedArray has to be recycled after reading, and its values are already copied into
        // fields by this point.
        typedArray.recycle();

        initLayout(context);
    }

    /**
     * 加载layout布局
     *
     * @param context
     */
    private void initLayout(Context context) {
        this.context = context;
        // The layout must contain item_content, item_title, item_summary, switch_button and
        // item_line, because onBindView looks up each of them by id.
        setLayoutResource(R.layout.preference_switch_with_summary);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        // 内容
        contentView = view.findViewById(R.id.item_content);
        // 标题
        titleView = view.findViewById(R.id.item_title);
        // 描述
        summaryView = view.findViewById(R.id.item_summary);
        // 开关控制
        switchButton = view.findViewById(R.id.switch_button);
        // switchVisible is only read here, so setSwitchVisible takes effect on the next bind;
        // INVISIBLE still keeps the switch's space in the row.
        switchButton.setVisibility(switchVisible ? View.VISIBLE : View.INVISIBLE);
        // 分隔线
        lineView = view.findViewById(R.id.item_line);

        // Stored values are applied again on each bind because the row views may be new; an empty
        // custom title leaves whatever title the view already shows.
        setTitleText(customTitle);
        switchButton.setChecked(isChecked());
        setLineVisible(showLine);
        setSummary(summaryText);
        // The listener is attached after the stored state is pushed into the switch, so on a
        // freshly inflated row that push does not reach callChangeListener.
        switchButton.setOnCheckedChangeListener(checkedListener);

        contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
        titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));

    }

    /**
     * 设置标题
     *
     * @param title
     */
    public void setTitleText(String title) {
        // Null or empty titles are ignored, so a title can't be cleared through this method.
        if (!TextUtils.isEmpty(title)) {
            this.customTitle = title;
            if (titleView != null) {
                titleView.setText(title);
            }
        }

    }

    /**
     * 设置描述
     *
     * @param summary
     */
    private void setSummaryText(String summary) {
        if (!TextUtils.isEmpty(summary)) {
            this.summaryText = summary;
            if (summaryView != null) {
                summaryView.setText(summary);
            }
        }
    }

    @Override
    public CharSequence getSummary() {
        // Returns the stored text, not the framework's value; because setSummaryText ignores empty
        // input, trying to clear the summary keeps the previous text here.
        return summaryText;
    }

    /**
     * 是否需要分隔栏
     *
     * @param visible
     */
    public void setLineVisible(boolean visible) {
        showLine = visible;
        if (lineView != null) {
            if (visible) {
                lineView.setVisibility(View.VISIBLE);
            } else {
                lineView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (isChecked() != checked) {
            switchButton.setChecked(checked);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        setTitleText(title == null ? null : title.toString());
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        setSummaryText(summary == null ? null : summary.toString());
    }

    /**
     * 开关选择监听
     */
    public class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // If the change listener rejects the value, the switch is flipped back and the
            // preference state stays unchanged.
            if (!callChangeListener(Boolean.valueOf(isChecked))) {
                // don't update the state if callChangeListener returns false
                compoundButton.setChecked(!isChecked);
                return;
            }
            PreferenceSwitchWithSummary.this.setChecked(isChecked);
        }
    }

    public void setSwitchVisible(boolean visible) {
        switchVisible = visible;
    }

    /**
     * 获取内部开关对象
     *
     * @return
     */
    public Switch getSwitch() {
        return switchButton;
    }

}
