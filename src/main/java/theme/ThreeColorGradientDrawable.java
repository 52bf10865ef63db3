/*
 * Passes the three colors to GradientDrawable in order, so the first one is drawn at the top.
 */
package theme;

import android.graphics.drawable.GradientDrawable;

/**
 * 主题背景: 由上到下 start -> center -> end 三色线性渐变
 */
public class ThreeColorGradientDrawable extends GradientDrawable {

    public ThreeColorGradientDrawable(int startColor, int centerColor, int endColor) {
        super(Orientation.TOP_BOTTOM, new int[]{startColor, centerColor, endColor});
    }
}
