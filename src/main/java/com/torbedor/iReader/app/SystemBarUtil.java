/*
 * Controls an activity's status and navigation bars: the translucent-status window flag, a
 * SystemBarTintManager for status bar tint, system UI visibility flags for immersive or
 * low-profile reading, and the navigation bar color for day or night. The close and open
 * navigation methods choose between full immersive flags and a plainer fallback, based on the read
 * config's immersive switch and DeviceInfor's checks. The night color is derived from
 * defaultNavigationBarColor by blendARGB, and the target window is read from the root view's
 * mWindow field.
 */
package com.torbedor.iReader.app;

import static android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
import static android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE;
import static android.view.View.SYSTEM_UI_FLAG_VISIBLE;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.View.box.NightShadowRelativeLayout;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;

import theme.ThemeConfig;

/**
 * Function:系统状态栏工具类
 */
public class SystemBarUtil {

    /**
     * Written only on Lollipop and up by setDefaultNavigationBarColor, and darkened by blendARGB
     * in night mode.
     */
    public static int defaultNavigationBarColor = Color.WHITE;

    public static final String NIGHT_MODE_VIEW_TAG = "night_mode_view_tag";

    /**
     * 设置沉浸模式
     *
     * @param mOn             true 沉浸模式，false 非沉浸模式
     * @param mActivityCommon 依赖 activity
     */
    public static void setTranslucentStatus(boolean mOn, Activity mActivityCommon) {

        Window mWin = mActivityCommon.getWindow();
        // Reads the current layout params, sets or clears only the translucent-status bit, and
        // writes them back, leaving all other flags as they were.
        WindowManager.LayoutParams mWinParams = mWin.getAttributes();
        final int mBits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (mOn) {
            mWinParams.flags |= mBits;
        } else {
            mWinParams.flags &= ~mBits;
        }
        mWin.setAttributes(mWinParams);
    }

    /**
     * 设置任务栏颜色状态
     *
     * @param mOn                是否启用状态栏着色
     */
    public static void setSystemBarEnabled(SystemBarTintManager mSystemBar, boolean mOn) {

        // Below KitKat or with a null manager nothing happens; any Throwable from the manager is
        // swallowed.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // 状态栏颜色
                if (mSystemBar != null)
                    mSystemBar.setStatusBarTintEnabled(mOn);
            }
        } catch (Throwable e) {
        }

    }


    /**
     * 获取 我们需要的模式
     *
     * @param mActivityCommon  当前的activity
     * @param b                是否使用自定义状态栏颜色
     * @return 状态栏管理器，低于 4.4 或出错时为 null
     */
    public static SystemBarTintManager getSystemBar(Activity mActivityCommon, boolean b) {
        // Turns on translucent status first, then builds the tint manager, sets a color and
        // disables status tint again. The returned manager thus has its color ready while only
        // navigation tint stays on, and setSystemBarEnabled can switch status tint back later.
        SystemBarTintManager mSystemBar = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //实现沉浸模式
                setTranslucentStatus(true, mActivityCommon);

                mSystemBar = new SystemBarTintManager(mActivityCommon);
                mSystemBar.setStatusBarTintEnabled(true);
                mSystemBar.setNavigationBarTintEnabled(true);

                // Zero counts as unset: a custom color is used only when b is true and
                // ThemeConfig.statusBarColor is not 0, so a fully transparent black cannot be
                // chosen this way.
                if (b && ThemeConfig.statusBarColor != 0) {  // 如果是需要自定义颜色
                    mSystemBar.setStatusBarTintColor(ThemeConfig.statusBarColor);
                } else {
                    mSystemBar.setStatusBarTintResource(R.color.read_menu_bg);
                }

                mSystemBar.setStatusBarTintEnabled(false); // 关闭状态栏着色

                return mSystemBar;
            }
        } catch (Throwable e) {

        }
        // Reached below KitKat or after any Throwable, so callers must handle null.
        return null;
    }


    /**
     * Same as the two-argument form with b false, so the resource color is used; the extra catch
     * keeps any Throwable from escaping.
     */
    public static SystemBarTintManager getSystemBar(Activity mActivity) {
        SystemBarTintManager mSystemBar = null;
        try {
            mSystemBar = getSystemBar(mActivity, false);
        } catch (Throwable e) {

        }

        return mSystemBar;
    }


    /**
     * 非沉浸模式
     *
     * @param mActivityCommon  依赖activity
     */
    public static void setSystemBarNoFull(Activity mActivityCommon) {
        // Clears translucent status on KitKat and up; earlier versions are left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(false, mActivityCommon);
        }
    }


    public static void closeNavigationBar(Activity activity) {
        // With immersive enabled in the read config and supported by the device, both bars are
        // hidden with sticky immersive flags; otherwise the bar is only dimmed, and only when
        // DeviceInfor reports a navigation bar.
        if (ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive && DeviceInfor.isCanImmersive(activity.getApplicationContext())) {
            setNavVisibility(false, activity);
        } else {
            //需要判断是否有实体按钮，或者全面屏
            if (DeviceInfor.hasNavigationBar(activity.getApplicationContext())) {
                activity.getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }

    /**
     * 隐藏导航栏：可沉浸时使用沉浸布局，否则在有导航栏时设置低调模式
     */
    public static void closeNavigationBar(Activity activity, boolean isUsePageTurn) {
        if (ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive && DeviceInfor.isCanImmersive(activity.getApplicationContext())) {
            // 设置沉浸模式呈现效果
            setNavVisibility(false, activity);
        } else {
            //需要判断是否有实体按钮，或者全面屏
            if (DeviceInfor.hasNavigationBar(activity.getApplicationContext())) {
                // When page turning is in use, the fallback also hides the status bar with stable
                // layout and sticky immersive; otherwise it only dims the bars.
                int uiVisibility = isUsePageTurn ? SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LOW_PROFILE | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        : SYSTEM_UI_FLAG_LOW_PROFILE;
                activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
            }
        }
    }

    public static void openNavigationBar(Activity activity) {
        // Mirrors closeNavigationBar: the immersive path restores the bars through
        // setNavVisibility(true), and the fallback clears all flags with SYSTEM_UI_FLAG_VISIBLE.
        if (ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive && DeviceInfor.isCanImmersive(activity.getApplicationContext())) {
            setNavVisibility(true, activity);
        } else {
            //需要判断是否有实体按钮，或者全面屏
            if (DeviceInfor.hasNavigationBar(activity.getApplicationContext())) {
                activity.getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    /**
     * @param navVisibility 是否显示导航栏（false 时隐藏状态栏和导航栏）
     */
    public static void setNavVisibility(boolean navVisibility, Activity activity) {

        // Hiding: both bars go away and layout extends beneath them; sticky immersive lets a swipe
        // show them briefly.
        if (!navVisibility) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            // Showing: the window is forced out of fullscreen, while the layout flags keep content
            // laid out as if bars were hidden, so it is not resized when they reappear.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }

    public static void setDefaultNavigationBarColor(int defaultNavigationBarColor) {
        // Below Lollipop the call is ignored and the white default stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SystemBarUtil.defaultNavigationBarColor = defaultNavigationBarColor;
        }
    }


    /**
     * 只有安卓5.0 以上才有 底部导航栏的颜色设置
     * Window.setNavigationBarColor设置颜色
     *
     * @param window 目标窗口
     * @param color  导航栏颜色
     */
    public static void setNavigationBarColor(Window window, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setNavigationBarColor(color);
        }
    }


    /**
     * 根据日夜间模式设置导航栏颜色
     *
     * @param rootView  自定义布局
     */
    public static void adjustNavigationBarColorForDayOrNightMode(ViewGroup rootView) {
        // Returns early below Lollipop, for a null or detached root, or when the root is none of
        // the three NightShadow layouts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || rootView == null || !rootView.isAttachedToWindow() || !(rootView instanceof NightShadowFrameLayout
                || rootView instanceof NightShadowLinearLayout || rootView instanceof NightShadowRelativeLayout)) {
            return;
        }
        Activity activity = null;
        if (rootView.getContext() instanceof Activity) {
            activity = ((Activity) rootView.getContext());
        } else {
            // When the view's context is not an Activity, the current activity from
            // APP.getCurrActivity() is used instead.
            activity = APP.getCurrActivity();
        }
        if (activity != null) {
            View view = rootView.getRootView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view != null && view.isAttachedToWindow()) {
                // The window is read from the root view's private mWindow field; anything that is
                // not a Window ends the call.
                Object object = Util.getField(view, "mWindow");
                if (!(object instanceof Window)) {
                    return;
                }
                Window window = ((Window) object);

                // For the text reader, cartoon and PDF activities their own window is left alone;
                // only other windows shown while they are current get the color.
                final boolean isActivityWindow = window == activity.getWindow();// DecorView的window是否就是当前Activity的window
                if (activity instanceof Activity_BookBrowser_TXT) {
                    if (isActivityWindow) {
                        return;
                    }
                }
                if (activity instanceof ActivityCartoon) {
                    if (isActivityWindow) {
                        return;
                    }
                }
                //pdf底部导航栏适配颜色
                if (activity.getClass().getName().equals("com.torbedor.iReader.PDF2.ui.ActivityPDF2")) {//适配pdf
                    if (isActivityWindow) {
                        return;
                    }
                }
                //底部导航栏适配颜色
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {//暗色处理
                    // Night mode blends 60% black into the base color: for white, alpha stays 255
                    // and each channel is 255 * 0.4 = 102, giving 0xFF666666.
                    setNavigationBarColor(window, blendARGB(defaultNavigationBarColor, Color.BLACK, 0.6f));
                } else {//静色处理
                    setNavigationBarColor(window, defaultNavigationBarColor);
                }
            }
        }
    }

    //颜色值渐变
    public static int blendARGB(int color1, int color2, float ratio) {
        // Per-channel linear mix: ratio 0 gives color1 and 1 gives color2; the int casts truncate
        // rather than round.
        final float inverseRatio = 1 - ratio;
        float a = (Color.alpha(color1) * inverseRatio)
                + (Color.alpha(color2) * ratio);
        float r = (Color.red  (color1) * inverseRatio)
                + (Color.red  (color2) * ratio);
        float g = (Color.green(color1) * inverseRatio)
                + (Color.green(color2) * ratio);
        float b = (Color.blue (color1) * inverseRatio)
                + (Color.blue (color2) * ratio);
        return Color.argb((int) a, (int) r, (int) g, (int) b);
    }
}
