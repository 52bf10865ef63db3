// Stand-in for the Cheetah mini-game SDK (cmgame): no game list, no ads; it keeps the callbacks the host sets.
package com.cmcm.cmgame.utils;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** 全屏: 隐藏状态栏 */
    public static void dismissTaskBar(Activity activity) {
        if (activity == null) return;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** 沉浸式: 隐藏虚拟按键 */
    public static void dismissVirtualKey(Activity activity) {
        if (activity == null) return;
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
}
