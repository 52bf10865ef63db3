/*
 * Shows overlay windows on a root view and keeps the open ones in a SparseArray keyed by window
 * id. show builds the window, makes this object its ListenerWindow and attaches it, but only the
 * onOpen(id, window) callback adds an entry to mWindows and only onClose removes one. The dismiss
 * methods just ask the window to close, and onClose later clears the entry and detaches the view.
 * Key dispatch, the menu checks and the multi-window reset all read that one map.
 */
package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * 页面上弹出窗口（菜单、设置面板等 AbsWindow）的管理：按 id 显示、关闭，返回键先关闭最上面的窗口。
 * 窗口盖在 fragment 的根视图上，没有时盖在 activity 的内容区上。
 */
public class WindowControl implements ListenerWindow, IWindowControl {

    /**
     * A window with any smaller id sorts before this one in mWindows, so while the menu is open
     * dispathKey treats it as the top window.
     */
    public static final int ID_MENU = 900000000;

    public Activity mActivity;
    public BaseFragment mFragment;
    /**
     * SparseArray keeps keys in ascending order, so index size()-1 holds the largest id, not
     * necessarily the window opened last.
     */
    public SparseArray<AbsWindow> mWindows = new SparseArray<>();

    public WindowControl(Activity activity) {
        mActivity = activity;
    }

    public WindowControl(BaseFragment fragment) {
        mFragment = fragment;
        // getActivity() is read only once, here; if it is null and the fragment has no ViewGroup
        // view, getRoot returns null and show does nothing.
        mActivity = fragment.getActivity();
    }

    public ViewGroup getRoot() {
        if (mFragment != null && mFragment.getView() instanceof ViewGroup) {
            return (ViewGroup) mFragment.getView();
        }
        return mActivity == null ? null : (ViewGroup) mActivity.findViewById(android.R.id.content);
    }

    public void show(int id, AbsWindow window) {
        show(id, window, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void show(int id, AbsWindow window, ViewGroup.LayoutParams params) {
        ViewGroup root = getRoot();
        // An id that is already registered is ignored, so the same id is never attached twice.
        if (window == null || root == null || isShowing(id)) {
            return;
        }
        window.build(id);
        window.setListenerWindow(this);
        // addView throws if the view still has a parent, so a window reused from an earlier show
        // is detached first.
        if (window.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        root.addView(window, params);
        window.onOpen();
    }

    /**
     * 带关闭动画；动画结束后窗口通过 onClose 回调被移除。
     */
    public void dissmiss(int id) {
        AbsWindow window = mWindows.get(id);
        if (window != null) {
            window.close();
        }
    }

    public void dismissWithoutAnimation(int id) {
        AbsWindow window = mWindows.get(id);
        if (window != null) {
            window.closeWithoutAnimation();
        }
    }

    @Override
    public void onOpen(int id, AbsWindow window) {
        mWindows.put(id, window);
    }

    @Override
    public void onClose(int id, AbsWindow window) {
        // The entry goes first, so isShowing is already false when the view is detached; a null
        // window only clears the entry.
        mWindows.remove(id);
        if (window != null && window.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
    }

    public boolean isShowing(int id) {
        return mWindows.get(id) != null;
    }

    public boolean hasShowWindow() {
        return mWindows.size() > 0;
    }

    public boolean hasShowMenu() {
        return isShowing(ID_MENU);
    }

    public boolean canOpenMenu() {
        return !hasShowWindow();
    }

    public boolean canCloseMenu() {
        return hasShowMenu();
    }

    /**
     * 有窗口时按键先交给最上面的窗口，返回键抬起时关闭它。返回 true 表示已处理。
     */
    public boolean dispathKey(KeyEvent event) {
        if (!hasShowWindow()) {
            return false;
        }
        AbsWindow top = mWindows.valueAt(mWindows.size() - 1);
        // Back is consumed on both down and up so nothing underneath reacts, but the top window is
        // dismissed only on ACTION_UP, once per press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dissmiss(top.getId());
            }
            return true;
        }
        // Other keys reach the top window only while it is VISIBLE, and its dispatchKeyEvent
        // result decides whether the key counts as handled.
        return top.getVisibility() == View.VISIBLE && top.dispatchKeyEvent(event);
    }

    public void resetByMultiWindow(boolean isImmersive) {
        for (int i = 0; i < mWindows.size(); i++) {
            mWindows.valueAt(i).resetByMultiWindow(isImmersive);
        }
    }
}
