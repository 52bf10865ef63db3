/*
 * Implements the host-side IMainBinder by delegating to app-wide singletons: APP for toasts,
 * dialogs, the current activity and handler, BEvent for analytics, FileDownloadManager for ad app
 * downloads, and SharedPreferences opened by name. Ad downloads are keyed by a file path derived
 * from the click URL, so downloadApk, getDownloadStatus, changeDownloadStatus and getDownloadInfo
 * find the same task by recomputing that path through findTask. transact is a small string-command
 * dispatcher that reuses showToast and event.
 */
package main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.main.IMainBinder;
import com.torbedor.iReader.module.idriver.main.bean.DownloadInfo;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.HashMap;
import java.util.Map;

import app.download.DownloadTask;
import app.util2.PackageUtil;
import download.DownloadInfo2;

/**
 * 宿主为各模块(广告、业务等)提供的能力: 提示与对话框、打点、应用下载、SharedPreferences 读写等。
 * 广告应用按下载地址建下载任务, 文件名取地址的 hashCode, 同一地址只有一个任务。
 */
public class MainBinder implements IMainBinder {
    /** FileDownloadManager 中应用(apk)下载的类型 */
    private static final int FILE_TYPE_APK = 6;

    /**
     * Bundle key that transact reads the command name from; the caller's params must carry it as a
     * String.
     */
    public static final String COMMAND = "transact_command";

    /**
     * 通用命令: "showToast"(text), "event"(event)。其它命令不认识, 返回 null
     */
    @Override
    public Bundle transact(Bundle params, Callback callback) {
        // A null bundle and any unrecognized command both return null, and in those cases the
        // callback is never called.
        if (params == null) return null;
        String command = params.getString(COMMAND);
        Bundle result = new Bundle();
        if ("showToast".equals(command)) {
            showToast(params.getString("text"));
        } else if ("event".equals(command)) {
            event(params.getString("event"));
        } else {
            return null;
        }
        // For a known command the same Bundle, holding result=true, is passed to the callback when
        // there is one and then returned.
        result.putBoolean("result", true);
        if (callback != null) callback.onReply(result);
        return result;
    }

    @Override
    public Object transactObject(int code, Object params, Callback callback) {
        return null;
    }

    private static String apkPath(String url) {
        // The mask clears the sign bit so the file name is never negative: a URL whose hashCode is
        // -5 gives 2147483643.apk under the download directory.
        return FileDownloadConfig.getDownloadFullPath((url.hashCode() & 0x7fffffff) + ".apk");
    }

    private static FileDownload findTask(String url) {
        // Empty or null URLs return null here, which also keeps apkPath from calling hashCode on
        // null.
        if (TextUtils.isEmpty(url)) return null;
        // Tasks are looked up by their full file path, the same key apkPath produces for the URL.
        return FileDownloadManager.getInstance().downloadMap.get(apkPath(url));
    }

    /**
     * 已安装则直接打开; 否则按 clickUrl 建(或继续)下载任务
     */
    @Override
    public void downloadApk(String install_reminder, String adName, String clickUrl, String posId, String pkgName,
                            String dpuaId, boolean forSpData, boolean fromShelf) {
        Context context = APP.getAppContext();
        // An app already installed under pkgName is launched and nothing is downloaded; with no
        // pkgName this check is skipped.
        if (!TextUtils.isEmpty(pkgName) && PackageUtil.isPackageInstalled(context, pkgName)) {
            PackageUtil.launchPackage(context, pkgName);
            return;
        }
        if (TextUtils.isEmpty(clickUrl)) return;
        FileDownload task = findTask(clickUrl);
        if (task != null) {
            // An existing task that is not in STATUS_RUN is handed to changeStatus; a running one
            // is left alone, and either way no second task is created for the URL.
            if (task.mFileProperty.downloadInfo.status != DownloadTask.STATUS_RUN) {
                FileDownloadManager.getInstance().changeStatus(apkPath(clickUrl));
            }
            return;
        }
        // The install reminder toast appears only when a new task is about to be created.
        if (!TextUtils.isEmpty(install_reminder)) showToast(install_reminder);
        // pkgName fills the task's name field when present, otherwise adName; the task is added to
        // the manager before start is called with its path.
        DownloadInfo2 info = new DownloadInfo2(FILE_TYPE_APK, apkPath(clickUrl), clickUrl, "",
                TextUtils.isEmpty(pkgName) ? adName : pkgName, "", 0, adName, false);
        FileDownloadManager.getInstance().add(info);
        FileDownloadManager.getInstance().start(info.getFilePathName());
    }

    @Override
    public void showToast(String text) {
        APP.showToast(text);
    }

    @Override
    public void showDialog(String title, String text, IDefaultFooterListener listener, Object object) {
        APP.showDialog(title, text, listener, object);
    }

    @Override
    public boolean isApkInstalled(String adAppId) {
        // Empty ids report false without querying the package manager.
        return !TextUtils.isEmpty(adAppId) && PackageUtil.isPackageInstalled(APP.getAppContext(), adAppId);
    }

    @Override
    public Handler getCurrentHandler() {
        return APP.getCurrHandler();
    }

    @Override
    public void event(String event) {
        // Empty or null event names are dropped rather than sent.
        if (!TextUtils.isEmpty(event)) BEvent.event(event);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void bEvent(boolean isNight, Map readSettingEventMap, boolean isCacheRead) {
        Map<String, String> params = new HashMap<>();
        if (readSettingEventMap != null) {
            // Keys and values go through String.valueOf, so a null value is sent as the string
            // "null".
            for (Object o : readSettingEventMap.entrySet()) {
                Map.Entry<Object, Object> e = (Map.Entry<Object, Object>) o;
                params.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        // night and cache_read are put after the copy, so they replace same-named keys from the
        // input: {"font":18} with isNight true and isCacheRead false becomes {font=18, night=1,
        // cache_read=0}.
        params.put("night", isNight ? "1" : "0");
        params.put("cache_read", isCacheRead ? "1" : "0");
        BEvent.event("read_setting", params);
    }

    @Override
    public void bEvent1(String cur_purl, Object rid) {
        Map<String, String> params = new HashMap<>();
        // A null page URL is sent as an empty string, while a null rid becomes "null" through
        // String.valueOf.
        params.put("purl", cur_purl == null ? "" : cur_purl);
        params.put("rid", String.valueOf(rid));
        BEvent.event("page_show", params);
    }

    @Override
    public void bEventExt(boolean isDialogFromNet, EventMapData reportMap) {
        if (reportMap == null) return;
        // Copying into a new HashMap leaves the map returned by toMap unchanged when from_net is
        // added; from_net replaces any same-named key.
        Map<String, String> params = new HashMap<>(reportMap.toMap());
        params.put("from_net", isDialogFromNet ? "1" : "0");
        BEvent.event("dialog_show", params);
    }

    @Override
    public String getCacheDir() {
        return PATH.getCacheDir();
    }

    /**
     * target 为 http(s) 地址时用浏览器打开, 否则当作 Intent URI 启动; 成功返回 true
     */
    @Override
    public boolean startActivityOrFragment(Activity activity, String target, Bundle param) {
        if (activity == null || TextUtils.isEmpty(target)) return false;
        try {
            // Any target starting with "http" (http or https) opens as an ACTION_VIEW intent;
            // everything else must be an intent URI string that Intent.parseUri accepts.
            Intent intent = target.startsWith("http")
                    ? new Intent(Intent.ACTION_VIEW, Uri.parse(target))
                    : Intent.parseUri(target, 0);
            if (param != null) intent.putExtras(param);
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            // A malformed intent URI and a missing activity to handle the intent both end up here
            // and report false.
            return false;
        }
    }

    @Override
    public String getReadingPendantDir() {
        return PATH.getReadingPendantDir();
    }

    /** 开屏页不在前台 */
    @Override
    public boolean isWelcomeStop() {
        Activity current = APP.getCurrActivity();
        // No current activity counts as the splash page not being shown; otherwise any activity
        // whose simple class name contains "Welcome" counts as the splash page.
        return current == null || !current.getClass().getSimpleName().contains("Welcome");
    }

    @Override
    public int getDownloadStatus(String url) {
        FileDownload task = findTask(url);
        // An unknown URL reports STATUS_STOP, the same value as a task that exists but is stopped.
        return task == null ? DownloadTask.STATUS_STOP : task.mFileProperty.downloadInfo.status;
    }

    @Override
    public void changeDownloadStatus(String adAppId) {
        // adAppId is used as the download URL here, matching the clickUrl that downloadApk keyed
        // the task by; unknown ids do nothing.
        if (findTask(adAppId) != null) {
            FileDownloadManager.getInstance().changeStatus(apkPath(adAppId));
        }
    }

    @Override
    public DownloadInfo getDownloadInfo(String url) {
        FileDownload task = findTask(url);
        if (task == null) return null;
        app.download.DownloadInfo2 d = task.mFileProperty.downloadInfo;
        // The int cast truncates: if getProgress returns 0.456, the reported progress is 45.
        return new DownloadInfo(url, d.filePathName, d.status, (int) (d.getProgress() * 100));
    }

    private static SharedPreferences sp(String spName) {
        // Each call opens the file by name in private mode; the getters below return defaultValue
        // when the key is absent.
        return APP.getAppContext().getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    @Override
    public boolean getSpBoolean(String spName, String key, boolean defaultValue) {
        return sp(spName).getBoolean(key, defaultValue);
    }

    @Override
    public int getSpInt(String spName, String key, int defaultValue) {
        return sp(spName).getInt(key, defaultValue);
    }

    @Override
    public long getSpLong(String spName, String key, long defaultValue) {
        return sp(spName).getLong(key, defaultValue);
    }

    @Override
    public String getSpString(String spName, String key, String defaultValue) {
        return sp(spName).getString(key, defaultValue);
    }

    @Override
    public void setSpBoolean(String spName, String key, boolean value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // following get sees the new value but no write result is reported.
        sp(spName).edit().putBoolean(key, value).apply();
    }

    @Override
    public void setSpInt(String spName, String key, int value) {
        sp(spName).edit().putInt(key, value).apply();
    }

    @Override
    public void setSpLong(String spName, String key, long value) {
        sp(spName).edit().putLong(key, value).apply();
    }

    @Override
    public void setSpString(String spName, String key, String value) {
        sp(spName).edit().putString(key, value).apply();
    }

    @Override
    public boolean isInMultiWindowMode() {
        return APP.isInMultiWindowMode;
    }

    @Override
    public boolean enableNight() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
    }

    @Override
    public boolean isSdkInit() {
        return APP.isInited();
    }

    @Override
    public long getServerTimeOrPhoneTime() {
        return Util.getServerTimeOrPhoneTime();
    }
}
