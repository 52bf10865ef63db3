/*
 * Tracks the latest page shown, held weakly, and uses it to show that page's float view on resume
 * and to release queued global dialogs one at a time. checkToShowFloat must run first, because
 * checkToShowDialog only acts for the page and key it recorded.
 */
package com.torbedor.iReader.globalDialog;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.lang.ref.WeakReference;

import ui.fragment.dialog.DialogQueue;

/**
 * 全局弹窗 / 悬浮窗的调度：页面创建、恢复时检查是否要显示该页的悬浮窗，页面恢复后把排队的全局弹窗放出来。
 */
public class GlobalDialogMgr {
    private static final GlobalDialogMgr INSTANCE = new GlobalDialogMgr();

    private WeakReference<BaseFragment> mCurrentPage;
    private String mCurrentPageName;
    private String mCurrentKey;

    public static GlobalDialogMgr getInstance() {
        return INSTANCE;
    }

    /**
     * @param onCreate true 来自 onViewCreated（只记录页面），false 来自 onResume（显示悬浮窗）
     */
    public void checkToShowFloat(BaseFragment fragment, String pageName, String key, boolean onCreate) {
        if (fragment == null) {
            return;
        }
        mCurrentPage = new WeakReference<>(fragment);
        mCurrentPageName = pageName;
        mCurrentKey = key;
        // Skipped while the page is animating or finishing, so the float view is not shown over a
        // page in transition.
        if (!onCreate && fragment.mFloatView != null && !fragment.isAnimating() && !fragment.isFinishing()) {
            fragment.mFloatView.setShown(true);
        }
    }

    /** 当前页面仍是 pageName/key 时，放出排队中的全局弹窗 */
    public void checkToShowDialog(String pageName, String key) {
        if (pageName == null || !pageName.equals(mCurrentPageName)) {
            return;
        }
        // A null recorded key accepts any key; otherwise both keys must match.
        if (mCurrentKey != null && !mCurrentKey.equals(key)) {
            return;
        }
        BaseFragment page = mCurrentPage == null ? null : mCurrentPage.get();
        if (page == null || page.isFinishing()) {
            return;
        }
        DialogQueue queue = DialogQueue.getInstance();
        // Shows only the next dialog, and only when none is already showing.
        if (!queue.isShowing() && queue.hasPending()) {
            queue.showNext();
        }
    }
}
