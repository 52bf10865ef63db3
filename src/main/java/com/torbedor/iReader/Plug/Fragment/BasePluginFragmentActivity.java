/*
 * Base for plugin screens that are not Activities themselves but run inside a host proxy Activity.
 * attach stores that host and the plugin package, and the view, content, intent, context and
 * manager methods all forward to the host, so attach must run before any of them or they fail with
 * a NullPointerException. getPackageName and getPlatform instead read the plugin package. The back
 * and key handlers return false by default, leaving the events unhandled until a subclass
 * overrides them.
 */
package com.torbedor.iReader.Plug.Fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.tools.LOG;

public abstract class BasePluginFragmentActivity implements FragmentPlugin {
    public static final String TAG = "BasePluginFragmentActivity";

    /**
     * After attach this and mProxyActivity refer to the same host Activity.
     */
    public Activity that;
    public Activity mProxyActivity;
    public PluginPackage mPluginPackage;

    @Override
    public void attach(Activity proxyActivity, PluginPackage pluginPackage) {
        LOG.d("attach: proxyActivity= " + proxyActivity);

        mProxyActivity = proxyActivity;
        that = proxyActivity;

        mPluginPackage = pluginPackage;
    }

    public View findViewById(int viewId) {
        return mProxyActivity.findViewById(viewId);
    }

    public Context getBaseContext() {
        return mProxyActivity.getBaseContext();
    }

    public Intent getIntent() {
        return mProxyActivity.getIntent();
    }


    /**
     * Despite the Support name, returns the framework android.app FragmentManager of the host, not
     * a support-library one.
     */
    public FragmentManager getSupportFragmentManager() {
        return mProxyActivity.getFragmentManager();
    }

    public LoaderManager getSupportLoaderManager() {
        return mProxyActivity.getLoaderManager();
    }


    public void setContentView(View layoutView) {
        mProxyActivity.setContentView(layoutView);
    }

    public void setContentView(int layoutResId) {
        mProxyActivity.setContentView(layoutResId);
    }

    public String getPackageName() {
        return mPluginPackage.mPackageName;
    }

    public IPlatform getPlatform() {
        return mPluginPackage.mPlatForm;
    }

    /**
     * Returning false reports the back press as not consumed; subclasses return true to take it.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

}
