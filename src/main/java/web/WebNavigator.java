/*
 * Static entry points for opening a URL inside the app. Every overload funnels into the
 * six-argument open, which packs the flags into a Bundle, hands the URL and bundle to
 * PluginLauncher, and returns its result. Overloads without an Activity use APP.getCurrActivity,
 * and those without flags pass false and a null from.
 */
package web;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;

import app.plugin2.PluginLauncher;

/**
 * 在应用内打开网址。http(s) 网址由 WebFragment 打开, plugin:// 与 page:// 地址交给 PluginLauncher。
 * isClose 为 true 时网页返回即关闭(WebFragment 的 "isClose" 参数), isBack 记在 "isBack" 参数,
 * newActivity 为 true 时放到新的 Activity 中打开。from 为来源标记, 放在 "from" 参数。
 */
public class WebNavigator {

    public static boolean open(Activity activity, String url, boolean isClose, boolean isBack, String from,
                               boolean newActivity) {
        // An empty or null URL returns false before any activity lookup.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // A null activity falls back to the app's current activity.
        if (activity == null) {
            activity = APP.getCurrActivity();
        }
        Bundle args = new Bundle();
        args.putBoolean("isClose", isClose);
        args.putBoolean("isBack", isBack);
        // newActivity travels only as a bundle flag, and acting on it is left to the launcher.
        args.putBoolean("newActivity", newActivity);
        // from is left out when empty, so the receiver sees no from key rather than an empty
        // string.
        if (!TextUtils.isEmpty(from)) {
            args.putString("from", from);
        }
        return PluginLauncher.launch(activity, url, args);
    }

    public static boolean open(String url, boolean isClose, boolean isBack, String from, boolean newActivity) {
        return open(APP.getCurrActivity(), url, isClose, isBack, from, newActivity);
    }

    public static boolean open(Activity activity, String url, boolean isClose, boolean isBack) {
        return open(activity, url, isClose, isBack, null, false);
    }

    public static boolean open(Activity activity, String url, boolean isClose) {
        return open(activity, url, isClose, false, null, false);
    }

    public static boolean open(Activity activity, String url, String from) {
        return open(activity, url, false, false, from, false);
    }

    public static boolean open(Activity activity, String url) {
        return open(activity, url, false, false, null, false);
    }

    public static boolean open(String url, String from) {
        return open(APP.getCurrActivity(), url, false, false, from, false);
    }

    public static boolean open(String url) {
        return open(APP.getCurrActivity(), url, false, false, null, false);
    }

    public static boolean openUrl(String url) {
        return open(url);
    }

    public static boolean openUrl(String url, String from) {
        return open(url, from);
    }

    public static boolean openUrl(Activity activity, String url) {
        return open(activity, url);
    }

    public static boolean openUrl(Activity activity, String url, boolean isClose) {
        return open(activity, url, isClose);
    }

    public static boolean openUrl(Activity activity, String url, boolean isClose, boolean isBack) {
        return open(activity, url, isClose, isBack);
    }

    public static boolean openPage(Context context, String url, boolean isClose) {
        // A non-Activity context, such as an application context, is replaced by the current
        // activity.
        Activity activity = context instanceof Activity ? (Activity) context : APP.getCurrActivity();
        return open(activity, url, isClose);
    }
}
