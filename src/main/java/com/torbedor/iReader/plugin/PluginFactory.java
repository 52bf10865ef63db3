/*
 * Launches the search web plugin with its arguments in a Bundle and keeps a process-wide cache of
 * plugin objects by name. Every search launcher ends in PluginLauncher.launch with the current
 * activity, so the Context argument is never used. createPlugin returns the cached instance or
 * builds one for a new name and stores it.
 */
package com.torbedor.iReader.plugin;

import android.content.Context;
import android.os.Bundle;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.LOG;

import app.plugin.CommonDiffPlugin;
import app.plugin.Plugin2;

import app.plugin2.PluginLauncher;

/**
 * 插件
 */
public class PluginFactory {

	public static void launchSearchWithBundle(Context mContext, Bundle bundle,int jumpSource) {

		// A null bundle is replaced so jumpSource can still be added; a bundle from the caller is
		// changed in place.
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putInt("jumpSource", jumpSource);
		// The current activity must be an ActivityBase, otherwise the cast throws
		// ClassCastException.
		PluginLauncher.launch((ActivityBase) APP.getCurrActivity() , PluginLauncher.getPlugin("pluginweb_search") , bundle);
	}

	public static void launchSearchPlugin(Context mContext,int jumpSource){
		// An empty key starts the search plugin with no search text filled in.
		launchSearchPlugin(mContext,"",jumpSource);
	}

	public static void launchSearchPlugin(Context mContext, int jumpSource, String defShowKey) {
		launchSearchPlugin(mContext, "", jumpSource, defShowKey);
	}

	@SuppressWarnings("deprecation")
	public static void launchSearchPlugin(Context mContext, String key,int jumpSource) {

		Bundle bundle = new Bundle();
		bundle.putInt("jumpSource", jumpSource);
		bundle.putString("search_key", key);
		PluginLauncher.launch(
				APP.getCurrActivity() ,
				PluginLauncher.getPlugin("pluginweb_search") ,
				bundle);
	}

	@SuppressWarnings("deprecation")
	public static void launchSearchPlugin(Context mContext, String key,int jumpSource , String defShowKey) {

		Bundle bundle = new Bundle();
		bundle.putInt("jumpSource", jumpSource);
		bundle.putString("search_key", key);
		bundle.putString("def_show_key", defShowKey);
		PluginLauncher.launch(
				(ActivityBase) APP.getCurrActivity() ,
				PluginLauncher.getPlugin("pluginweb_search") ,
				bundle);
	}

	public static void launchSearchPlugin(Context mContext, Bundle bundle,int jumpSource) {
		launchSearchWithBundle(mContext, bundle,jumpSource);
	}

	/**
	 * Filled by createPlugin, which only adds entries.
	 */
	public static volatile ArrayMap<String, AbsPlugin> plugins = new ArrayMap<String, AbsPlugin>();

	/**
	 * Only pluginwebdiff_common gets a CommonDiffPlugin; every other name gets a Plugin2. An
	 * exception is logged, and whatever plugin was assigned so far, possibly null, is returned.
	 */
	public static AbsPlugin createPlugin(String pluginName) {
		AbsPlugin plugin = null;
		try {
			plugin = plugins.get(pluginName);
			if (plugin != null) {

			} else {
				if ("pluginwebdiff_common".equals(pluginName)) {
					plugin = new CommonDiffPlugin(pluginName);					
				} else {
					plugin = new Plugin2(pluginName);
				}
				plugins.put(pluginName, plugin);
			}
		} catch (Exception e) {
			LOG.e(e);
		}
		return plugin;
	}
}
