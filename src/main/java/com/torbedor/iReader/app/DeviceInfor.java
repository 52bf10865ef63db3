/*
 * Reads screen size, device model, network state and device identifiers from Android system
 * services. It also builds the shared device query string that Device.getDeviceParam returns.
 * Network type is queried fresh on each call, except in getLastNetType, which caches the value in
 * sNetType until setNetType overwrites it. The identifier and SIM lookups catch every Throwable
 * and return "", so missing permissions or a missing context surface as an empty value rather than
 * an exception. Two different network codings coexist: getNetTypeImmediately reports WIFI as 3,
 * while getNetAndApnType reports it as 1.
 */
package com.torbedor.iReader.app;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import java.net.URLEncoder;

/**
 * 设备信息: 屏幕尺寸, 品牌型号, 网络/APN 类型, 设备标识.
 */
public class DeviceInfor {

    public enum ScreenType {
        PHONE, PAD
    }

    public static String mModelNumber = Build.MODEL;
    public static String mBrand = Build.BRAND;
    public static String mAndroidVersion = Build.VERSION.RELEASE;
    /**
     * Decided once, at class load, and never re-evaluated. If no context exists then, the value is
     * fixed at PHONE.
     */
    public static ScreenType mScreenType = initScreenType();

    private static final int NET_UNKNOWN = -2;
    /**
     * The sentinel -2 differs from every value getNetTypeImmediately returns (-1, 0, 1, 3), so it
     * can only mean "never recorded". The field is volatile so a type recorded from a broadcast
     * thread is visible to other readers.
     */
    private static volatile int sNetType = NET_UNKNOWN;
    /** 设备公共参数串, 见 setURL */
    static volatile String sDeviceParam;

    private static ScreenType initScreenType() {
        try {
            Context context = APP.getAppContext();
            // Uses the smallest-width qualifier, so the result does not change with rotation. For
            // example, a 600dp-wide tablet gives PAD and a 411dp phone gives PHONE.
            if (context != null && context.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
                return ScreenType.PAD;
            }
        } catch (Throwable e) {
            // 尚无 Context 时按手机处理
        }
        return ScreenType.PHONE;
    }

    public static int DisplayWidth() {
        return DisplayWidth(APP.getAppContext());
    }

    public static int DisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int DisplayHeight() {
        return DisplayHeight(APP.getAppContext());
    }

    public static int DisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float displayDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** 屏幕分辨率, 如 "1080*1920" */
    public static String getLCDType() {
        return DisplayWidth() + "*" + DisplayHeight();
    }

    // ---------------- 网络 ----------------

    private static NetworkInfo activeNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service or any exception yields null, which every caller treats as "no
            // network".
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    /** 当前网络: -1 无网络, 3 WIFI, 0 移动 wap 接入点, 1 其它移动网络 */
    public static int getNetTypeImmediately(Context context) {
        return getNetTypeImmediately(context, null);
    }

    public static int getNetTypeImmediately(Context context, NetworkInfo info) {
        // Callers that already hold a NetworkInfo, for example from a connectivity broadcast, can
        // pass it in, and then no system query is made.
        if (info == null && context != null) {
            info = activeNetwork(context);
        }
        if (info == null || !info.isConnected()) {
            return -1;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 3;
        }
        String apn = info.getExtraInfo();
        // The match is case-insensitive. Extra info containing "WAP" in any case gives 0; null or
        // anything else gives 1.
        return apn != null && apn.toLowerCase().contains("wap") ? 0 : 1;
    }

    public static int getNetType(Context context) {
        // Not cached; identical to getNetTypeImmediately.
        return getNetTypeImmediately(context);
    }

    /** 上次由网络广播记录(setNetType)的类型, 未记录过时取当前网络并记下 */
    public static int getLastNetType(Context context) {
        // The first call fills the cache from the live network. Later calls return the stored
        // value even if the network has since changed, unless setNetType was called.
        if (sNetType == NET_UNKNOWN) {
            sNetType = getNetTypeImmediately(context);
        }
        return sNetType;
    }

    public static void setNetType(int type) {
        sNetType = type;
    }

    /** 网络代数: -1 无网络, 1 WIFI, 2 2G, 3 3G, 4 4G 及以上 */
    public static int getNetAndApnType(Context context) {
        // Uses its own coding: WIFI is 1 here, not 3 as in getNetTypeImmediately.
        NetworkInfo info = context == null ? null : activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return -1;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        // Any subtype not listed, including unknown ones, falls to the default and is reported as
        // 3G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return 4;
            default:
                return 3;
        }
    }

    public static int parserNetType() {
        return getNetAndApnType(APP.getAppContext());
    }

    // ---------------- 设备公共参数 ----------------

    /** 重建设备公共参数串(版本或网络变化后调用) */
    public static void setURL(Context context) {
        // Parameters are always written in the fixed order p2, p3, p4, p5, p7, p9, p16, p22. With
        // default values the string starts
        // "p2=100100&p3=720010&p4=sdk&p5=1080*1920&p7=android&p9=3".
        StringBuilder sb = new StringBuilder();
        sb.append("p2=").append(Device.CLIENT_ID);
        sb.append("&p3=").append(Device.getVersion());
        sb.append("&p4=").append(Device.P4_PARAM);
        // A null context leaves p5 empty and sets p9 to -1.
        sb.append("&p5=").append(context == null ? "" : DisplayWidth(context) + "*" + DisplayHeight(context));
        sb.append("&p7=").append(Device.APP_PLATFORM);
        // p9 is a snapshot of the network type at build time. It only changes when setURL runs
        // again. URL.toConversion strips it so cache keys do not depend on it.
        sb.append("&p9=").append(context == null ? -1 : getNetTypeImmediately(context));
        // The model and release strings are URL-encoded because they may contain spaces; for
        // example, "A B" becomes "A+B".
        sb.append("&p16=").append(encode(mModelNumber));
        sb.append("&p22=").append(encode(mAndroidVersion));
        sDeviceParam = sb.toString();
    }

    public static void resetURL() {
        setURL(APP.getAppContext());
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------- 设备标识 ----------------

    public static String getOriginIMEI() {
        try {
            TelephonyManager tm = (TelephonyManager) APP.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId throws SecurityException without the phone-state permission. The catch
            // turns that into "", which sends getIMEI to its fallback.
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Throwable e) {
            return "";
        }
    }

    /** IMEI 取不到时(无权限或系统限制)用 ANDROID_ID */
    public static String getIMEI() {
        // Fallback order: IMEI first, then ANDROID_ID, then "".
        String imei = getOriginIMEI();
        if (!TextUtils.isEmpty(imei)) {
            return imei;
        }
        try {
            String id = Settings.Secure.getString(APP.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getDeviceId() {
        return getIMEI();
    }

    /** SIM 运营商: "0" 移动, "1" 联通, "3" 电信, 未知为 "" */
    public static String getSimType() {
        try {
            TelephonyManager tm = (TelephonyManager) APP.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            String op = tm == null ? null : tm.getSimOperator();
            // A null operator code and any code not listed below both give "".
            if (op == null) {
                return "";
            }
            switch (op) {
                case "46000":
                case "46002":
                case "46007":
                    return "0";
                case "46001":
                    return "1";
                case "46003":
                case "46005":
                case "46011":
                    return "3";
                default:
                    return "";
            }
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getLocalMacAddress() {
        try {
            WifiManager wm = (WifiManager) APP.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A null connection info makes getMacAddress throw, and the catch turns that into "".
            String mac = wm == null ? null : wm.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getRomId() {
        return Build.DISPLAY;
    }

    public static String getApkPackageName() {
        return APP.getPackageName();
    }

    // ---------------- 导航栏 / 沉浸式 ----------------

    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        // Asks the framework's own config flag first. An id of 0 means the resource does not exist
        // on this ROM.
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return res.getBoolean(id);
        }
        // If that flag is absent, the code assumes a device without a hardware menu key draws an
        // on-screen navigation bar.
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    public static boolean isCanImmersive(Context context) {
        // KITKAT is API 19, the first level with translucent system bars.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasNavigationBar(context);
    }

    public static int getNavigationBarHeight(Context context) {
        if (context == null) {
            return 0;
        }
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        // Returns 0 for a null context and when the framework dimension is missing.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
