/*
 * Static helpers that collect app, device, network and account values for behavior reporting, and
 * that turn parameter maps into query strings and MD5 signatures. buildClientData calls most of
 * the single-value getters and puts their results into one "clientData" map tagged with the
 * client-data topic. Most getters catch their own exceptions, log them and return a fallback value
 * instead of throwing. generateSessionId saves its result in the temporary preference store, and
 * buildClientData records there whether an IMEI was read. buildQueryString and signParams both
 * skip empty keys and null values, and signParams sorts keys so the digest does not depend on map
 * order.
 */
package app.behavior;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import behavior.BehaviorTopics;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Holds static methods only; the public constructor throws, so no instance can be created.
 */
public final class DeviceParams {
    /**
     * ISP codes that getIspType returns as decimal strings; ISP_UNKNOWN (2) is its default.
     */
    public static final int ISP_MOBILE = 0;
    public static final int ISP_UNICOM = 1;
    public static final int ISP_UNKNOWN = 2;
    public static final int ISP_TELECOM = 3;

    public DeviceParams() {
        throw new AssertionError();
    }

    /**
     * Returns the local date as an eight-digit yyyyMMdd integer, so larger numbers are later days;
     * a time of -1 means now.
     */
    public static int getDayIndex(long time) {
        return Integer.parseInt(DateFormat.format("yyyyMMdd",
                time == -1 ? new java.util.Date() : new java.util.Date(time)).toString());
    }

    /**
     * Reads the label from the package's ApplicationInfo; returns an empty string if the package
     * lookup fails.
     */
    public static String getAppName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            return (String) pm.getApplicationLabel(applicationInfo);
        } catch (final PackageManager.NameNotFoundException e) {
            LOG.e("Could not get app name");
            return "";
        }
    }

    /**
     * MD5 of the update version, channel id, version code and user name joined with no separators.
     * An empty account user name falls back to the stored "UserName" preference, a failed version
     * lookup adds "-1", and any exception gives an empty string.
     */
    public static String getClientSign(Context context) {
        try {
            String sign = null;
            String version = Device.APP_UPDATE_VERSION;
            String channelId = Device.CHANNEL_ID;
            Integer versionCode = getVersionCode(context);
            String userName = Account.getInstance().getUserName();
            if (TextUtils.isEmpty(userName)) {
                userName = SPHelper.getInstance().getString("UserName", "");
            }
            sign = MD5.getMD5(version + channelId + versionCode + userName);

            return sign;
        } catch (final Exception e) {
            LOG.e("Could not get clientdata sign");
            return "";
        }
    }

    /**
     * Returns the URL-encoded "UserID" preference, which buildClientData and the realtime public
     * params send as device_id; any failure gives an empty string.
     */
    public static String getUserId(Context context) {
        Object deviceId = null;
        try {
            deviceId = Util.urlEncode(SPHelper.getInstance().getString("UserID", ""));
            return (String) deviceId;
        } catch (final Exception e) {
            LOG.e("Could not get device id");
            return "";
        }
    }

    /**
     * Returns the telephony device id, or an empty string if the lookup throws, for example a
     * SecurityException without the phone-state permission.
     */
    public static String getImei(Context context) {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (final Exception e) {
            LOG.e("Could not get IMEI:", e);
        }
        return imei;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Formats the screen size as the longer side x the shorter side, so portrait and landscape
     * give the same string; for example 1080 wide by 2340 high gives "2340x1080".
     */
    public static String getResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Declared outside the try so the fallback can use it; if the display can't be read it
        // stays zero and the result is "0x0".
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
            // getRealMetrics is called through reflection to get the full physical size; if that
            // fails, the metrics read just above are used.
            DisplayMetrics metricsReal = new DisplayMetrics();
            Class clz = Class.forName("android.view.Display");
            Method realMetric = clz.getMethod("getRealMetrics", DisplayMetrics.class);
            realMetric.invoke(display, metricsReal);
            return String.format(Locale.US, "%dx%d", Math.max(metricsReal.widthPixels, metricsReal.heightPixels), Math.min(metricsReal.widthPixels, metricsReal.heightPixels));
        } catch (Exception e) {
            // fall back to the default display metrics
        }
        return String.format(Locale.US, "%dx%d", Math.max(metrics.widthPixels, metrics.heightPixels), Math.min(metrics.widthPixels, metrics.heightPixels));
    }

    /**
     * Returns the SIM serial, or an empty string on exception; buildClientData turns a null result
     * into an empty string.
     */
    public static String getSimSerial(Context context) {
        String simNum = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            simNum = tm.getSimSerialNumber();// 获取卡的序列号
        } catch (final Exception e) {
            LOG.e("Could not get Sim netCode:", e);
        }
        return simNum;
    }

    /**
     * Maps the SIM operator code (MCC+MNC) to an ISP constant, returned as a string. The listed
     * codes map to ISP_MOBILE, ISP_UNICOM or ISP_TELECOM. A missing or not-ready SIM, an empty
     * operator code or an exception gives "2".
     */
    public static String getIspType(Context context) {
        String ispType = "2";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String netCode = tm.getSimOperator();
                if (netCode.length() > 0) {
                    if (netCode.equals("46000") || netCode.equals("46002") || netCode.equals("46007")) {
                        // 中国移动
                        ispType = String.valueOf(ISP_MOBILE);
                    } else if (netCode.equals("46001")) {
                        // 中国联通
                        ispType = String.valueOf(ISP_UNICOM);
                    } else if (netCode.equals("46003") || netCode.equals("46005") || netCode.equals("46011")) {
                        // 中国电信
                        ispType = String.valueOf(ISP_TELECOM);
                    } else {
                        // An unlisted operator passes through raw, so callers can get a five- or
                        // six-digit operator code instead of 0 to 3.
                        ispType = netCode;
                    }
                } else {
                    ispType = "2";
                }
            } else {
                ispType = "2";
            }
        } catch (final Exception e) {
            LOG.e("Could not get Sim netCode:", e);
        }
        return ispType;
    }

    /**
     * Returns the package versionCode, or -1 if the package info can't be read.
     */
    public static Integer getVersionCode(Context context) {
        Integer versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (final Exception e) {
            LOG.e("Could not get versionCode:", e);
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final Exception e) {
            LOG.e("Could not get versionName:", e);
        }
        return versionName;
    }

    /**
     * Checks the current network type against BackupTask.netTypeFilter, a comma-separated list
     * compared case-insensitively; "-1" accepts every network. For example, a filter of "1,3"
     * gives true when Device.getNetType() is 3 and false when it is 2.
     */
    public static boolean isInFilter() {
        if (BackupTask.netTypeFilter.equals("-1")) {
            return true;
        }
        String current = String.valueOf(Device.getNetType());
        String[] filters = BackupTask.netTypeFilter.split(",");

        int count = filters == null ? 0 : filters.length;

        if (count == 0) {
            return BackupTask.netTypeFilter.equalsIgnoreCase(current);
        } else {
            for (int i = 0; i < count; i++) {
                if (filters[i].equalsIgnoreCase(current)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the client-data report as string pairs, using the application context held by BEvent.
     * An empty IMEI increments "imei_count_key" and sets "imei_key" to false in the temporary
     * store; otherwise "imei_key" becomes true. This lets the store count how many builds had no
     * IMEI.
     */
    public static ArrayMap<String, String> buildClientData() {
        String app_name = getPackageName(BEvent.getAppContext());
        int version_code = getVersionCode(BEvent.getAppContext());
        String version_name = getVersionName(BEvent.getAppContext());
        String resolution = getResolution(BEvent.getAppContext());

        String imei = getImei(BEvent.getAppContext());
        if (TextUtils.isEmpty(imei)) {
            int imei_count = SPHelperTemp.getInstance().getInt("imei_count_key", 0);
            SPHelperTemp.getInstance().setInt("imei_count_key", ++imei_count);
            SPHelperTemp.getInstance().setBoolean("imei_key", false);
        } else {
            SPHelperTemp.getInstance().setBoolean("imei_key", true);
        }
        // device_id below is the stored user id value, not the IMEI.
        String deviceid = getUserId(BEvent.getAppContext());

        String isp_type = getIspType(BEvent.getAppContext());
        String sim = getSimSerial(BEvent.getAppContext());
        int nettype = DeviceInfor.getNetAndApnType(BEvent.getAppContext());

        ArrayMap<String, String> map = new ArrayMap<>();

        map.put("type", "clientData");
        map.put("package_name", app_name);
        map.put("app_version", Device.APP_UPDATE_VERSION);
        map.put("device_id", deviceid);
        map.put("user_id", Account.getInstance().getUserName());
        map.put("rgt", 7 + "");
        map.put("channel_id", Device.CHANNEL_ID);
        map.put("channel_id2", "");
        map.put("channel_inner", "");

        map.put("os_version", Build.VERSION.RELEASE);
        map.put("app_platform", Device.APP_PLATFORM);
        map.put("resolution", resolution);
        // network is the combined net and APN code from DeviceInfor, not the value from
        // Device.getNetType.
        map.put("network", nettype + "");
        map.put("version_code", version_code + "");
        map.put("version_name", version_name);

        map.put("device_manufacturer", Build.MANUFACTURER);
        map.put("device_brand", Build.BRAND);
        map.put("device_model", Build.MODEL);
        map.put("imei", imei);

        // phone_apn carries the ISP type string from getIspType.
        map.put("phone_apn", isp_type);
        // A null SIM serial becomes empty so the key is kept; buildQueryString and signParams drop
        // entries whose value is null.
        map.put("sim_num", sim == null ? "" : sim);
        map.put("phone_num", "");

        map.put("topic", BehaviorTopics.TOPIC_CLIENT_DATA);
        return map;
    }

    /**
     * Builds an 18-digit string of yyMMddHHmmss followed by six random digits, then stores MD5 of
     * "<user name>_<that string>" under "session_id". On any exception the id is "unknown". The
     * finally block stores whichever value resulted, so the preference matches what is returned.
     */
    public static String generateSessionId(Context context) {
        String session_id = "";
        try {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            // Random is seeded with the current millisecond; the modulo keeps at most six digits,
            // and %06d pads them, so 42 becomes 000042.
            int random = Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 1000000;
            session_id = String.format("%02d%02d%02d%02d%02d%02d%06d",
                    (year % 100), month, day, hour, minute, second, random);


            session_id = MD5.getMD5(Account.getInstance().getUserName() + "_" + session_id);
            LOG.d("sessionId::" + session_id);
        } catch (final Exception e) {
            session_id = "unknown";
            LOG.e("generateSession::" + e);
        } finally {
            SPHelperTemp.getInstance().setString("session_id", session_id);
        }

        return session_id;
    }

    /**
     * 组装请求参数
     */
    public static String buildQueryString(Map<String, String> params) {
        // Each entry becomes key=URL-encoded value followed by "&". Entries with an empty key or a
        // null value are skipped, and keys are not encoded.
        StringBuilder builder = new StringBuilder(10);
        builder.setLength(0);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            String value = entry.getValue();
            if (!TextUtils.isEmpty(key) && value != null) {
                builder.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
            }
        }
        String str = builder.toString();
        // If nothing was appended the result is empty; otherwise the trailing "&" is cut. For
        // example, {a=1, b=x y} gives "a=1&b=x+y", in the map's iteration order.
        if (str.length() < 1) {
            return "";
        }

        return str.substring(0, str.length() - 1);
    }

    /**
     * 签名：将参数依次排列
     *
     * @param type 整体翻转字段
     */
    public static String signParams(Map<String, String> params, String type) {
        // Keys are sorted in natural String order, and pairs with an empty key or null value are
        // skipped. The rest are joined as key=value with "&" and no URL encoding, and the value
        // whose key equals type is reversed before hashing. For example, {topic=ab, a=1} with type
        // "topic" hashes "a=1&topic=ba".
        List<String> list = new ArrayList<>(params.keySet());
        Collections.sort(list);

        StringBuilder builder = new StringBuilder();
        for (String key : list) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            String value = params.get(key);
            if (value == null) {
                continue;
            }
            // The separator goes only between pairs, so there is no trailing "&" to trim.
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(key);
            builder.append("=");
            if (key.equals(type)) {
                StringBuffer buffer = new StringBuffer(value);
                value = buffer.reverse().toString();
            }
            builder.append(value);
        }
        return MD5.getMD5(builder.toString());
    }
}
