/*
 * Shows short messages through one shared Toast2, built lazily by createToast from the toast
 * layout and placed centred with a downward offset. showText and showSpanned both write into the
 * first child TextView of that layout. They pick the text colour from the night-mode setting, then
 * show the toast. Any failure is caught and logged rather than thrown to the caller.
 */
package bookshelf;

import android.content.Context;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import toast.Toast2;
import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

/**
 * 显示最新toast
 */
public class ToastUtil2 {
    /**
     * Null until the first createToast call; after that, every call reuses the same instance and
     * its view.
     */
    public static Toast2 toast;

    /**
     * Any Throwable, including a failed cast on the toast view, is logged and swallowed, so the
     * caller gets no signal that nothing was shown.
     */
    public static void showText(String string) {
        try {
            if (toast == null) {
                createToast();
            }
            // Assumes the toast layout's root is a LinearLayout whose first child is a TextView.
            LinearLayout ll = (LinearLayout) toast.getView();
            TextView tv = (TextView) ll.getChildAt(0);
            tv.setText(string);
            boolean enableNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            int textColor = ll.getResources().getColor(R.color.color_dark_text_primary);
            // Night mode switches the text to the secondary dark colour.
            if (enableNight) {
                textColor = ll.getResources().getColor(R.color.color_dark_text_secondary);
            }
            tv.setTextColor(textColor);
            toast.show();
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * Same flow as showText, but passes a Spanned so any styling in the text is kept.
     */
    public static void showSpanned(Spanned string) {
        try {
            if (toast == null) {
                createToast();
            }

            LinearLayout ll = (LinearLayout) toast.getView();
            TextView tv = (TextView) ll.getChildAt(0);
            tv.setText(string);
            boolean enableNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            int textColor = ll.getResources().getColor(R.color.color_dark_text_primary);
            if (enableNight) {
                textColor = ll.getResources().getColor(R.color.color_dark_text_secondary);
            }
            tv.setTextColor(textColor);
            toast.show();
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }
    }

    public static void showStringRes(int res) {
        showText(APP.getString(res));
    }

    /**
     * Checks for null again inside the class lock, so concurrent first callers create only one
     * toast.
     */
    public static void createToast() {
        synchronized (ToastUtil2.class) {
            if (toast == null) {
                toast = Toast2.makeText(APP.getAppContext(), "", Toast.LENGTH_SHORT);
                // Centred, shifted 50 dp down from the middle.
                toast.setGravity(Gravity.CENTER, 0, Util.dipToPixel(APP.getResources(), 50));
                LinearLayout view = (LinearLayout) ((LayoutInflater) APP.getAppContext().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.toast, null);
                toast.setView(view);
            }
        }
    }
}
