/*
 * Snapshot of device facts for web pages. getInstance builds a new object on every call rather
 * than returning a shared one. It fills the object from Build, the device id helper and the app's
 * package name.
 */
package com.draralio.sdk.ui.web;

import android.os.Build;

import com.draralio.sdk.common.util.BaseApp;
import com.draralio.sdk.common.util.FSUdid;

/**
 * 提供给网页的设备信息(转成 JSON)
 */
public class DeviceInfo {
    private String udid;
    private String brand;
    private String model;
    private int sdk;
    private String os_version;
    private String package_name;

    public static DeviceInfo getInstance() {
        DeviceInfo info = new DeviceInfo();
        info.udid = FSUdid.getInstance().get();
        info.brand = Build.BRAND;
        info.model = Build.MODEL;
        info.sdk = Build.VERSION.SDK_INT;
        info.os_version = Build.VERSION.RELEASE;
        // The package name is empty when the app context is unavailable.
        info.package_name = BaseApp.get() == null ? "" : BaseApp.get().getPackageName();
        return info;
    }
}
