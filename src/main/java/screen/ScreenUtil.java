/*
 * Returns the screen size in pixels from the app resources' current display metrics.
 */
package screen;

import com.torbedor.iReader.app.APP;

/**
 * Screen size in pixels.
 */
public class ScreenUtil {

    public static int getScreenWidth() {
        // Read on every call, so the value follows configuration changes such as rotation.
        return APP.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return APP.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }
}
