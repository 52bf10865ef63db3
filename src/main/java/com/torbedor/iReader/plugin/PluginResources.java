/*
 * Forwards the given AssetManager, metrics and configuration to Resources unchanged, so lookups
 * reach whatever APK paths that manager holds.
 */
package com.torbedor.iReader.plugin;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * 宿主与已加载插件 APK 合在一个 AssetManager 上的资源
 */
public class PluginResources extends Resources {

    public PluginResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
    }
}
