/*
 * Static helpers that start, pause and toggle downloads through the shared FileDownloadManager and
 * store settings sent by the server. onNetworkChanged runs the manager's auto-start on WIFI and,
 * anywhere else, pauses running tasks that carry the autoDownload flag. The click handlers install
 * a finished APK instead of downloading again and refuse to start without a network. A failed
 * patch is replaced by a full-package task. The config methods write per-book auto-buy flags or
 * save raw strings in SPHelper.
 */
package download;

import android.app.Activity;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.download.DownloadTask;
import app.pay.AutoBuyConfig;
import app.util2.PackageUtil;
import app.util2.StringUtil;

/**
 * WIFI 下自动下载的文件(字体、插件、安装包等)随网络切换开始或暂停。
 */
public class AutoDownloadFlags {
    public static final int NET_WIFI = 3;

    /** 字体页的“WIFI 下已自动下载”提示每个进程只显示一次 */
    public static boolean showAutoDownloadTip = true;

    /**
     * 插件差分包合成失败：取消差分包任务，改为下载 extras 里 updateURL 指向的完整包。
     */
    public static void onPatchFailed(DownloadInfo2 info) {
        if (info == null) {
            return;
        }
        FileDownloadManager manager = FileDownloadManager.getInstance();
        // The patch task is cancelled before updateURL is checked, so the failed task is removed
        // even when no full package can be queued.
        manager.cancel(info.getFilePathName(), true);
        String updateUrl = info.extras == null ? null : info.extras.get("updateURL");
        if (updateUrl == null || updateUrl.length() == 0) {
            return;
        }
        // Extras are copied into a new object without isDiffUpdate, and the new task uses the
        // full-download path.
        DownloadExtras extras = new DownloadExtras();
        extras.putAll(info.extras);
        extras.remove("isDiffUpdate");
        // The full-package task keeps the id, metadata and autoDownload flag but downloads from
        // updateURL.
        DownloadInfo2 full = new DownloadInfo2(info.fileType, FileDownloadConfig.getDownloadFullPath(info.id), 0, updateUrl,
                info.iconUrl, info.id, info.sizeText, info.versionName, info.md5, info.desc, info.version, info.name,
                info.autoDownload, extras);
        manager.add(full);
        manager.start(full.getFilePathName());
    }

    /**
     * 切到 WIFI 时启动标记为自动下载的任务; 离开 WIFI 时暂停正在进行的自动下载任务, 以免耗用移动流量。
     */
    public static void onNetworkChanged() {
        FileDownloadManager manager = FileDownloadManager.getInstance();
        if (Device.getNetType() == NET_WIFI) {
            manager.startAutoApk();
            return;
        }
        ArrayList<FileDownload> running = manager.getTasks(1);
        // A null list leaves nothing to pause. Tasks without the autoDownload flag keep running.
        if (running == null) {
            return;
        }
        for (FileDownload task : running) {
            if (task.mFileProperty.autoDownload) {
                manager.pause(task.mFileProperty.downloadInfo.filePathName);
            }
        }
    }

    /**
     * 开始下载(已下载完的安装包直接安装)。无网络时提示。
     */
    public static void download(Activity activity, DownloadInfo2 info) {
        if (info == null || info.downloadInfo == null) {
            return;
        }
        String path = info.getFilePathName();
        FileDownloadManager manager = FileDownloadManager.getInstance();
        // When fileType is 6, the file exists and the manager holds no task for that path, the
        // file is installed rather than downloaded again.
        if (info.fileType == 6 && FILE.isExist(path) && manager.getTask(path) == null) {
            PackageUtil.installApk(activity, path);
            return;
        }
        // A net type of -1 shows the network-error toast, and nothing is queued.
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        manager.add(info);
        manager.start(path);
    }

    public static void pause(Activity activity, DownloadInfo2 info) {
        if (info == null || info.downloadInfo == null) {
            return;
        }
        FileDownloadManager.getInstance().pause(info.getFilePathName());
    }

    public static final String KEY_SUBSCRIBE_CONFIG = "subscribe_config";
    public static final String KEY_AUTO_DOWNLOAD_CONFIG = "auto_download_config";

    /**
     * 下载项的点击: 已下载完的安装包直接安装, 其余在下载/暂停间切换。无网络时不启动并提示。
     */
    public static void apply(Activity activity, app.download.DownloadInfo2 info) {
        if (info == null || StringUtil.isEmpty(info.filePathName)) {
            return;
        }
        String path = info.filePathName;
        // A finished file that exists is never downloaded again. An .apk, matched without regard
        // to case, is installed; any other finished file is left alone.
        if (info.status == DownloadTask.STATUS_FINISH && FILE.isExist(path)) {
            if (path.toLowerCase().endsWith(".apk")) {
                PackageUtil.installApk(activity, path);
            }
            return;
        }
        // Offline, only a running task gets through to changeStatus, so pausing still works
        // without a network.
        if (info.status != DownloadTask.STATUS_RUN && Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        FileDownloadManager.getInstance().changeStatus(path);
    }

    /**
     * 服务端下发的自动购买设置: [{BookId, AutoBuy}], 与设置页的每本书开关同一格式, 逐本写入后保存。
     */
    public static void applyAutoBuyConfig(String config) {
        if (StringUtil.isBlank(config)) {
            return;
        }
        try {
            JSONArray books = new JSONArray(config);
            for (int i = 0; i < books.length(); i++) {
                JSONObject book = books.optJSONObject(i);
                // Entries that are not objects, or whose BookId is 0 or below, are skipped. A
                // missing AutoBuy reads as false.
                if (book != null && book.optInt("BookId") > 0) {
                    AutoBuyConfig.setAutoBuy(book.optInt("BookId"), book.optBoolean("AutoBuy"));
                }
            }
            // Saved once after all books are set. Malformed JSON throws before any book is set and
            // is only logged.
            AutoBuyConfig.getInstance().save();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /** 服务端下发的自动下载设置, 原样保存 */
    public static void applyAutoDownloadConfig(String config) {
        saveConfig(KEY_AUTO_DOWNLOAD_CONFIG, config);
    }

    /** 服务端下发的订阅(追更)设置, 原样保存 */
    public static void applySubscribeConfig(String config) {
        saveConfig(KEY_SUBSCRIBE_CONFIG, config);
    }

    private static void saveConfig(String key, String config) {
        // A blank config is ignored, so an empty value from the server never overwrites a stored
        // one.
        if (StringUtil.isBlank(config)) {
            return;
        }
        SPHelper.getInstance().setString(key, config);
    }
}
