package toast;

import com.torbedor.iReader.app.APP;

/**
 * Shows a toast from any thread through APP.
 */
public class ToastHelper {
    public static void showToast(final int resId) {
        APP.showToast(resId);
    }
}
