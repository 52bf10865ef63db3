/*
 * Static helpers for the bookshelf: read the sort mode from the read config, size the head area
 * and top offset, fill in a missing cover path, and detach views from their parents.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;

import book.BookInfo;

/**
 * 书架的小工具：排序方式、头部高度、视图的摘除与释放。
 */
public class BookSHUtil {

    /** 书架排序方式 3 为按时间（见 Config_Read.mBookShelfSortMode） */
    public static final int SORT_BY_TIME = 3;

    private static final int HEAD_HEIGHT_DP = 140;

    public static boolean isTimeSort() {
        // Read from the config on every call, so a changed sort mode takes effect at once.
        return ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode == SORT_BY_TIME;
    }

    /** 书架头部（签到/书摘区域）的高度 */
    public static int getHeadLayoutHeight() {
        return Util.dipToPixel2(APP.getAppContext(), HEAD_HEIGHT_DP);
    }

    /** 沉浸式状态栏下标题栏整体下移的高度 */
    public static int getTopBarOffset() {
        return Util.getStatusBarHeight();
    }

    /** 封面路径为空时按书籍文件路径补上 */
    public static void prepareBook(BookInfo book) {
        // Does nothing for a null book, an existing cover path or an empty file path. Otherwise
        // the cover path is derived from the file path.
        if (book != null && TextUtils.isEmpty(book.coverPath) && !TextUtils.isEmpty(book.filePath)) {
            book.coverPath = PATH.getBookCoverPath(book.filePath);
        }
    }

    public static void removeFromParent(View view) {
        // A view without a parent, or whose parent is not a ViewGroup, is left as it is.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** 释放书架的浮层：清掉子视图并从父布局摘除 */
    public static void recycle(BookShelfFrameLayout frame) {
        if (frame == null) {
            return;
        }
        // The children are removed first, then the frame itself is detached.
        frame.removeAllViews();
        removeFromParent(frame);
    }

    /** 释放打开书籍动画的视图 */
    public static void release(OpenBookView view) {
        if (view == null) {
            return;
        }
        view.clearCache();
        removeFromParent(view);
    }
}
