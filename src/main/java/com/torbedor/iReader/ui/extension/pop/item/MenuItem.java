/*
 * A plain data holder for one popup menu entry: its label, image resource, the id passed to click
 * handling, and a visibility that starts as visible.
 */
package com.torbedor.iReader.ui.extension.pop.item;

import android.view.View;

/**
 * 菜单项：mId 是点击回调里区分菜单的编号
 */
public class MenuItem {
    public String mName;
    public int mImageId;
    public int mId;
    public int mVisibility = View.VISIBLE;

    public MenuItem(String name, int imageId, int id) {
        mName = name;
        mImageId = imageId;
        mId = id;
    }
}
