/*
 * Declares host services that modules call through MainProxy: APK download and install state,
 * toasts and dialogs, event reporting, activity or fragment launching, directory paths, key-value
 * settings and time. The get and set pairs address a value by a store name and a key, and each
 * getter takes a default. MainProxy forwards to a bound implementation and otherwise supplies
 * local fallbacks.
 */
package com.torbedor.iReader.module.idriver.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.module.idriver.main.bean.DownloadInfo;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.Map;

public interface IMainBinder extends IBinder {
    void downloadApk(String install_reminder, String adName, String clickUrl, String posId, String pkgName, String dpuaId, boolean forSpData, boolean fromShelf);

    void showToast(String text);

    void showDialog(String title, String text, IDefaultFooterListener listener, Object object);

    boolean isApkInstalled(String adAppId);

    Handler getCurrentHandler();

    void event(String event);

    void bEvent(boolean isNight, Map readSettingEventMap, boolean isCacheRead);

    void bEvent1(String cur_purl, Object rid);

    String getCacheDir();

    boolean startActivityOrFragment(Activity activity, String target, Bundle param);

    String getReadingPendantDir();

    boolean isWelcomeStop();

    int getDownloadStatus(String url);

    void bEventExt(boolean isDialogFromNet, EventMapData reportMap);

    void changeDownloadStatus(String adAppId);

    DownloadInfo getDownloadInfo(String url);

    /**
     * When no implementation is bound, MainProxy returns defaultValue unchanged from each of these
     * getters.
     */
    boolean getSpBoolean(String spName, String key, boolean defaultValue);

    int getSpInt(String spName, String key, int defaultValue);
    long getSpLong(String spName, String key, long defaultValue);

    String getSpString(String spName, String key, String defaultValue);

    /**
     * Setters return nothing, so a caller cannot tell whether the write reached a bound
     * implementation.
     */
    void setSpBoolean(String spName, String key, boolean value);

    void setSpInt(String spName, String key, int value);
    void setSpLong(String spName, String key, long value);

    void setSpString(String spName, String key, String value);
    boolean isInMultiWindowMode();
    boolean enableNight();
    boolean isSdkInit();
    long getServerTimeOrPhoneTime();
}
