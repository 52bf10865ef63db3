/*
 * A list-choice settings row that reads the same custom attributes, binds them into a list-item
 * layout, and replaces the platform list dialog with a MenuDialog built from the entries, entry
 * values and current value. Picking an item asks the change listener for approval, stores the
 * value only if the preference is persistent, and closes the menu after a short delay through the
 * application handler. The title also becomes the dialog title when none is set, and getSummary
 * returns the stored custom text rather than the base summary. onActivityDestroy dismisses any
 * dialogs still held.
 */
package com.torbedor.iReader.setting.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.listener.ListenerSlideText;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.tools.Util;

import dialog.MenuDialog;

import java.util.ArrayList;

public class PreferenceListRightIcon extends ListPreference {

    public Context     context;


    public View contentView;
    public TextView titleView;
    public TextView summaryView;
    public View lineView;

    public String titleText;
    public String summaryText;

    public boolean lineVisible;
    public AlertDialog dialog;
    private MenuDialog mMenuDialog;


    public PreferenceListRightIcon(Context context) {
        super(context, null);
        readAttributes(context, null, 0, 0);
    }

    public PreferenceListRightIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0, 0);
    }

    /**
     * Both constructors call this after super, always with zero default style attribute and
     * resource.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.PreferenceCustom, defStyleAttr, defStyleRes);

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
        a.recycle();

        initLayout(context);
    }

    private void initLayout(Context context) {
        this.context = context;
        setLayoutResource(R.layout.preference_list_item);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        contentView = view.findViewById(R.id.item_content);
        titleView = view.findViewById(R.id.item_title);
        summaryView = view.findViewById(R.id.item_summary);
        lineView = view.findViewById(R.id.item_line);
        // These calls go to the custom setters directly, so a null stored title or summary leaves
        // the base title and summary untouched.
        setTitleText(titleText);
        setSummaryText(summaryText);
        setLineVisible(lineVisible);
        contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
        titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
    }

    public void setTitleText(String titleText) {
        if (!TextUtils.isEmpty(titleText)) {
            this.titleText = titleText;
            if (titleView != null) {
                titleView.setText(titleText);
            }
            // The dialog title is filled only while it is null, so the first non-empty title wins
            // and later titles do not replace it.
            if(getDialogTitle() == null) {
                setDialogTitle(this.titleText);
            }
        }
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
    }

    public void setSummaryText(String summaryText) {
        if (!TextUtils.isEmpty(summaryText)) {
            this.summaryText = summaryText;
            if (summaryView != null) {
                summaryView.setText(summaryText);
            }
            // This calls super.setSummary directly rather than the override, so setSummary and
            // setSummaryText do not call each other in a loop.
            super.setSummary(this.summaryText);
        }
    }

    @Override
    public void setSummary(CharSequence summary) {
        // The base summary takes any value, even an empty one, but the stored field, and so
        // getSummary, keeps the last non-empty text.
        super.setSummary(summary);
        if (!TextUtils.isEmpty(summary)) {
            setSummaryText(summary.toString());
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (!TextUtils.isEmpty(title)) {
            setTitleText(title.toString());
        }
    }

    @Override
    public CharSequence getSummary() {
        // Returns the custom field, so an empty summary passed to setSummary is not reflected
        // here.
        return summaryText;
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

    @Override
    public Dialog getDialog() {
        // Returns the dialog field, not the MenuDialog that showDialog opens.
        return dialog;
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The reference is cleared so a later destroy does not dismiss the same menu again.
        if (mMenuDialog != null) {
            mMenuDialog.dismiss();
            mMenuDialog = null;
        }
    }

    @Override
    public void showDialog(Bundle state) {
        // Menu items are built from the entries paired with the entry values, so both arrays must
        // exist before the menu can open.
        if (getEntries() == null || getEntryValues() == null) {
            throw new IllegalStateException(
                    "ListPreferenceCompat requires an entries array and an entryValues array.");
        }
        ArrayList<Aliquot> mData = IMenu.initAliquot(getEntries(),getEntryValues(),getValue());
        final MenuDialog menuDialog = new MenuDialog(getContext());
        mMenuDialog = menuDialog;
        menuDialog.showMenu("", mData, 19, 0,Util.dipToPixel(getContext(),20), new ListenerSlideText() {
            @Override
            public void onSlideClick(final View view) {
                // The clicked view's tag must hold the Aliquot for that row; its value string is
                // the candidate new value.
                final Aliquot mAliquot = (Aliquot) view.getTag();
                // The value is stored only when the listener accepts it and the preference is
                // persistent; the menu is dismissed in every case.
                if (callChangeListener(mAliquot.mAliquotValueString)) {
                    if (isPersistent()) {
                        setValue(mAliquot.mAliquotValueString);
                    }
                }
                // Dismissal waits 100 ms on the application handler instead of happening inside
                // the click callback.
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        menuDialog.dismiss();
                    }
                }, 100);
            }
        });

    }

    @Override
    public void setValue(String value) {
        // From KITKAT on, the base setValue is used as is; on older versions notifyChanged is
        // called after a real change so the row redraws, for example "a" to "b" notifies while "a"
        // to "a" does not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            super.setValue(value);
        } else {
            String oldValue = getValue();
            super.setValue(value);
            if (!TextUtils.equals(value, oldValue)) {
                notifyChanged();
            }
        }
    }
}
