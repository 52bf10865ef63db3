/*
 * Adds nothing to GridView beyond its two constructors, so layout, adapter and click handling all
 * come from the code that uses it.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * “移动到分类”面板里的分类网格；条目由 FolderMoveAdapter 提供，点击由书架处理。
 */
public class ViewGridMoveToFolder extends GridView {

    public ViewGridMoveToFolder(Context context) {
        super(context);
    }

    public ViewGridMoveToFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
