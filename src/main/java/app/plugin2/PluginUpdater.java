/*
 * Keeps plugins at least as new as the versions the server offers by fetching update info,
 * downloading packages and handing them to PluginInstaller. checkForUpdates posts one batch
 * request for a set of forced plugins, while requestPlugin fetches info for a single id. Both
 * parse entries with parsePluginInfo, keep newer ones in pluginInfos and call installPlugin, which
 * installs a package already on disk (patching a diff first) or else starts its download.
 * installReceiver installs full packages when their download broadcast arrives and records
 * finished installs. Results go out as action_plugin_install or action_plugin_info broadcasts
 * keyed by pluginId.
 */
package app.plugin2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PatchUtil;

import app.plugin.PluginInstaller;
import app.plugin.Plugin2;
import app.plugin3.PluginConfig;
import app.idea.JsonPostRequest;
import app.idea.PluginInfoCallback;
import app.idea.PluginInfoResult;
import app.util2.StringUtil;
import app.http.HttpRequest;
import app.http.HttpEventListener;
import app.http.AbstractHttpRequest;
import download.DownloadInfo2;
import download.DownloadExtras;
import download.AutoDownloadFlags;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginUpdater {

    /**
     * Created lazily by getInstance with double-checked locking; volatile so the check outside the
     * lock sees a fully built instance.
     */
    public static volatile PluginUpdater instance;
    /**
     * Ids with a requestPlugin network call in flight. Each id is added before the request and
     * removed in every callback branch, so repeat calls for that id return early in the meantime.
     */
    public HashSet<String> pendingIds = new HashSet<String>();

    /**
     * Parsed server info, keyed by id, for plugins whose installed version is lower than the
     * offered one. Entries are removed by an install broadcast or by markInstallFailed.
     */
    public ConcurrentHashMap<String, DownloadInfo2> pluginInfos = new ConcurrentHashMap<String, DownloadInfo2>();
    /**
     * Installed versions by id, seeded from PluginManager and set to maxVersion when an install
     * broadcast arrives. That makes isInstalledAtLeast true for any base version and lets
     * requestPlugin skip the id for lower requested versions.
     */
    public ConcurrentHashMap<String, Double> installedVersions = new ConcurrentHashMap<String, Double>();

    /**
     * Stored as the double 2147483647.0, so it compares greater than any real version number.
     */
    public static int maxVersion = Integer.MAX_VALUE;
    /**
     * Error code from the single-plugin request that is answered with a success install broadcast
     * instead of a failure.
     */
    public static int noPluginCode = 1;

    /**
     * Each construction registers installReceiver for the install and download actions.
     */
    public PluginUpdater() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_plugin_install");
        filter.addAction("action_plugin_download");
        ActionManager.registerBroadcastReceiver(installReceiver, filter);
    }

    public static PluginUpdater getInstance() {
        if (instance == null) {
            synchronized (PluginUpdater.class) {
                if (instance == null) {
                    instance = new PluginUpdater();
                }
            }
        }
        return instance;
    }

    /**
     * 检查强制更新的插件
     */
    public void checkForUpdates() {
        // installedVersions is refreshed first because collectForceUpdateMap reads it.
        loadInstalledPlugins();

        HashMap<String, Double> mustUpdateInfo = collectForceUpdateMap();
        // collectForceUpdateMap always adds four ids, so a null body only comes from a failure
        // inside buildRequestBody.
        byte[] filePath = buildRequestBody(mustUpdateInfo);
        if (filePath == null) {
            return;
        }
        HttpRequest request = new HttpRequest();
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest source, int event, Object info) {
                // Event 6 carries the response bytes. Event 0 is treated as a failure and sends an
                // info broadcast for each requested id.
                if (event == 6) {
                    try {
                        byte[] bytes = (byte[]) info;
                        String result = new String(bytes, "UTF-8");
                        JSONObject json = new JSONObject(result);
                        // Expected shape: data is an array of tasks, each holding a data field
                        // whose string value is itself a JSON array of plugin entries.
                        JSONArray tasks = json.optJSONArray("data");
                        int taskCount = (tasks == null) ? 0 : tasks.length();
                        for (int i = 0; i < taskCount; i++) {
                            JSONObject task = tasks.getJSONObject(i);
                            JSONArray array = new JSONArray(task.optString("data"));
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject item = array.optJSONObject(j);
                                DownloadInfo2 entity = parsePluginInfo(item);
                                if (entity == null) {
                                    continue;
                                }
                                // 检查插件版本，安装版本比服务器的小，需要更新
                                double oldVersion = PluginManager.getPluginVersion(entity.id);
                                // Only newer entries are stored and installed. For example,
                                // installed 3.0 with offered 3.5 calls installPlugin, while 3.5
                                // against 3.5 is skipped.
                                if (oldVersion < entity.version) {
                                    pluginInfos.put(entity.id, entity);
                                    installPlugin(entity.id);
                                }
                            }
                        }
                        // Requested ids with no newer entry are reported as installed with the
                        // version that was sent, for example 0.0 for a web diff id added by
                        // default.
                        Iterator iter = mustUpdateInfo.keySet().iterator();
                        while (iter.hasNext()) {
                            String id = (String) iter.next();
                            if (!pluginInfos.containsKey(id)) {
                                sendInstallBroadcast(id, mustUpdateInfo.get(id));
                            }
                        }
                    } catch (Exception e) {
                        // Any parse failure reports failure for every requested id, including ids
                        // already passed to installPlugin.
                        LOG.E("log", e.getMessage());
                        sendInfoBroadcasts(mustUpdateInfo);
                    }
                } else if (event == 0) {
                    sendInfoBroadcasts(mustUpdateInfo);
                }
            }
        });
        // The package query parameter carries the app package name, or stays empty when the name
        // is null.
        StringBuilder postUrl = new StringBuilder(URL.URL_INIT_MSG_TASK);
        String pckName = APP.getAppContext().getPackageName();
        if (null != pckName) {
            postUrl.append("?package=" + pckName);
        } else {
            postUrl.append("?package=");
        }
        String finalUrl = URL.appendURLParam(postUrl.toString());
        request.postRawNoCompress(finalUrl, filePath);
    }

    /**
     * Copies each installed plugin's version into installedVersions. Entries are overwritten but
     * never removed here.
     */
    private void loadInstalledPlugins() {
        ConcurrentHashMap<String, PluginConfig> installedPlugins = PluginManager.getInstalledPlugin();
        if (installedPlugins != null) {
            Iterator<String> iter = installedPlugins.keySet().iterator();
            while (iter.hasNext()) {
                String id = iter.next();
                PluginConfig config = installedPlugins.get(id);
                if (config != null) {
                    double version = config.getVersionNumber();
                    installedVersions.put(id, new Double(version));
                }
            }
        }
    }

    /**
     * Acts only on ids present in pluginInfos, and skips entries whose download status is 1.
     */
    private void installPlugin(String id) {
        DownloadInfo2 info = pluginInfos.get(id);
        if (info == null || info.downloadInfo.status == 1) {
            return;
        }
        // 放入下载队列
        FileDownloadManager.getInstance().add(info);

        // 判断是否可以安装
        boolean isInstalled = false;
        // 下载apk路径
        String path = info.getFilePathName();
        // 已经安装好了的版本
        Double localVersion = -1.0;
        // 插件自带的版本
        Double defVersion = -1.0;
        // The -1.0 defaults stand for an absent copy, so any real version counts as newer than a
        // missing installed or bundled plugin.
        if (PluginManager.getInstalledPlugin().containsKey(info.id)) {
            localVersion = PluginManager.getInstalledPlugin().get(info.id).getVersionNumber();
        }
        if (PluginManager.getDefaultPlugin().containsKey(info.id)) {
            defVersion = PluginManager.getDefaultPlugin().get(info.id);
        }

        // A file at the download path means the package is already present. Without one, only the
        // version comparison below runs before the download starts.
        if (FILE.isExist(path)) {
            // Diff path: the installed APK and the downloaded diff are combined into the zip path,
            // then the diff is deleted. A missing output, or one PackageManager cannot read as an
            // archive, is reported through onPatchFailed.
            if (!TextUtils.isEmpty(info.extras.get("isDiffUpdate"))) {
                PatchUtil.patch(PluginUtil.getAPKPath(info.id), PluginUtil.getZipPath(info.id),
                        path);
                FILE.deleteFileSafe(new File(info.getFilePathName()));

                if (!FILE.isExist(PluginUtil.getZipPath(info.id))) {
                    AutoDownloadFlags.onPatchFailed(info);
                    return;
                }

                PackageInfo pack = IreaderApplication.getInstance().getPackageManager()
                        .getPackageArchiveInfo(PluginUtil.getZipPath(info.id), PackageManager.GET_META_DATA);
                if (pack == null || pack.applicationInfo == null) {
                    FILE.deleteFileSafe(new File(PluginUtil.getZipPath(info.id)));
                    AutoDownloadFlags.onPatchFailed(info);
                    return;
                }

                // The created plugin must report a version at least the offered one and strictly
                // above both the bundled and installed versions. For example, with 4.0 offered,
                // 3.0 bundled and 3.5 installed, a package reporting 4.0 installs, while one
                // reporting 3.5 is deleted.
                Plugin2 plugin = (Plugin2) PluginFactory.createPlugin(info.id);
                PluginConfig cfg = plugin.getPluginConfig();
                double newVersion = (cfg == null) ? 0 : cfg.getVersionNumber();
                if (newVersion >= info.version && newVersion > defVersion && newVersion > localVersion) {
                    PluginInstaller.getInstance().install(plugin, info);
                    isInstalled = true;
                } else {
                    FILE.deleteFileSafe(new File(path));
                }
            } else {
                // A full package gets the same version rule, without patching.
                Plugin2 plugin = (Plugin2) PluginFactory.createPlugin(info.id);
                PluginConfig cfg = plugin.getPluginConfig();
                double newVersion = (cfg == null) ? 0 : cfg.getVersionNumber();
                if (newVersion >= info.version && newVersion > defVersion && newVersion > localVersion) {
                    PluginInstaller.getInstance().install(plugin, info);
                    isInstalled = true;
                } else {
                    FILE.deleteFileSafe(new File(path));
                }
            }
        }

        // Separately from the file check, an offer not newer than the installed or bundled copy is
        // reported as installed with localVersion; for example, offered 3.0 against installed 3.5.
        if (info.version <= localVersion || info.version <= defVersion) {
            // 已经有该插件，不用更新
            sendInstallBroadcast(id, localVersion);
            isInstalled = true;
        }

        // After an install or an up-to-date result the queued download is cancelled. Otherwise it
        // is started, and installReceiver installs it once the download broadcast arrives.
        if (isInstalled) {
            FileDownloadManager.getInstance().cancel(info.getFilePathName(), true);
        } else {
            FileDownloadManager.getInstance().start(info.downloadInfo.filePathName);
        }
    }

    /**
     * 构建更新请求字符串
     *
     * @param mustUpdateInfo 待更新的插件列表
     */
    private byte[] buildRequestBody(HashMap<String, Double> mustUpdateInfo) {
        // Returns null for a null or empty map.
        if (mustUpdateInfo == null || mustUpdateInfo.size() <= 0) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        JSONArray array = new JSONArray();
        Iterator<String> iter = mustUpdateInfo.keySet().iterator();
        while (iter.hasNext()) {
            String id = iter.next();
            JSONObject item = new JSONObject();
            try {
                item.put("id", id);
                item.put("version", mustUpdateInfo.get(id));
            } catch (JSONException e) {
                LOG.E("log", e.getMessage());
            }
            array.put(item);
        }
        try {
            // The body is form text: tasks=17&versions=0&data= followed by a JSON object whose key
            // "17" holds an array of objects with id and version.
            jsonObject.put(String.valueOf(17), array);
            String data = "tasks=17&versions=0&data=" + jsonObject.toString();
            return data.getBytes("UTF-8");
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return null;
    }

    /**
     * 更新失败后为所有插件发送info广播
     */
    private void sendInfoBroadcasts(HashMap<String, Double> mustUpdateMap) {
        // Sends actionSuccess false and noPlugin false for each id.
        Iterator<String> iter = mustUpdateMap.keySet().iterator();
        while (iter.hasNext()) {
            String id = iter.next();
            Intent intent = new Intent("action_plugin_info");
            intent.putExtra("actionSuccess", false);
            intent.putExtra("pluginId", id);
            intent.putExtra("noPlugin", false);
            ActionManager.sendBroadcast(intent);
        }
    }

    /**
     * 发送主程序安装广播
     */
    private void sendInstallBroadcast(String id, double installedVersion) {
        // installReceiver also receives this broadcast, so the id is then set to maxVersion and
        // its pluginInfos entry is dropped.
        Intent installIntent = new Intent("action_plugin_install");
        installIntent.putExtra("pluginId", id);
        installIntent.putExtra("pluginVersion", installedVersion);
        installIntent.putExtra("actionSuccess", true);
        ActionManager.sendBroadcast(installIntent);
    }

    /**
     * 请求并安装单个插件
     *
     * @param pluginId 插件Id
     */
    public void requestPlugin(final String pluginId, final Double version, boolean checkRedBag) {
        // An empty id returns without any broadcast.
        if (StringUtil.isEmpty(pluginId)) {
            return;
        }
        // installedVersions is seeded only while it is still empty.
        if (installedVersions.size() == 0) {
            loadInstalledPlugins();
        }

        // 判断版本是否比当前安装版本大,如果小就不用下载了，直接通知插件管理
        Double hasVersion = installedVersions.get(pluginId);
        // The network call is skipped when the known version is strictly higher than the requested
        // one, unless checkRedBag is set. For example, known 5.0 with 4.0 requested broadcasts
        // install with 4.0, while known 4.0 with 4.0 requested still sends the request.
        if (!checkRedBag && hasVersion != null && hasVersion > version) {
            sendInstallBroadcast(pluginId, version.doubleValue());
            return;
        }

        // Cached server info goes straight to installPlugin without a new request.
        if (pluginInfos.containsKey(pluginId)) {
            // 已有插件信息，直接安装
            installPlugin(pluginId);
            return;
        }

        // 正在请求一样的任务，返回
        if (pendingIds.contains(pluginId)) {
            return;
        }

        // Marked before the request so that every callback can clear it.
        pendingIds.add(pluginId);
        // 请求数据
        JsonPostRequest<DownloadInfo2> request = new JsonPostRequest<DownloadInfo2>() {
            @Override
            public DownloadInfo2 parse(String result) throws JSONException {
                JSONObject json = new JSONObject(result);
                return parsePluginInfo(json);
            }
        };
        request.setCallback(new PluginInfoCallback<DownloadInfo2>() {
            @Override
            public void onError(int error, String message) {
                // noPluginCode is treated as success with the requested version. Any other error
                // sends a failure info broadcast, with noPlugin true for every nonzero code.
                if (error == noPluginCode) {
                    // 没有新的插件更新
                    sendInstallBroadcast(pluginId, version.doubleValue());
                } else {
                    Intent intent = new Intent("action_plugin_info");
                    intent.putExtra("actionSuccess", false);
                    intent.putExtra("pluginId", pluginId);
                    intent.putExtra("noPlugin", error != 0);
                    ActionManager.sendBroadcast(intent);
                }
                pendingIds.remove(pluginId);
            }

            @Override
            public void onSuccess(PluginInfoResult<DownloadInfo2> result) {
                DownloadInfo2 entity = result.data;
                if (entity != null) {
                    // 检查插件版本，安装版本比服务器的小，需要更新
                    double oldVersion = PluginManager.getPluginVersion(entity.id);
                    if (oldVersion < entity.version) {
                        pluginInfos.put(entity.id, entity);
                        installPlugin(entity.id);
                        pendingIds.remove(pluginId);
                        return;
                    }
                }
                // 无更新
                sendInstallBroadcast(pluginId, version.doubleValue());
                pendingIds.remove(pluginId);
            }
        });

        StringBuilder sb = new StringBuilder(URL.URL_CLIENT_PLUGIN);
        sb.append("?plugin_id=");
        sb.append(pluginId);
        sb.append("&plugin_version=");
        // The installed version is truncated to an int, so 3.7 is sent as 3.
        sb.append((int) PluginManager.getPluginVersion(pluginId));
        sb.append("&refresh=");
        sb.append("1");
        sb.append("&package=");
        sb.append(APP.getPackageName());
        String url = URL.appendURLParam(sb.toString());
        // 发出请求
        request.doGet(url);
    }

    /**
     * 判断依赖插件是否已安装
     *
     * @param baseId         所属插件ID
     * @param baseVersion    依赖版本
     * @return true 已安装；false 未安装
     */
    public boolean isInstalledAtLeast(String baseId, double baseVersion) {
        // Reads only the installedVersions cache, so it returns false until loadInstalledPlugins
        // or an install broadcast has recorded the id.
        Double value = installedVersions.get(baseId);
        if (value == null) {
            return false;
        }
        return (value >= baseVersion);
    }

    public double getBaseVersion(String id) {
        return 1.0;
    }

    /**
     * 取必须更新的插件版本
     */
    public HashMap<String, Double> collectForceUpdateMap() {
        HashMap<String, Double> temp = new HashMap<String, Double>();
        ArrayList<String> forceUpdatePlugins = null;
        try {
            // Forced ids come from a static getForceUpdatePlugins method, looked up by reflection
            // on a class loaded after loadDiffPlugin succeeds. Any failure leaves the list null,
            // and only the defaults below remain.
            if (PluginManager.loadDiffPlugin("pluginwebdiff_config")) {
                ClassLoader classLoader = IreaderApplication.getInstance().getClassLoader();
                Class<?> initClass = classLoader.loadClass("com.torbedor.iReader.plugin.config.PluginConfig");
                final Method initMethod = initClass.getDeclaredMethod("getForceUpdatePlugins");
                forceUpdatePlugins = (ArrayList<String>) initMethod.invoke(null);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }

        // Keeps only installed ids that appear in the forced list, each with its installed
        // version.
        Iterator<String> iter = installedVersions.keySet().iterator();
        while (iter.hasNext()) {
            String id = iter.next();
            if (forceUpdatePlugins != null) {
                if (forceUpdatePlugins.contains(id)) {
                    temp.put(id, installedVersions.get(id));
                }
            }
        }
        // Four web diff plugins are always requested, at 0.0 when not already present, so the
        // returned map is never empty.
        if (!temp.containsKey("pluginwebdiff_bookstore")) {
            temp.put("pluginwebdiff_bookstore", 0.0);
        }
        if (!temp.containsKey("pluginwebdiff_bookdetail")) {
            temp.put("pluginwebdiff_bookdetail", 0.0);
        }
        if (!temp.containsKey("pluginwebdiff_common")) {
            temp.put("pluginwebdiff_common", 0.0);
        }
        if (!temp.containsKey("pluginwebdiff_ad")) {
            temp.put("pluginwebdiff_ad", 0.0);
        }
        return temp;
    }

    /**
     * 解析插件信息
     */
    private DownloadInfo2 parsePluginInfo(JSONObject object) {
        // 下载ID
        String id = object.optString("type");
        // 相对应的插件版本号
        String pluginVer = object.optString("version");
        // 下载类型
        String downloadType = object.optString("downloadType", "1");
        // 下载连接 zip 或者 diff
        String url = object.optString("downloadUrl", "");
        // The plugin id comes from the type field; downloadType defaults to 1 when the field is
        // absent.
        DownloadExtras extras = new DownloadExtras();
        extras.put("downloadtype", downloadType);
        // 保存路径
        String savePath = PluginUtil.getZipPath(id);
        String diffUrl = object.optString("diffUrl", "");
        // With a diffUrl, the diff downloads to the diff zip path and the full URL is kept under
        // updateURL. Otherwise the full package downloads straight to the zip path and is later
        // handled as a full package.
        if (!TextUtils.isEmpty(diffUrl)) {
            extras.put("updateURL", url);
            savePath = PluginUtil.getDiffZipPath(id);
            extras.put("isDiffUpdate", "true");
        } else {
            diffUrl = url;
        }
        // Creates the plugin directory before the download target inside it is used.
        FILE.createDir(PluginUtil.getPlugDir(id));
        // Double.valueOf throws on a missing or non-numeric version. In checkForUpdates the throw
        // reaches its catch; in requestPlugin it surfaces from the request's parse method.
        DownloadInfo2 info = new DownloadInfo2(8, savePath, 0, diffUrl, "", id, "", "", "", "",
                Double.valueOf(pluginVer).doubleValue(), "", true, extras);
        info.autoDownload = true;
        return info;
    }

    /**
     * Resets the cached version to the current one and forgets pending and cached info, so a later
     * requestPlugin fetches again. This info broadcast carries no noPlugin extra.
     */
    public void markInstallFailed(String id) {
        installedVersions.put(id, PluginManager.getPluginVersion(id));
        pendingIds.remove(id);
        pluginInfos.remove(id);
        Intent intent = new Intent("action_plugin_info");
        intent.putExtra("actionSuccess", false);
        intent.putExtra("pluginId", id);
        ActionManager.sendBroadcast(intent);
    }

    public ActionObservable.ActionReceiver installReceiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extras are ignored.
            if (intent.getExtras() == null) {
                return;
            }
            if ("action_plugin_install".equalsIgnoreCase(intent.getAction())) {
                String pluginId = intent.getExtras().getString("pluginId");
                // Any install broadcast, including the up-to-date ones this class sends itself,
                // records the id at maxVersion.
                installedVersions.put(pluginId, new Double(maxVersion));
                pluginInfos.remove(pluginId);
            } else if (intent.getIntExtra("status", 0) == 4) {
                // 完整包下载完成: 交给安装器检查安装, 其结果广播(上面)移除该任务; 差分包由 installPlugin 合成
                String pluginId = intent.getStringExtra("pluginId");
                DownloadInfo2 info = pluginId == null ? null : pluginInfos.get(pluginId);
                // Diff entries are skipped here because installPlugin patches and installs them
                // itself. The id must still be in pluginInfos.
                if (info != null && TextUtils.isEmpty(info.extras.get("isDiffUpdate"))) {
                    PluginInstaller.getInstance().install(PluginFactory.createPlugin(pluginId), info);
                }
            }
        }
    };
}
