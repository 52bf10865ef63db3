/*
 * Holds the client's channel, version and platform values and gives other code one place to read
 * them and the network type. The network getters pass the application context to DeviceInfor.
 * getDeviceParam builds the shared device query string on first use and otherwise returns
 * DeviceInfor's cached copy.
 */
package com.torbedor.iReader.app;

/**
 * 客户端版本、渠道、平台, 以及网络类型(-1 无网络, 3 WIFI, 0 移动 wap, 1 移动 net).
 */
public class Device {

    /** 渠道号, ServerConfig 可从配置覆盖 */
    public static String CURRENT_CHANNEL = "100100";
    /**
     * These two take the value CURRENT_CHANNEL has when the class initializes. Assigning
     * CURRENT_CHANNEL later does not change them.
     */
    public static String CHANNEL_ID = CURRENT_CHANNEL;
    public static String CLIENT_ID = CURRENT_CHANNEL;

    /** 版本号: 末两位为版本后缀, 免费模式下换成 FREE_SUFFIX */
    public static final String ORIGIN_VERSION = "720010";
    public static final String FREE_SUFFIX = "20";
    public static String CURRENT_VERSION = ORIGIN_VERSION;
    public static String APP_UPDATE_VERSION = ORIGIN_VERSION;

    public static final String APP_PLATFORM = "android";
    public static final String P4_PARAM = "sdk";

    /** 设备标识, 用于区分同一账号在不同设备上的本地数据 */
    public static String deviceKey = initDeviceKey();

    /**
     * Runs once, when the class loads. If no context exists yet, both identifier lookups in
     * DeviceInfor catch the failure, so deviceKey stays "" for the life of the process.
     */
    private static String initDeviceKey() {
        try {
            return DeviceInfor.getIMEI();
        } catch (Throwable e) {
            return "";
        }
    }

    public static int getNetType() {
        return DeviceInfor.getNetType(APP.getAppContext());
    }

    public static int getNetworkType() {
        return DeviceInfor.getNetTypeImmediately(APP.getAppContext());
    }

    public static String getVersion() {
        return CURRENT_VERSION;
    }

    public static String getVersionId() {
        return APP_UPDATE_VERSION;
    }

    public static String getChannelId() {
        return CURRENT_CHANNEL;
    }

    public static String getPackageId() {
        return APP.getPackageName();
    }

    /** 设备公共参数串(p2, p3, p4 ...), 网络切换或版本切换时由 DeviceInfor 重建 */
    public static String getDeviceParam() {
        // Built lazily, so the first caller pays for setURL. After that the cached string is
        // returned until setURL runs again.
        if (DeviceInfor.sDeviceParam == null) {
            DeviceInfor.resetURL();
        }
        return DeviceInfor.sDeviceParam;
    }
}
