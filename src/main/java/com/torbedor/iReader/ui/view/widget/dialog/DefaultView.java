/*
 * Inflates the default dialog body from the application context, fills in the message, and either
 * sets or hides the title line.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;

/**
 * 提示框默认的内容区：可选的小标题加一段文字
 */
public class DefaultView {

    /**
     * A null or empty title sets the title view to GONE so it leaves no gap. The group is inflated
     * without a parent, so the caller must attach it.
     */
    public static ViewGroup getDefaultContent(String title, CharSequence msg) {
        ViewGroup group = (ViewGroup) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.zy_dialog_default_content, null);
        TextView titleView = group.findViewById(R.id.zy_default_title);
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        ((TextView) group.findViewById(R.id.zy_default_msg)).setText(msg);
        return group;
    }
}
