/*
 * Top edit bar that inflates its layout and tags its two buttons, so the single listener given to
 * setOnButtonClickListener serves both and tells them apart by tag.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;

/**
 * 编辑模式顶部条：全选/取消全选（tag 1）与完成（tag 2）
 */
public class CloudTopEditLayout extends RelativeLayout {
    public static final int TAG_SELECT_ALL = 1;
    public static final int TAG_DONE = 2;

    public TextView selectAllButton;
    public TextView doneButton;

    public CloudTopEditLayout(Context context) {
        this(context, null);
    }

    public CloudTopEditLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.cloud_top_edit, this);
        selectAllButton = findViewById(R.id.top_edit_select_all);
        doneButton = findViewById(R.id.top_edit_done);
        selectAllButton.setTag(TAG_SELECT_ALL);
        doneButton.setTag(TAG_DONE);
    }

    public void setOnButtonClickListener(View.OnClickListener listener) {
        // The same listener is set directly on both buttons, replacing any earlier one.
        selectAllButton.setOnClickListener(listener);
        doneButton.setOnClickListener(listener);
    }

    /**
     * Only the text changes. The tag stays TAG_SELECT_ALL, so the caller keeps track of whether
     * the button currently means select all or cancel.
     */
    public void setSelectAllText(String text) {
        selectAllButton.setText(text);
    }
}
