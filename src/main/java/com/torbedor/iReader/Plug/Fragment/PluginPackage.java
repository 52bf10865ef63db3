/*
 * Holds the package name and host platform that are handed to a plugin page when it attaches.
 */
package com.torbedor.iReader.Plug.Fragment;

import com.torbedor.iReader.Plug.IPlatform;

/**
 * 插件页面挂到代理 Activity 时带上的插件信息
 */
public class PluginPackage {
    public String mPackageName;
    public IPlatform mPlatForm;

    public PluginPackage(String packageName, IPlatform platform) {
        mPackageName = packageName;
        mPlatForm = platform;
    }
}
