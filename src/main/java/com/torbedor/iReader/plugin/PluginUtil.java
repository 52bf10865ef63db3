/*
 * Path and file helpers for plugins. Most paths come from getPlugDir(id) plus the per-install
 * pathInfo read from the "pathinfo" file, so getAPKPath and getLibFileInside follow the new
 * install as soon as writePathInfo records it. unZipPlugin unpacks the downloaded package from
 * getZipPath into the plugin directory, renaming root .jar/.apk files to the pathInfo.
 * getCpuArchitecture and getLibFile choose the in-package so folder for the device's primary ABI.
 * Small helpers cover version lookup, the shelf check and window animations.
 */
package com.torbedor.iReader.plugin;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Window;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.plugin2.PluginUpdater;
import app.plugin3.PluginPaths;
import download.DownloadInfo2;

/**
 * 插件的路径与文件工具.
 * 安装目录 PluginPaths.getInstallDir()/&lt;id&gt;/ 下放 plugin.meta、pathinfo 与 &lt;pathInfo&gt;.apk(.jar),
 * 解出的 so 在 PATH.getInsidePluginPath()/&lt;id&gt;/&lt;pathInfo&gt;/ 下. pathInfo 是每次安装的时间戳, 新旧两份可以并存.
 */
public class PluginUtil {
    /**
     * Values returned by getCpuArchitecture and accepted by getLibFile; getLibFile maps any other
     * value to armeabi.
     */
    public static final int CPU_ARMEABI = 0;
    public static final int CPU_ARMEABI_V7A = 1;
    public static final int CPU_ARM64_V8A = 2;
    public static final int CPU_X86 = 3;
    public static final int CPU_X86_64 = 4;

    private static final String PATH_INFO_FILE = "pathinfo";

    /**
     * Prefix test on the name; null gives false.
     */
    public static boolean isWebPlugin(String pluginName) {
        return pluginName != null && pluginName.startsWith("pluginweb");
    }

    public static boolean isHotFix(String pluginName) {
        return pluginName != null && pluginName.startsWith("hotfix");
    }

    /**
     * 空 id 得安装根目录
     */
    public static String getPlugDir(String pluginId) {
        String root = PluginPaths.getInstallDir();
        // The id goes straight after the root: root R and id "tts" give R + "tts/".
        return TextUtils.isEmpty(pluginId) ? root : root + pluginId + "/";
    }

    /**
     * 下载得到的插件包, 与下载管理的任务路径相同
     */
    public static String getZipPath(String pluginId) {
        return FileDownloadConfig.getDownloadFullPath(pluginId);
    }

    public static String getDiffZipPath(String pluginId) {
        // The diff package lives beside the full package in the download area, under the id plus
        // ".diff".
        return FileDownloadConfig.getDownloadFullPath(pluginId + ".diff");
    }

    public static String getAPKPath(String pluginId) {
        // Reads the pathinfo file on every call. With nothing installed, pathInfo is "", so the
        // result is the plugin directory plus ".apk".
        return getAPKPath(pluginId, getPathInfo(pluginId));
    }

    public static String getAPKPath(String pluginId, String pathInfo) {
        return getPlugDir(pluginId) + pathInfo + ".apk";
    }

    /**
     * 插件 so 所在目录, 作为 ClassLoader 的 librarySearchPath
     */
    public static String getLibFileInside(String pluginId) {
        // Uses the same pathInfo lookup, so the so directory switches together with the APK when a
        // new install is recorded.
        return PATH.getInsidePluginPath() + pluginId + "/" + getPathInfo(pluginId) + "/";
    }

    public static String getDexCacheParentDirectPath(String pluginId) {
        // The dex directory is created on each call before its path is returned.
        String dir = getPlugDir(pluginId) + "dex/";
        FILE.createDir(dir);
        return dir;
    }

    public static String getCrashTimeFilePath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/hotfix_crash_time";
    }

    /**
     * 当前安装的 pathInfo, 没有安装时为 ""
     */
    public static String getPathInfo(String pluginId) {
        String info = FILE.read(getPlugDir(pluginId) + PATH_INFO_FILE);
        // Trimmed so spaces or a trailing newline in the file do not end up in built file names.
        return info == null ? "" : info.trim();
    }

    public static boolean writePathInfo(String pluginId, String pathInfo) {
        return FILE.writePathContent(getPlugDir(pluginId) + PATH_INFO_FILE, pathInfo);
    }

    public static int getCpuArchitecture() {
        // Only the first, preferred ABI counts. A device listing arm64-v8a then armeabi-v7a gets
        // CPU_ARM64_V8A; an empty or unknown ABI falls back to CPU_ARMEABI.
        String abi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
        if ("arm64-v8a".equals(abi)) {
            return CPU_ARM64_V8A;
        } else if ("x86_64".equals(abi)) {
            return CPU_X86_64;
        } else if ("x86".equals(abi)) {
            return CPU_X86;
        } else if ("armeabi-v7a".equals(abi)) {
            return CPU_ARMEABI_V7A;
        }
        return CPU_ARMEABI;
    }

    /**
     * 包内该 CPU 的 so 目录前缀, 如 "lib/arm64-v8a/"
     */
    public static String getLibFile(int cpuType) {
        switch (cpuType) {
            case CPU_ARMEABI_V7A:
                return "lib/armeabi-v7a/";
            case CPU_ARM64_V8A:
                return "lib/arm64-v8a/";
            case CPU_X86:
                return "lib/x86/";
            case CPU_X86_64:
                return "lib/x86_64/";
            default:
                return "lib/armeabi/";
        }
    }

    /**
     * 解压时 so 去掉包内目录平铺存放, 如 "lib/armeabi/libtts.so" 得 "libtts.so"
     */
    public static String getFinalSoName(String fileName, String pathInfo) {
        if (fileName == null) {
            return null;
        }
        // With no '/' in the name, lastIndexOf gives -1, so the whole name is returned.
        return fileName.substring(fileName.lastIndexOf('/') + 1);
    }

    /**
     * 把下载的插件包解到插件目录; 包根下的 .jar/.apk 存为 &lt;pathInfo&gt;.jar/.apk, so 目录留给 extractPlugin
     */
    public static boolean unZipPlugin(String pluginId, String pathInfo) {
        String zipPath = getZipPath(pluginId);
        // Without a downloaded package, this returns false and the plugin directory is left
        // untouched.
        if (!FILE.isExist(zipPath)) {
            return false;
        }
        String plugDir = getPlugDir(pluginId);
        ZipFile zip = null;
        try {
            // Adding the separator to the canonical base keeps a sibling directory such as
            // ".../tts2" from passing a prefix test meant for ".../tts".
            String destCanon = new File(plugDir).getCanonicalPath() + File.separator;
            zip = new ZipFile(zipPath);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Directories and everything under lib/ are skipped. Other nested files keep their
                // relative path inside the plugin directory.
                if (entry.isDirectory() || name.startsWith("lib/")) {
                    continue;
                }
                // Only root-level entries are renamed: with pathInfo "123", "plugin.apk" becomes
                // "123.apk", while "a/b.jar" keeps its name.
                if (name.indexOf('/') < 0 && (name.endsWith(".jar") || name.endsWith(".apk"))) {
                    name = pathInfo + name.substring(name.lastIndexOf('.'));
                }
                File out = new File(plugDir, name);
                // An entry that resolves outside the plugin directory, e.g. "../x", ends the whole
                // unzip with false. Files written before it stay on disk.
                if (!out.getCanonicalPath().startsWith(destCanon)) {
                    LOG.E("PluginUtil", "entry outside plugin dir: " + entry.getName());
                    return false;
                }
                // A failed copy stops at that entry and returns false.
                if (!FILE.copy(zip.getInputStream(entry), out.getAbsolutePath())) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            // The zip is closed on every path, including the early returns.
            FILE.close(zip);
        }
    }

    public static boolean createDir(String path) {
        return FILE.createDir(path);
    }

    public static boolean deleteFile(File file) {
        return FILE.delete(file);
    }

    public static boolean deleteDirectory(File dir) {
        return FILE.deleteDirectory(dir);
    }

    /**
     * 服务端给出的最新版本, 没有时取自带的默认版本, 都没有为 0
     */
    public static double getPluginNewestVersion(String pluginId) {
        // Server data from PluginUpdater wins over the bundled defaults. With no server entry and
        // a default of 1.5, the result is 1.5; with neither, it is 0.
        DownloadInfo2 info = PluginUpdater.getInstance().pluginInfos.get(pluginId);
        if (info != null) {
            return info.version;
        }
        Double def = PluginManager.getDefaultPlugin().get(pluginId);
        return def == null ? 0 : def;
    }

    /**
     * 书是否已在书架的书单里
     */
    public static Boolean isBooklistAdded(String bookId) {
        try {
            // A non-numeric id gives false instead of throwing.
            return DBAdapter.getInstance().queryBookIDIsExist(Integer.parseInt(bookId));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static void setBookDetailWindowAnim(Window window) {
        if (window != null) {
            window.setWindowAnimations(R.style.Animation_pluginBookDetail);
        }
    }

    public static void setBottomInWindowAnim(Window window) {
        if (window != null) {
            window.setWindowAnimations(R.style.pushBottomInAnimation);
        }
    }
}
