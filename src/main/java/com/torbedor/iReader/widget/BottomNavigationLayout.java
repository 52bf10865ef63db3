/*
 * Bottom action bar that inflates its own layout and tags three of its buttons with the TAG_
 * constants. It routes their clicks through one forwarding listener to whatever itemClickListener
 * holds when the click happens. Because the forwarder reads the field on every click, the listener
 * can be set or replaced at any time, and while it is null, clicks are dropped. The selected count
 * is shown separately through setSelectCount.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;

/**
 * 编辑模式底部操作条：左侧按钮、选中数、加入书架（tag 2）、删除（tag 3）
 */
public class BottomNavigationLayout extends RelativeLayout {
    public static final int TAG_LEFT = 1;
    public static final int TAG_ADD = 2;
    public static final int TAG_DELETE = 3;

    public TextView leftButton;
    public TextView countView;
    public TextView addButton;
    public TextView deleteButton;
    public View.OnClickListener itemClickListener;

    public BottomNavigationLayout(Context context) {
        this(context, null);
    }

    public BottomNavigationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.cloud_bottom_navigation, this);
        leftButton = findViewById(R.id.bottom_nav_left);
        countView = findViewById(R.id.bottom_nav_count);
        addButton = findViewById(R.id.bottom_nav_add);
        deleteButton = findViewById(R.id.bottom_nav_delete);
        // Tags are boxed Integers, so a handler compares (Integer) v.getTag() with TAG_LEFT,
        // TAG_ADD or TAG_DELETE. The count view gets neither a tag nor a click listener.
        leftButton.setTag(TAG_LEFT);
        addButton.setTag(TAG_ADD);
        deleteButton.setTag(TAG_DELETE);
        // One shared forwarder instead of a listener per button, so a later setOnItemClickListener
        // takes effect on the next click without rewiring the buttons.
        View.OnClickListener forward = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onClick(v);
                }
            }
        };
        leftButton.setOnClickListener(forward);
        addButton.setOnClickListener(forward);
        deleteButton.setOnClickListener(forward);
    }

    public TextView getLeftButton() {
        return leftButton;
    }

    public TextView getAddButton() {
        return addButton;
    }

    public TextView getDeleteButton() {
        return deleteButton;
    }

    public void setSelectCount(String count) {
        // The count comes in as a string and is substituted into the cloud_selected_count format,
        // so the caller chooses its formatting, for example "3".
        countView.setText(String.format(getResources().getString(R.string.cloud_selected_count), count));
    }

    /** The clicked view's tag (Integer) tells which button it was. */
    public void setOnItemClickListener(View.OnClickListener listener) {
        itemClickListener = listener;
    }
}
