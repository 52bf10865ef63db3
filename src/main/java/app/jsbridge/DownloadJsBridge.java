/*
 * Bridges a web page's app-download widgets to the native download manager. Requests are routed by
 * action name through dispatchAction, handleAppCommand and handleAppAction to DownloadHelper
 * parsers, then on to AutoDownloadFlags or PackageUtil. The page can register an ApkMethod on its
 * AbsDownloadWebView. notifyStatus and onDownloadEvent later read that registration to push status
 * JSON back through WebActionHandler.callJsWithArg. AppInfo.toJson derives each app's status from
 * its download record, installed package and local file, and queryAppStatus, notifyStatus and
 * onDownloadEvent all serialize through it.
 */
package app.jsbridge;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;

import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;

import java.util.ArrayList;
import java.util.HashMap;

import app.plugin.PlatformImpl;
import app.util2.PackageUtil;
import app.util2.StringUtil;

import web.WebNavigator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import download.DownloadInfo2;
import download.AutoDownloadFlags;

/**
 * 下载与应用状态相关的 JS 桥。
 */
public class DownloadJsBridge {
    /**
     * 下载应用请求。
     */
    public String downloadAction = "download";
    /**
     * 打开应用请求。
     */
    public String openAction = "open";
    /**
     * 安装应用请求。
     */
    public String installAction = "install";
    /**
     * 暂停应用请求。
     */
    public String pauseAction = "pause";
    /**
     * 卸载应用请求。
     */
    public String uninstallAction = "uninstall";

    /**
     * Downloads from the app JSON keys read by parseAppInfo, such as downloadurl and filename_apk.
     */
    private void addSoft(Activity activity, JSONObject json) {
        DownloadInfo2 downloadInfo = DownloadHelper.parseAppInfo(json);
        AutoDownloadFlags.download(activity, downloadInfo);
    }

    public void handleAppAction(Activity activity, String action, String data) {
        try {
            // The data string is parsed before the emptiness checks, so empty or malformed data
            // ends in the JSONException catch and is only logged.
            JSONObject json = new JSONObject(data);
            // ApkUrl supplies the download URL; the other fields come from the keys read by
            // parseAppInfoWithUrl.
            DownloadInfo2 downloadInfo = DownloadHelper.parseAppInfoWithUrl(json,
                    json.optString("ApkUrl", ""));
            if (StringUtil.isEmpty(action) || StringUtil.isEmpty(data)) {
                return;
            }
            // Action names match the public action fields ignoring case, so OPEN matches open.
            if (action.equalsIgnoreCase(downloadAction)) {
                AutoDownloadFlags.download(activity, downloadInfo);
            } else if (action.equalsIgnoreCase(openAction)) {
                // Open launches the package when it is installed and otherwise falls back to
                // downloading it.
                if (downloadInfo.extras != null
                        && PackageUtil.isPackageInstalled(activity, downloadInfo.extras.getPackageName())) {
                    PackageUtil.launchPackage(activity, downloadInfo.extras.getPackageName());
                } else {
                    AutoDownloadFlags.download(activity, downloadInfo);
                }
            } else if (action.equalsIgnoreCase(installAction)) {
                String fullPath = downloadInfo.getFilePathName();
                // Install uses the APK when the file exists at the derived path; otherwise it
                // starts the download first.
                if (FILE.isExist(fullPath)) {
                    PackageUtil.installApk(activity, fullPath);
                } else {
                    AutoDownloadFlags.download(activity, downloadInfo);
                }
            } else if (action.equalsIgnoreCase(pauseAction)) {
                AutoDownloadFlags.pause(activity, downloadInfo);
            } else if (action.equalsIgnoreCase(uninstallAction)) {
                // 卸载请求不做处理
            }
        } catch (JSONException e) {
            LOG.e(e);
        }
    }

    public void showTip(Activity activity, JSONObject json) {
        // The URL to open is read from the Data key; a null json or a missing Data opens nothing.
        String url = "";
        if (json != null) {
            url = json.optString("Data", "");
        }
        if (!StringUtil.isEmpty(url)) {
            WebNavigator.open(activity, url, true);
        }
    }

    public void dispatchAction(final Activity activity, final AbsDownloadWebView webView,
                               final String action, JSONObject data) {
        // Only addSoft and UseApp are handled; any other action, an empty action or null data is
        // ignored.
        if (!StringUtil.isEmpty(action) && data != null) {
            if (action.equalsIgnoreCase("addSoft")) {
                addSoft(activity, data);
            } else if (action.equalsIgnoreCase("UseApp")) {
                handleAppCommand(activity, webView, data);
            }
        }
    }

    /**
     * 处理使用应用操作命令。
     */
    private void handleAppCommand(Activity activity, AbsDownloadWebView webView,
                                  JSONObject jsonOject) {
        try {
            String url = jsonOject.optString("Url", "");
            String appAction = jsonOject.optString("AppAction", "");
            // AppAction selects the command. Unknown values fall through with no effect, and any
            // exception is logged.
            if (appAction.equalsIgnoreCase("apkDown")) {
                // When AppData is absent, optJSONObject gives null and parseAppInfoWithUrl returns
                // null after catching its NullPointerException.
                JSONObject appData = jsonOject.optJSONObject("AppData");
                startDownload(activity, url, appData);
            } else if (appAction.equalsIgnoreCase("CheckAppStatus")) {
                queryAppStatus(activity, webView, jsonOject);
            } else if (appAction.equalsIgnoreCase("RegisterDownloadedCallback")) {
                // 下载完成回调注册不做处理
            } else if (appAction.equalsIgnoreCase("OpenApp")) {
                String pkgName = jsonOject.optString("packName");
                PackageUtil.launchPackage(activity, pkgName);
            } else if (appAction.equalsIgnoreCase("RegisterProgressCallbackSingle")) {
                // Single and batch registration do the same thing. The parsed ApkMethod goes to
                // registerApkMethod, and notifyStatus and onDownloadEvent later read it back with
                // getRegisterApkMethod to choose the JS callback.
                AbsDownloadWebView.ApkMethod apkMethod = new AbsDownloadWebView.ApkMethod();
                apkMethod.parse(jsonOject);
                webView.registerApkMethod(apkMethod);
            } else if (appAction.equalsIgnoreCase("RegisterProgressCallbackBatch")) {
                AbsDownloadWebView.ApkMethod apkMethod = new AbsDownloadWebView.ApkMethod();
                apkMethod.parse(jsonOject);
                webView.registerApkMethod(apkMethod);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 查询已安装应用状态。
     */
    public void queryAppStatus(final Activity activity, final WebView webView,
                               JSONObject data) {
        try {
            final String callback = data.optString("Callback", "");
            JSONArray appList = data.optJSONArray("AppList");
            // A missing AppList gives a count of zero, so the page still receives an empty result
            // array.
            final int count = appList == null ? 0 : appList.length();
            JSONObject result = new JSONObject();
            JSONArray resultValue = new JSONArray();
            for (int i = 0; i < count; ++i) {
                JSONObject jsonObject = appList.getJSONObject(i);
                String pkgName = jsonObject.optString("PackageName", "");
                String id = jsonObject.optString("Id", "");
                String fileName = jsonObject.optString("ApkName", "");
                String source = jsonObject.optString("InstallSource");
                // Entries without a PackageName are skipped; with two entries where one lacks it,
                // the callback gets a one-element array.
                if (!StringUtil.isEmpty(pkgName)) {
                    AppInfo appInfo = new AppInfo(pkgName, id, fileName, source);
                    JSONObject arrJson = appInfo.toJson(activity);
                    if (arrJson != null) {
                        resultValue.put(arrJson);
                    }
                }
            }
            // The reply has the shape {"result":[...]}, with one AppInfo JSON object for each
            // accepted entry.
            result.put("result", resultValue);
            final String resultJson = result.toString();
            // The JS callback runs on the UI thread because WebView calls must happen there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebActionHandler.callJsWithArg(webView, callback, resultJson);
                }
            });
        } catch (JSONException e) {
            LOG.e(e);
        }
    }

    /**
     * 安装包装好后通知网页该应用的新状态。
     */
    public void handleInstall(CustomWebView webView, String pkgName) {
        // An install only needs a status refresh, so this defers entirely to notifyStatus.
        notifyStatus(webView, pkgName);
    }

    /**
     * 通知网页应用的状态。
     *
     * @param webView WebView对象。
     * @param pkgName 包名。
     */
    public void notifyStatus(CustomWebView webView, String pkgName) {
        if (StringUtil.isEmpty(pkgName) || webView == null) {
            return;
        }
        // With an empty file name, toJson finds the download record by package name among the
        // records getFilePropertys(6) returns.
        AppInfo appInfo = new AppInfo(pkgName, "", "", "");
        AbsDownloadWebView.ApkMethod apkMethod = webView.getRegisterApkMethod();
        // Nothing is sent until the page has registered an ApkMethod through handleAppCommand.
        if (apkMethod == null) {
            return;
        }
        WebActionHandler.callJsWithArg(webView, apkMethod.callback, appInfo.toJson(webView.getContext()).toString());
    }

    /**
     * 处理下载事件。
     */
    public void onDownloadEvent(CustomWebView webView, String event, Bundle data) {
        if (webView == null || data == null) {
            return;
        }
        // FileName is required; it keys the download record looked up below.
        String fileName = data.getString("FileName");
        if (StringUtil.isEmpty(fileName)) {
            return;
        }
        long nowTime = SystemClock.uptimeMillis();
        if (StringUtil.isEmpty(event)) {
            return;
        }
        // Change events are throttled through lastClickTime, a static field shared with
        // WebActionHandler. With the mark at T, a Change at or before T + CLICK_DELAY_MS is
        // dropped, and a later one is sent and moves the mark to its own time. Other events leave
        // the mark alone.
        if (event.equals("com.torbedor.iReader.download.Change")) {
            // 刷新进度。
            if (nowTime <= WebActionHandler.lastClickTime + WebActionHandler.CLICK_DELAY_MS) {
                return;
            }
            WebActionHandler.lastClickTime = nowTime;
        }
        // A cancelled download has no record to read, so the package name comes from the event
        // Bundle and defaults to an empty string.
        if (event.equals("com.torbedor.iReader.download.Cancel")) {
            // 取消下载，无法获取下载文件信息。
            String pkgName = data.getString("PackageName");
            if (StringUtil.isEmpty(pkgName)) {
                pkgName = "";
            }
            AppInfo appInfo = new AppInfo(pkgName, "", fileName, "");
            AbsDownloadWebView.ApkMethod apkMethod = webView.getRegisterApkMethod();
            // A callback goes out only when the registered method is valid and names either no
            // package or this one; a registration for a.b ignores events for c.d.
            if (apkMethod == null || !apkMethod.isValid()) {
                return;
            }
            if (StringUtil.isEmpty(apkMethod.packageName) || apkMethod.packageName.equals(pkgName)) {
                WebActionHandler.callJsWithArg(webView, apkMethod.callback, appInfo.toJson(webView.getContext()).toString());
            }
        } else {
            // Other events look up the download record by full path and take the package name from
            // its extras; records without extras are skipped.
            String path = FileDownloadConfig.getDownloadFullPath(fileName);
            DownloadInfo2 downloadInfo = FileDownloadManager.getInstance().getProperty(path);
            if (downloadInfo == null || downloadInfo.extras == null) {
                return;
            }
            AppInfo appInfo = new AppInfo(downloadInfo.extras.getPackageName(), "", fileName, "");
            AbsDownloadWebView.ApkMethod apkMethod = webView.getRegisterApkMethod();
            if (apkMethod == null || !apkMethod.isValid()) {
                return;
            }
            if (StringUtil.isEmpty(apkMethod.packageName) || apkMethod.packageName.equals(downloadInfo.extras.getPackageName())) {
                WebActionHandler.callJsWithArg(webView, apkMethod.callback, appInfo.toJson(webView.getContext()).toString());
            }
        }
    }

    private void startDownload(final Activity activity, String url, JSONObject data) {
        DownloadInfo2 downloadInfo = DownloadHelper.parseAppInfoWithUrl(data, url);
        AutoDownloadFlags.download(activity, downloadInfo);
    }

    /**
     * 通知网页当前是否有网络。
     */
    public void checkNetwork(final AbsDownloadWebView webView) {
        // A net type of -1 counts as no network, so the page receives netWorkCheck(false); any
        // other value sends true.
        final boolean noNetwork = Device.getNetType() == -1;
        // post runs the JavaScript call on the view's UI thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:netWorkCheck(" + !noNetwork + ")");
            }
        });
    }

    /**
     * 打点后打开扫码页面。
     */
    public void startCapture(JSONObject data) {
        // Event sd05 is logged with pos 2 before the capture screen opens on
        // APP.getCurrActivity(), not on a passed Activity.
        IPlatform platform = new PlatformImpl();
        HashMap<String, String> map = new HashMap<>();
        map.put("pos", "2");
        platform.event("sd05", map);
        platform.startCaptureActivity(APP.getCurrActivity());
    }

    /**
     * Status snapshot for one app, serialized by toJson with the KEY_ constants as JSON field
     * names.
     */
    public final static class AppInfo {

        public static final String KEY_PACKAGE_NAME = "PackageName";
        public static final String KEY_ID = "Id";
        public static final String KEY_STATUS = "Status";
        public static final String KEY_VERSION = "Version";
        public static final String KEY_PROGRESS = "Progress";
        public static final String KEY_APK_NAME = "ApkName";
        public static final String KEY_INSTALL_SOURCE = "InstallSource";

        /**
         * Status codes written under Status; toJson starts at STATUS_IDLE and refines it from the
         * download record and the installed package.
         */
        public static final int STATUS_IDLE = 100;
        public static final int STATUS_DOWNLOADING = 200;
        public static final int STATUS_INSTALLABLE = 300;
        public static final int STATUS_UPDATE = 301;
        public static final int STATUS_INSTALLED = 400;
        public static final int STATUS_FAILED = 500;
        public static final int STATUS_UNKNOWN = 600;
        public String packageName;
        public String version;
        public String id;
        public String fileName;

        public AppInfo(String packageName, String id, String fileName,
                       String source) {
            this.packageName = packageName;
            this.id = id;
            this.fileName = fileName;
            // The fourth argument is stored as version, which toJson compares as a suffix of the
            // installed versionName.
            this.version = source;
        }

        public JSONObject toJson(Context context) {
            JSONObject json = new JSONObject();
            try {
                int status = STATUS_IDLE;
                DownloadInfo2 downloadInfo = null;
                double progress = 0;
                int appVersion = -1;
                String fullPath = DownloadHelper.getFullPath(fileName);
                // Without a file name, the record is the first one in the getFilePropertys(6) list
                // whose extras name the same package, so an empty packageName never matches.
                if (StringUtil.isEmpty(fileName)) {
                    ArrayList<DownloadInfo2> infos = FileDownloadManager.getInstance().getFilePropertys(6);
                    int size = infos == null ? 0 : infos.size();
                    for (int i = 0; i < size; i++) {
                        DownloadInfo2 item = infos.get(i);
                        if (item.extras == null) {
                            continue;
                        }

                        if (StringUtil.isEmpty(packageName) || StringUtil.isEmpty(item.extras.getPackageName())) {
                            continue;
                        }

                        if (item.extras.getPackageName().equals(packageName)) {
                            downloadInfo = item;
                            break;
                        }
                    }
                } else {
                    downloadInfo = FileDownloadManager.getInstance().getProperty(fullPath);
                }
                // 1.判断任务状态
                if (downloadInfo != null) {
                    // Progress is taken from any found record, whatever its status.
                    progress = downloadInfo.downloadInfo.progress;
                    // Record status 4 maps to STATUS_INSTALLED only while the file still exists.
                    // Statuses 1 and 2 map to STATUS_DOWNLOADING and STATUS_FAILED unless the
                    // record is hidden. Hidden records, a status 4 with no file, and other values
                    // stay STATUS_IDLE.
                    switch (downloadInfo.downloadInfo.status) {
                        case 4:
                            if (FILE.isExist(downloadInfo.getFilePathName())) {
                                status = STATUS_INSTALLED;
                            } else {
                                status = STATUS_IDLE;
                            }
                            break;
                        case 1:
                            if (!downloadInfo.hidden) {
                                status = STATUS_DOWNLOADING;
                            } else {
                                status = STATUS_IDLE;
                            }
                            break;
                        case 2:
                            if (!downloadInfo.hidden) {
                                status = STATUS_FAILED;
                            } else {
                                status = STATUS_IDLE;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // 2.判断在状态下判断是否安装
                if (status != STATUS_IDLE && status != STATUS_INSTALLED) {
                    // no op
                } else {
                    // Only the idle and installed states are refined by looking up the installed
                    // package; downloading and failed states are reported as they are.
                    PackageInfo pi = PackageUtil.findPackageInfo(context, packageName);
                    if (pi != null) {
                        appVersion = pi.versionCode;
                        // An installed package becomes STATUS_INSTALLABLE when there is no record,
                        // or when the record's version code equals the installed one. Installed 12
                        // against a record for 13 keeps the earlier status.
                        if (downloadInfo == null
                                || (downloadInfo.extras != null && downloadInfo.extras.getVersionCode() == pi.versionCode)) {
                            status = STATUS_INSTALLABLE;
                        }
                        if (status == STATUS_INSTALLABLE
                                && !StringUtil.isBlank(version)
                                && !StringUtil.isBlank(pi.versionName)) {
                            // A non-blank version that ends the installed versionName changes the
                            // result to STATUS_UPDATE, as version beta does against versionName
                            // 2.1-beta.
                            if (pi.versionName.endsWith(version)) {
                                status = STATUS_UPDATE;
                            }
                        }
                    } else {
                        // 在没有下载状态下，判断是否有安装包存在
                        if (FILE.isExist(fullPath)) {
                            // With the package absent, an APK already at the download path also
                            // reports STATUS_INSTALLED.
                            status = STATUS_INSTALLED;
                        }
                    }
                }
                json.put(KEY_PACKAGE_NAME, packageName);
                json.put(KEY_ID, id);
                json.put(KEY_STATUS, status);
                // Version is the installed versionCode, or -1 when the package was not looked up
                // or not found.
                json.put(KEY_VERSION, appVersion);
                json.put(KEY_PROGRESS, progress);
            } catch (JSONException e) {
            }
            // A JSONException leaves a partly filled object, which is still returned.
            return json;
        }
    }
}
