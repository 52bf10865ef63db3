/*
 * Singleton that remembers the last valid ad container weakly and logs that no ad was loaded.
 * onDestory drops that reference.
 */
package com.seltalia.fairyland.manager;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * 变现猫按钮广告位。广告 SDK 不在本构建中，没有广告可填充：
 * 容器保留原有图标，只记录“无广告”。
 */
public class BxmManager {

    private static final String TAG = "BxmManager";

    public static final BxmManager INSTANCE = new BxmManager();

    /**
     * Held weakly, so the singleton never keeps a destroyed page's view alive.
     */
    private WeakReference<FrameLayout> mContainer;

    private BxmManager() {
    }

    public void loadButtonAd(Activity activity, FrameLayout container) {
        // A null or finishing activity, or a null container, leaves the previous reference
        // untouched.
        if (activity == null || activity.isFinishing() || container == null) {
            return;
        }
        mContainer = new WeakReference<>(container);
        Log.i(TAG, "loadButtonAd: no ad");
    }

    public static void onDestory() {
        if (INSTANCE.mContainer != null) {
            FrameLayout container = INSTANCE.mContainer.get();
            if (container != null) {
                Log.i(TAG, "onDestory: release ad container");
            }
            INSTANCE.mContainer = null;
        }
    }
}
