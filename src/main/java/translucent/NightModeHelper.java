/*
 * Static helpers for the translucent status bar. setTranslucent sets or clears the window flag and
 * records the outcome in translucentState, which later checks such as needStatusBarCover read.
 * Status bar colors follow the night-mode setting, read from ConfigMgr on every call.
 */
package translucent;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * 沉浸式（透明状态栏）支持的判定与开启。translucentState：0 未判定，1 不支持，2 已支持。
 */
public class NightModeHelper {

    public static int translucentState = 0;

    public static void setTranslucent(Activity activity, boolean enable) {
        // Old systems and a null activity both record state 1 and touch no window.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || activity == null) {
            translucentState = 1;
            return;
        }
        Window window = activity.getWindow();
        if (enable) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // State 2 is recorded for both enable and disable, so it means the flag could be set, not
        // that it is on.
        translucentState = 2;
    }

    /** 沉浸模式下自绘状态栏的颜色：夜间为深色，日间为半透明黑 */
    public static int getStatusBarColor() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? 0xFF111111 : 0x33000000;
    }

    /** 页面底色为 color 时的状态栏颜色：夜间用夜间色，日间跟页面 */
    public static int getStatusBarColor(int color) {
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? 0xFF111111 : color;
    }

    /** 系统能否设置深色状态栏图标 (6.0 起) */
    public static boolean supportStatusBarMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** 沉浸式下又不能设深色图标时，页面要自己在状态栏下垫一层 */
    public static boolean needStatusBarCover() {
        return translucentState == 2 && !supportStatusBarMode();
    }
    /**
     * 日夜间切换后重新套用：沉浸式开启时按当前日夜间给状态栏上色
     */
    public static void apply(Activity activity, boolean translucent) {
        setTranslucent(activity, translucent);
        // On 5.0 and later, the translucent flag just set is swapped for drawing the bar
        // background, with the layout still extended under the bar, so the bar can be colored by
        // the night setting.
        if (translucent && translucentState == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(getStatusBarColor());
        }
    }
}
