/*
 * Builds theme drawables from app resources. A boolean resource picks between a new three-colour
 * gradient, made from the start, center and end colours, and a fixed drawable. The title bar and
 * theme background both fall back to the window drawable, and the content background falls back to
 * the content drawable. The status bar always uses its own drawable. Each call with the gradient
 * flag set creates a new gradient object, so callers don't share one instance.
 */
package com.torbedor.iReader.tools;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;

import theme.ThreeColorGradientDrawable;

public class ThemeUtil {

    /**
     * Returns the theme's boolean for whether a status bar cover should be added.
     */
    public static boolean needAddStatusCover() {
        return APP.getResources().getBoolean(R.bool.theme_need_add_statuscover);
    }

    public static Drawable getTitleBarBackground() {
        return APP.getResources().getBoolean(R.bool.theme_window_background_gradient) ?
                new ThreeColorGradientDrawable(APP.getResources().getColor(R.color.theme_window_gradient_start_color),
                        APP.getResources().getColor(R.color.theme_window_gradient_center_color),
                        APP.getResources().getColor(R.color.theme_window_gradient_end_color)) :
                APP.getResources().getDrawable(R.drawable.theme_window_background);
    }

    public static Drawable getStatusBarBackground() {
        return APP.getResources().getDrawable(R.drawable.theme_statusbar_background);
    }

    public static Drawable getContentBackground() {
        // Uses the same gradient as the title bar, but falls back to the content drawable instead
        // of the window drawable.
        return APP.getResources().getBoolean(R.bool.theme_window_background_gradient) ?
                new ThreeColorGradientDrawable(APP.getResources().getColor(R.color.theme_window_gradient_start_color),
                        APP.getResources().getColor(R.color.theme_window_gradient_center_color),
                        APP.getResources().getColor(R.color.theme_window_gradient_end_color)) :
                APP.getResources().getDrawable(R.drawable.theme_content_background);
    }

    public static Drawable getThemeBackground() {
        return APP.getResources().getBoolean(R.bool.theme_window_background_gradient) ?
                new ThreeColorGradientDrawable(APP.getResources().getColor(R.color.theme_window_gradient_start_color),
                        APP.getResources().getColor(R.color.theme_window_gradient_center_color),
                        APP.getResources().getColor(R.color.theme_window_gradient_end_color)) :
                APP.getResources().getDrawable(R.drawable.theme_window_background);
    }


    /**
     * A null view is ignored; otherwise the view gets a fresh theme background from
     * getThemeBackground.
     */
    public static void setViewBackground( View view) {
        if (view == null) return;
        view.setBackgroundDrawable(getThemeBackground());
    }
}
