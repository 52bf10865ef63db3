/*
 * Base for plugins identified by name: subclasses supply install, removal, availability and
 * version checks, while the base caches a path string and maps the name to a type code.
 */
package com.torbedor.iReader.plugin;

import android.text.TextUtils;

public abstract class AbsPlugin {
	public static final double NO_CHECK_VERSION = 0;
	public String pluginName;
	public String pathInfo = "";

	public AbsPlugin(String pluginName) {
		this.pluginName = pluginName;
	}

	/**
	 * 获取插件名
	 */
	public abstract String getPluginName();

	/**
	 * 安装插件
	 */
	public abstract boolean install();

	public abstract boolean uninstall();

	public abstract boolean isAvailable();

	/**
	 * 当前插件是安装好的
	 * 
	 * @param targetVersion
	 *            NO_CHECK_VERSION 不检查最小插件版本
	 */
	public abstract boolean isInstall(double targetVersion,
			boolean bMatchUIDesignWidth);

	/**
	 * 是否需要更新
	 */
	public abstract boolean hasUpdate(double serverVersion);

	/**
	 * 获取当前插件版本号
	 */
	public abstract double getCurrVersion();

	public String getPathInfo() {
		// Fetches the path from PluginUtil and caches it; an empty result is not cached, so the
		// lookup is repeated on the next call.
		if (!TextUtils.isEmpty(pathInfo)) {
			return pathInfo;
		} else {
			return pathInfo = PluginUtil.getPathInfo(pluginName);
		}
	}

	/**
	 * 当前插件所属类型
	 */
	public int getType() {
		// Names that match no case give -1; any name starting with pluginweb gives 5.
		int type = -1;
		if ("plugin_tts".equals(pluginName)) {// TTS

			type = 2;
		} else if ("plugin_dict2".equals(pluginName)) {// 辞典

			type = 3;
		} else if ("plugin_office".equals(pluginName)) {

			type = 4;
		} else if (!TextUtils.isEmpty(pluginName)
				&& pluginName.startsWith("pluginweb")) {// Web
			type = 5;
		}

		return type;
	}
}
