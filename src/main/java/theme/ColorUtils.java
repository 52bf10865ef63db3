/*
 * Static tinting helpers, all keyed off one global themeColor that callers set directly.
 */
package theme;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * 阅读菜单随主题着色. themeColor 为 0 时不着色, 用菜单自己的颜色.
 */
public class ColorUtils {

    public static int themeColor;

    /** 给颜色乘上透明度, 例如 0xFF333333 乘 0.5 得 0x7F333333 */
    public static int applyAlpha(int color, float alpha) {
        int a = (int) (Color.alpha(color) * alpha);
        // The low 24 bits keep the RGB, and the scaled alpha is truncated toward zero.
        return (a << 24) | (color & 0xFFFFFF);
    }

    public static void applyTheme(View view) {
        if (view != null && themeColor != 0) {
            view.setBackgroundColor(themeColor);
        }
    }

    public static void applyThemeAlpha(View view, float alpha) {
        if (view != null && themeColor != 0) {
            view.setBackgroundColor(applyAlpha(themeColor, alpha));
        }
    }

    public static void applyThemeDrawable(Drawable drawable) {
        if (drawable != null && themeColor != 0) {
            // mutate() gives this drawable its own state, so the filter doesn't tint other
            // drawables that share the same resource.
            drawable.mutate().setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
