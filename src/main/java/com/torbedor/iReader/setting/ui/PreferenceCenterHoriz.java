/*
 * A preference row that shows only a title, using its own layout. onBindView fills the title each
 * time the row is bound and gives the row the common theme background.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;

/**
 * 标题水平居中的一行设置（如"退出登录"），没有摘要和右侧图标
 */
public class PreferenceCenterHoriz extends Preference {

    public TextView titleView;

    public PreferenceCenterHoriz(Context context) {
        this(context, null);
    }

    public PreferenceCenterHoriz(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Setting the layout here covers both XML inflation and the one-argument constructor,
        // which delegates to this one.
        setLayoutResource(R.layout.preference_center_horiz);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        titleView = view.findViewById(R.id.item_title);
        titleView.setText(getTitle());
        view.findViewById(R.id.item_content).setBackgroundResource(R.drawable.drawable_common_theme_background);
    }
}
