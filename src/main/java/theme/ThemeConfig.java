/*
 * Holds a single global status bar color, set through a plain static setter.
 */
package theme;

/**
 * 当前主题的配置。statusBarColor 为 0 表示不自定义状态栏颜色，沿用默认。
 */
public class ThemeConfig {

    public static int statusBarColor;

    public static void setStatusBarColor(int color) {
        statusBarColor = color;
    }
}
