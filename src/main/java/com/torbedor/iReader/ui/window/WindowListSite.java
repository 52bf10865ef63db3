/*
 * Builds a vertical list of the visible menu items as white text rows on the read-menu background,
 * and each row passes its MenuItem to mListenerSite when tapped. The setters only store width, top
 * margin, TXT flag, items and listener; build reads them once, so they must be set before build,
 * and later changes do not alter rows already built. The list is pinned to the top right of this
 * window, below mTopMargin, and contains reports whether a point falls inside it.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;

/**
 * 阅读页右上角"更多"下拉的菜单: 标题栏下面(topMargin)一列菜单项, 点一项回调 ListenerSite.
 * TXT 书的菜单靠右、宽为屏宽的一半, 其他书铺满屏宽.
 */
public class WindowListSite extends WindowBase {
    public ArrayList<MenuItem> mItems;
    public ListenerSite mListenerSite;
    /**
     * Full width in pixels; 0 or less makes the list fill the parent.
     */
    public int mWidth;
    public int mTopMargin;
    public boolean mIsTXT;
    public LinearLayout mListView;

    public WindowListSite(Context context) {
        super(context);
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setIsTXT(boolean isTXT) {
        mIsTXT = isTXT;
    }

    public void setTopMargin(int topMargin) {
        mTopMargin = topMargin;
    }

    public void setItems(ArrayList<MenuItem> items) {
        mItems = items;
    }

    public void setListenerSite(ListenerSite listener) {
        mListenerSite = listener;
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        mListView = new LinearLayout(getContext());
        mListView.setOrientation(LinearLayout.VERTICAL);
        mListView.setBackgroundColor(APP.getResources().getColor(R.color.read_menu_bg));
        int padding = Util.dipToPixel2(16);
        // A null item list builds an empty list view; null or non-VISIBLE items are skipped, so
        // row positions need not match item indexes.
        int count = mItems == null ? 0 : mItems.size();
        for (int i = 0; i < count; i++) {
            // Declared final so the click listener below captures this row's own item.
            final MenuItem item = mItems.get(i);
            if (item == null || item.mVisibility != View.VISIBLE) {
                continue;
            }
            TextView row = new TextView(getContext());
            row.setText(item.mName);
            row.setTextColor(0xFFFFFFFF);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // With 16 dp padding, each row has 16 dp on the left and right and half of that, 8 dp,
            // above and below.
            row.setPadding(padding, padding / 2, padding, padding / 2);
            if (item.mImageId != 0) {
                row.setCompoundDrawablesWithIntrinsicBounds(item.mImageId, 0, 0, 0);
                row.setCompoundDrawablePadding(padding / 2);
            }
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListenerSite != null) {
                        mListenerSite.onSite(item);
                    }
                }
            });
            mListView.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // Example: mWidth 1080 gives 540 for a TXT book and 1080 otherwise; mWidth 0 gives
        // MATCH_PARENT whatever mIsTXT is.
        int width = mWidth > 0 ? (mIsTXT ? mWidth / 2 : mWidth) : LayoutParams.MATCH_PARENT;
        LayoutParams lp = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
        lp.topMargin = mTopMargin;
        lp.addRule(ALIGN_PARENT_TOP);
        // Right alignment makes a half-width TXT list sit on the right half.
        lp.addRule(ALIGN_PARENT_RIGHT);
        addView(mListView, lp);
    }

    @Override
    public boolean contains(float x, float y) {
        // Edges are inclusive and come from the list's layout bounds in this window, so x and y
        // must be in this window's coordinates; before build every point is outside.
        return mListView != null && x >= mListView.getLeft() && x <= mListView.getRight()
                && y >= mListView.getTop() && y <= mListView.getBottom();
    }
}
