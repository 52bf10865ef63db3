/*
 * Opens a book screen from the launching intent. It passes the path and a chapter target into a
 * new BookBrowserFragment, then routes resume, server messages and key events to that fragment.
 * Two static flags carry state in from other screens: isLastChapMark is consumed by each open, and
 * fontFamilyChanged by the next resume that finds a fragment.
 */
package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.FILE;

import app.pay.AutoBuyConfig;

/**
 * 文字书(txt/epub/ebk 等)的阅读 Activity. Intent 带 FilePath(书文件路径), 可带 gotoChapter(打开后跳到的章).
 * 阅读页本身是 BookBrowserFragment, 放在 book_browser_container 里; 下拉书签/上拉返回的提示视图在它下面.
 * 没有可打开的文件时提示 book_open_error 并关闭.
 */
public class Activity_BookBrowser_TXT extends ActivityBase {

    /** 下一次开书从书里记着的阅读位置打开(不按 gotoChapter 跳章); 开书时用掉 */
    public static boolean isLastChapMark;
    /** 字体改过, 下次进阅读页要重新排版 */
    public static boolean fontFamilyChanged;

    public BookBrowserFragment mBrowserFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_browser_txt);
        openFromIntent(getIntent());
    }

    private void openFromIntent(Intent intent) {
        // A null intent is treated like a missing path, so the error branch below covers both.
        String path = intent == null ? null : intent.getStringExtra(BookBrowserFragment.KEY_FILE_PATH);
        // An empty path or a file that is no longer there ends the activity before any fragment
        // exists. In that case mBrowserFragment stays null, which is why onResume and
        // handleMessage check it.
        if (TextUtils.isEmpty(path) || !FILE.isExist(path)) {
            APP.showToast(R.string.book_open_error);
            finish();
            return;
        }
        Bundle args = new Bundle();
        args.putString(BookBrowserFragment.KEY_FILE_PATH, path);
        // The flag is read and cleared at once, so it affects only this open. When it is set, -1
        // replaces the intent's chapter: gotoChapter 7 becomes -1, and the fragment then only runs
        // its fee check at the position the book reopened at.
        boolean restoreMark = isLastChapMark;
        isLastChapMark = false;
        args.putInt(BookBrowserFragment.KEY_GOTO_CHAPTER, restoreMark ? -1 : intent.getIntExtra(BookBrowserFragment.KEY_GOTO_CHAPTER, -1));
        mBrowserFragment = new BookBrowserFragment();
        mBrowserFragment.setArguments(args);
        // The fragment goes into a container from the layout, so setContentView must run before
        // this.
        getCoverFragmentManager().startFragment(mBrowserFragment, (ViewGroup) findViewById(R.id.book_browser_container));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before relayout, so one font change causes one relayout. If the fragment is null
        // the flag stays set for a later resume.
        if (fontFamilyChanged && mBrowserFragment != null) {
            fontFamilyChanged = false;
            mBrowserFragment.relayoutPage();
        }
        // Run on every resume, because other screens and dialogs can bring the navigation bar
        // back.
        SystemBarUtil.closeNavigationBar(this);
    }

    /** 600: 计费应答(未购的章, 显示订购页); 目录的服务器回答(141 在线 ebk3, 1141 连载 epub, 113 "刷新"到了): 收起等目录的"刷新"框, 重填开着的目录, 订购页要章名, 重拼; 114 "刷新"失败: 收框并提示 */
    @Override
    public boolean handleMessage(Message msg) {
        // The charge message needs the fragment. If the fragment is null, 141, 1141 and 113 fall
        // through to the base handler, while 114 is still handled below.
        if (mBrowserFragment != null && msg.what == AutoBuyConfig.MSG_CHARGE) {
            mBrowserFragment.showFeePage();
            return true;
        }
        if (mBrowserFragment != null && (msg.what == 141 || msg.what == 1141 || msg.what == 113)) {
            hideProgressDialog();
            mBrowserFragment.refillChapterPanel();
            // getChapterId is 1-based, which matches the index that refreshFeeChapter expects.
            mBrowserFragment.refreshFeeChapter(mBrowserFragment.getChapterId());
            return true;
        }
        if (msg.what == 114) {
            hideProgressDialog();
            APP.showToast(R.string.chapterlist_update_fail);
            return true;
        }
        return super.handleMessage(msg);
    }

    /** 开着的窗口(菜单、目录…)先收按键, 返回键抬起时关掉最上面的 */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // mControl is the ActivityBase window control, the same one the fragment reaches through
        // getReadWindowControl. The normal dispatch runs only when the control does not consume
        // the key.
        return mControl.dispathKey(event) || super.dispatchKeyEvent(event);
    }

    /** 开着的插图先收按键(返回键关大图) */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // mGallery is created lazily on the first tap on an illustration. Until then this is null
        // and the key goes to the default handler.
        GalleryManager gallery = mBrowserFragment == null ? null : mBrowserFragment.mGallery;
        return (gallery != null && gallery.isShowing() && gallery.onKeyEvent(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    /** 阅读页上的对话框关掉后, 重新隐藏导航栏 */
    public void onDialogClosed() {
        SystemBarUtil.closeNavigationBar(this);
    }
}
