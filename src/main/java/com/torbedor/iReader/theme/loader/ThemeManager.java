/*
 * Single shared entry point that callers ask for colors, drawables, booleans and pixel sizes by
 * resource id. Each lookup goes straight to the application Resources from APP, whichever theme is
 * named. getThemeName reads the name from SPHelper on first use and caches it in themeName.
 */
package com.torbedor.iReader.theme.loader;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;

/**
 * 主题资源入口：界面按资源 id 取颜色、图片、尺寸和开关，由当前主题决定取值。
 * 当前主题名存在 SP 的 "theme_name" 中，空为默认主题；已装主题的资源随应用资源提供。
 */
public class ThemeManager {
    public static final String KEY_THEME_NAME = "theme_name";
    public static final String DEFAULT_THEME = "";

    private static final ThemeManager sInstance = new ThemeManager();

    public String themeName;

    public static ThemeManager getInstance() {
        return sInstance;
    }

    public String getThemeName() {
        // Null means not yet loaded. After the first read, the cached name is returned even if the
        // stored value changes later.
        if (themeName == null) {
            themeName = SPHelper.getInstance().getString(KEY_THEME_NAME, DEFAULT_THEME);
        }
        return themeName;
    }

    public boolean isDefaultTheme() {
        return TextUtils.isEmpty(getThemeName());
    }

    public Resources getResources() {
        return APP.getResources();
    }

    public int getColor(int resId) {
        return getResources().getColor(resId);
    }

    public Drawable getDrawable(int resId) {
        return getResources().getDrawable(resId);
    }

    public boolean getBoolean(int resId) {
        return getResources().getBoolean(resId);
    }

    public int getDimensionPixelSize(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }
}
