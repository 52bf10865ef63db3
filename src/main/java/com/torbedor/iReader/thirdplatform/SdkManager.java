/*
 * Stores the SDK app ID and whether the ad plugin is loaded. isInit queries the plugin again while
 * the answer is false and returns the cached true after that. An empty appId is logged but still
 * stored.
 */
package com.torbedor.iReader.thirdplatform;

import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.LOG;

import app.util2.StringUtil;

public class SdkManager {
    public static volatile String sAppId;
    public static volatile boolean isInit;
    public static boolean isShowAd = true;

    public static void initSdk(String appId) {
        if (StringUtil.isEmpty(appId)) {
            LOG.E("SdkManager", "appId is null");
        }

        sAppId = appId;
        isInit = PluginManager.isLoaded("pluginwebdiff_ad");
    }

    public static boolean isInit() {
        if (!isInit) {
            isInit = PluginManager.isLoaded("pluginwebdiff_ad");
        }

        return isInit;
    }

    public static void setSwitchAd(boolean isShow) {
    }

    public static boolean isShowAd() {
        return isShowAd;
    }

}
