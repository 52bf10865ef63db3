/*
 * Holds one BaseFragment and a Bundle of its saved state, so code that drives fragment lifecycles
 * by hand can recreate the fragment later with that state; getSavedState and getState return the
 * same field. A static class map keyed by name is shared by all instances and guarded by locking
 * on the map itself.
 */
package client;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.HashMap;

/**
 * 手动驱动生命周期的 Fragment 的持有者：保存 fragment 与它被回收时的状态。
 * 另带一个按类名缓存插件类的静态表（插件卸载时清空）。
 */
public class FragmentClient {
    /**
     * Static, so it outlives any single client; every access below synchronizes on this map.
     */
    private static final HashMap<String, Class<?>> sClassCache = new HashMap<>();

    private BaseFragment mFragment;
    private Bundle mState;

    public FragmentClient() {
    }

    public FragmentClient(BaseFragment fragment) {
        mFragment = fragment;
    }

    public BaseFragment getFragment() {
        return mFragment;
    }

    public void setFragment(BaseFragment fragment) {
        mFragment = fragment;
    }

    /** 回收前保存 fragment 状态，下次重建时作为 savedInstanceState */
    public void saveState(BaseFragment fragment) {
        if (fragment == null) {
            return;
        }
        Bundle bundle = new Bundle();
        // The fragment writes into a fresh Bundle, so an earlier saved state is replaced, not
        // merged.
        fragment.onSaveInstanceState(bundle);
        mState = bundle;
    }

    public Bundle getSavedState() {
        return mState;
    }

    public Bundle getState() {
        return mState;
    }

    public void setState(Bundle state) {
        mState = state;
    }

    /** 把 fragment 的 view 从父布局上摘下 */
    public void detachFragment(Fragment fragment) {
        // A null fragment or one without a view is a no-op; the view is only removed when its
        // parent is a ViewGroup.
        View view = fragment == null ? null : fragment.getView();
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static Class<?> findClass(String className) {
        synchronized (sClassCache) {
            return sClassCache.get(className);
        }
    }

    public static void putClass(String className, Class<?> clazz) {
        synchronized (sClassCache) {
            sClassCache.put(className, clazz);
        }
    }

    public static void clearCache() {
        synchronized (sClassCache) {
            sClassCache.clear();
        }
    }
}
