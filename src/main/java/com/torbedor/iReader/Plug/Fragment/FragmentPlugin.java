/*
 * A plugin page shown inside a host proxy Activity, which passes key and back events to it.
 */
package com.torbedor.iReader.Plug.Fragment;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * 由代理 Activity 承载的插件页面; 返回 true 表示事件已处理
 */
public interface FragmentPlugin {

    void attach(Activity proxyActivity, PluginPackage pluginPackage);

    boolean onBackPressed();

    boolean onKeyDown(int keyCode, KeyEvent event);
}
