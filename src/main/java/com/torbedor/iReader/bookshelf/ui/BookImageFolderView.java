/*
 * A BookImageView that turns on folder mode in its constructor; the one-argument constructor
 * reaches it through the two-argument one.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 分类列表（移动到分类、分类面板）里的一格：以文件夹样式显示的 BookImageView。
 */
public class BookImageFolderView extends BookImageView {

    public BookImageFolderView(Context context) {
        this(context, null);
    }

    public BookImageFolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFolderMode(true);
    }
}
