/*
 * Shared layout values; the two icon sizes are converted from dip to pixels once, at class
 * initialization, so the app context must exist before first use.
 */
package app.layout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/**
 * 布局相关常量定义
 */
public class LayoutConstants {

    public static final int ICON_SIZE_LARGE = Util.dipToPixel2(APP.getAppContext(), 14);
    public static final int ICON_SIZE_SMALL = Util.dipToPixel2(APP.getAppContext(), 9);

    public static final int GRID_COLUMNS = 4;

    public static final int SORT_MODE = 2;

    public static final long ANIM_DURATION = 400;
}
