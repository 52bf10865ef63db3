/*
 * Extra string parameters stored with a file download in a plain HashMap. setApkInfo fills the
 * install-package keys; onInstalled later scans the download manager's tasks for install packages
 * whose stored package name matches, marks each one reported, saves it and sends a GET to its
 * report URL.
 */
package download;

import android.text.TextUtils;

import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.HashMap;

import app.http.HttpRequest;

/**
 * 下载文件的附加参数(字符串键值), 安装包另有上报地址、包名和版本号。
 */
public class DownloadExtras extends HashMap<String, String> {
    private static final long serialVersionUID = -2635918306511237361L;

    public static final String KEY_REPORT_URL = "reportUrl";
    public static final String KEY_PACKAGE = "packageName";
    public static final String KEY_VERSION = "version";
    public static final String KEY_VERSION_CODE = "versionCode";
    public static final String KEY_AUTO_INSTALL = "autoInstall";
    public static final String KEY_CHECK_INSTALLED = "checkInstalled";
    public static final String KEY_GUIDE = "guide";
    public static final String KEY_REPORTED = "reported";

    /**
     * Strings go through putParam so null becomes ""; the int and booleans are stored as their
     * String.valueOf text, e.g. versionCode 12 becomes "12", which getVersionCode parses back.
     */
    public void setApkInfo(String reportUrl, String packageName, String version, int versionCode,
                           boolean autoInstall, boolean checkInstalled, boolean guide) {
        putParam(KEY_REPORT_URL, reportUrl);
        putParam(KEY_PACKAGE, packageName);
        putParam(KEY_VERSION, version);
        put(KEY_VERSION_CODE, String.valueOf(versionCode));
        put(KEY_AUTO_INSTALL, String.valueOf(autoInstall));
        put(KEY_CHECK_INSTALLED, String.valueOf(checkInstalled));
        put(KEY_GUIDE, String.valueOf(guide));
    }

    /**
     * 空值存为 "", 读出时不会是 null
     */
    public void putParam(String key, String value) {
        put(key, value == null ? "" : value);
    }

    public String getPackageName() {
        return get(KEY_PACKAGE);
    }

    public int getVersionCode() {
        try {
            // A missing key passes null to parseInt, which throws; that and any non-numeric text
            // both yield 0.
            return Integer.parseInt(get(KEY_VERSION_CODE));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 下载管理里的安装包被装上后, 向它的上报地址报一次安装(每个任务只报一次)。
     */
    public static void onInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        ArrayList<FileDownload> tasks = FileDownloadManager.getInstance().getTasks();
        if (tasks == null) {
            return;
        }
        for (FileDownload task : tasks) {
            DownloadExtras extras = task.mFileProperty.extras;
            // Only install packages (fileType 6) that have extras, a matching package name and no
            // "true" reported flag go on; all other tasks are skipped.
            if (task.mFileProperty.fileType != 6 || extras == null
                    || !packageName.equals(extras.getPackageName())
                    || "true".equals(extras.get(KEY_REPORTED))) {
                continue;
            }
            // The flag is set and saved before the request is sent, so a later install event for
            // the same package does not report again even if this request fails.
            extras.put(KEY_REPORTED, "true");
            FileDownloadManager.getInstance().saveTask(task.mFileProperty.getFilePathName());
            String url = extras.get(KEY_REPORT_URL);
            // Without a report URL the task is still marked reported and saved, but no request is
            // sent.
            if (!TextUtils.isEmpty(url)) {
                LOG.I("Download", "apk installed:" + packageName);
                new HttpRequest().doGet(url);
            }
        }
    }
}
