/*
 * Builds, in code, a horizontal row with a 20dp square icon and a single-line title. The title
 * fills the remaining width, 6dp to the right of the icon. Callers set the title text and load the
 * icon from a URL with 2dp rounded corners.
 */
package com.draralio.sdk.ui.album.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draralio.sdk.common.util.FSScreen;
import com.draralio.sdk.uibase.util.ImageLoader;

/**
 * 信息流条目底部的合集条: 合集图标 + 合集标题
 */
public class AlbumViewBottom extends LinearLayout {
    private final ImageView mIcon;
    private final TextView mTitle;

    public AlbumViewBottom(Context context) {
        // Delegates so that construction in code and in XML builds the same children.
        this(context, null);
    }

    public AlbumViewBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = FSScreen.dip2px(context, 20);
        mIcon = new ImageView(context);
        addView(mIcon, new LayoutParams(size, size));
        mTitle = new TextView(context);
        mTitle.setSingleLine(true);
        // Zero width with weight 1 gives the title all the space left after the icon.
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = FSScreen.dip2px(context, 6);
        addView(mTitle, lp);
    }

    public void setAlbumTitle(String title) {
        mTitle.setText(title);
    }

    public void loadIcon(String url) {
        ImageLoader.loadRound(mIcon, url, FSScreen.dip2px(getContext(), 2));
    }
}
