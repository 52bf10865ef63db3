/*
 * Forwards each host-service call to the binder in mBinder when one is set, and otherwise answers
 * locally so modules can still run. Several fallbacks call local code: APP.getCurrHandler() for
 * the handler, PATH.getReadingPendantDir() for the pendant directory and
 * Util.getServerTimeOrPhoneTime() for the time. Settings getters return the caller's default and
 * setters do nothing, so without a binder setSpInt("s", "k", 5) followed by getSpInt("s", "k", 1)
 * yields 1. Other fallbacks are fixed: an empty string, 0, null, false, and true for isSdkInit.
 */
package com.torbedor.iReader.module.proxy;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.module.idriver.main.IMainBinder;
import com.torbedor.iReader.module.idriver.main.bean.DownloadInfo;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.Map;

public class MainProxy extends Proxy<IMainBinder> implements IMainBinder{
    /**
     * Module id for the main host, unlike the pluginwebdiff_ ids of the other proxies.
     */
    @Override
    public String getModuleId() {
        return "main";
    }

    /**
     * Dropped when unbound; the caller gets no result or error to show the download did not start.
     */
    @Override
    public void downloadApk(String install_reminder, String adName, String clickUrl, String posId, String pkgName, String dpuaId, boolean forSpData, boolean fromShelf) {
        if (mBinder != null) {
            mBinder.downloadApk(install_reminder, adName, clickUrl, posId, pkgName, dpuaId, forSpData, fromShelf);
        }
    }

    @Override
    public void showToast(String msg) {
        if (mBinder != null) {
            mBinder.showToast(msg);
        }
    }

    @Override
    public void showDialog(String title, String text, IDefaultFooterListener listener, Object object) {
        if (mBinder != null) {
            mBinder.showDialog(title, text, listener, object);
        }
    }

    @Override
    public boolean isApkInstalled(String adAppId) {
        if (mBinder != null) {
            return mBinder.isApkInstalled(adAppId);
        }
        return false;
    }

    @Override
    public Handler getCurrentHandler() {
        if (mBinder != null) {
            return mBinder.getCurrentHandler();
        }
        // Falls back to APP.getCurrHandler() instead of null, so the result depends on what APP
        // holds at that moment.
        return APP.getCurrHandler();
    }

    /**
     * Event reporting calls here and below are lost when unbound.
     */
    @Override
    public void event(String event) {
        if(mBinder != null) {
            mBinder.event(event);
        }
    }

    @Override
    public void bEvent(boolean isNight, Map readSettingEventMap, boolean isCacheRead) {
        if (mBinder != null) {
            mBinder.bEvent(isNight, readSettingEventMap, isCacheRead);
        }
    }

    @Override
    public void bEvent1(String cur_purl, Object rid) {
        if (mBinder != null) {
            mBinder.bEvent1(cur_purl, rid);
        }
    }

    @Override
    public String getCacheDir() {
        if (mBinder != null) {
            return mBinder.getCacheDir();
        }
        // An empty string rather than null, so string operations on the result do not throw, but
        // it names no directory.
        return "";
    }

    @Override
    public boolean startActivityOrFragment(Activity activity, String target, Bundle param) {
        if (mBinder != null) {
            return mBinder.startActivityOrFragment(activity, target, param);
        }
        return false;
    }

    @Override
    public String getReadingPendantDir() {
        if (mBinder != null) {
            return mBinder.getReadingPendantDir();
        }
        // Unlike getCacheDir, falls back to a real path from PATH.
        return PATH.getReadingPendantDir();
    }

    @Override
    public boolean isWelcomeStop() {
        if (mBinder != null) {
            return mBinder.isWelcomeStop();
        }
        return false;
    }

    @Override
    public int getDownloadStatus(String url) {
        if (mBinder != null) {
            return mBinder.getDownloadStatus(url);
        }
        // 0 when unbound, with no separate code for a missing binder.
        return 0;
    }


    @Override
    public void bEventExt(boolean isDialogFromNet, EventMapData reportMap) {
        if (mBinder != null) {
            mBinder.bEventExt(isDialogFromNet, reportMap);
        }
    }

    @Override
    public void changeDownloadStatus(String adAppId) {
        if (mBinder != null) {
            mBinder.changeDownloadStatus(adAppId);
        }
    }

    @Override
    public DownloadInfo getDownloadInfo(String url) {
        if (mBinder != null) {
            return mBinder.getDownloadInfo(url);
        }
        // null when unbound, so callers must check before reading fields.
        return null;
    }

    /**
     * Each getter returns defaultValue when unbound, e.g. getSpBoolean(name, key, true) gives true
     * whatever was stored earlier.
     */
    @Override
    public boolean getSpBoolean(String spName, String key, boolean defaultValue) {
        if (mBinder != null) {
            return mBinder.getSpBoolean(spName, key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public int getSpInt(String spName, String key, int defaultValue) {
        if (mBinder != null) {
            return mBinder.getSpInt(spName, key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public long getSpLong(String spName, String key, long defaultValue) {
        if (mBinder != null) {
            return mBinder.getSpLong(spName, key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public String getSpString(String spName, String key, String defaultValue) {
        if (mBinder != null) {
            return mBinder.getSpString(spName, key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Each setter is a no-op when unbound; values are not buffered for a later binder.
     */
    @Override
    public void setSpBoolean(String spName, String key, boolean value) {
        if (mBinder != null) {
            mBinder.setSpBoolean(spName, key, value);
        }
    }

    @Override
    public void setSpInt(String spName, String key, int value) {
        if (mBinder != null) {
            mBinder.setSpInt(spName, key, value);
        }
    }

    @Override
    public void setSpLong(String spName, String key, long value) {
        if (mBinder != null) {
            mBinder.setSpLong(spName, key, value);
        }
    }

    @Override
    public void setSpString(String spName, String key, String value) {
        if (mBinder != null) {
            mBinder.setSpString(spName, key, value);
        }
    }

    @Override
    public boolean isInMultiWindowMode() {
        if (mBinder != null) {
            return mBinder.isInMultiWindowMode();
        }
        return false;
    }

    @Override
    public boolean enableNight() {
        if (mBinder != null) {
            return mBinder.enableNight();
        }
        return false;
    }

    @Override
    public boolean isSdkInit() {
        if (mBinder != null) {
            return mBinder.isSdkInit();
        }
        // Reports the SDK as initialised when unbound, the opposite of the false fallbacks of
        // isInMultiWindowMode and enableNight.
        return true;
    }

    @Override
    public long getServerTimeOrPhoneTime() {
        if (mBinder != null) {
            return mBinder.getServerTimeOrPhoneTime();
        }
        // Falls back to the local Util computation, so a time is returned whether or not a binder
        // is set.
        return Util.getServerTimeOrPhoneTime();
    }
}
