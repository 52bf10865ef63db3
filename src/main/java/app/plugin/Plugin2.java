/*
 * Installs and describes APK plugins. A download or bundled asset waits at the zip path. install
 * validates it, copies it to a new versioned APK, extracts native libraries, records the new
 * pathInfo and registers the config. getConfig caches the installed config, taken from
 * PluginManager's list or from the APK's package info, and the version and validity checks read
 * from that cache. uninstall clears it.
 */
package app.plugin;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.plugin3.PluginConfig;
import app.util2.ArchiveExtractor;

/**
 * 以 APK 分发的插件(网页插件、差分插件、热修复). 配置来自包信息: 包名、versionName 为版本号.
 * 每次安装存为 &lt;pathInfo&gt;.apk, 已加载的旧版本文件留到不再使用.
 */
public class Plugin2 extends BasePlugin {
    /**
     * 随宿主打包的默认插件: assets/plugins/&lt;id&gt;.apk
     */
    public static final String DEFAULT_ASSET_DIR = "plugins/";

    public PluginConfig mConfig;

    public Plugin2(String pluginName) {
        super(pluginName);
    }

    /**
     * 已安装的配置: 已读入的安装列表里有就用它, 否则读已装 APK
     */
    public PluginConfig getConfig() {
        // Cached until install, setConfig or uninstall replaces it; the installed list is
        // preferred over reading the APK.
        if (mConfig == null) {
            if (PluginManager.installedPlugins != null) {
                mConfig = PluginManager.installedPlugins.get(pluginName);
            }
            if (mConfig == null && isValid()) {
                mConfig = readConfig(PluginUtil.getAPKPath(pluginName));
            }
        }
        return mConfig;
    }

    public void setConfig(PluginConfig config) {
        mConfig = config;
    }

    /**
     * 下载好的待装包的配置, 没有包或包不可读时为 null
     */
    public PluginConfig getPluginConfig() {
        // Reads the package waiting at the zip path, not the installed APK.
        return readConfig(PluginUtil.getZipPath(pluginName));
    }

    /**
     * 当前 pathInfo 对应的 APK 在
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(PluginUtil.getPathInfo(pluginName)) && FILE.isExist(PluginUtil.getAPKPath(pluginName));
    }

    private PluginConfig readConfig(String apkPath) {
        if (!FILE.isExist(apkPath)) {
            return null;
        }
        // Parses the archive's manifest without installing it. versionName becomes the plugin
        // version and the package name becomes its single listed package.
        PackageInfo pack = APP.getAppContext().getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_META_DATA);
        if (pack == null || TextUtils.isEmpty(pack.versionName)) {
            return null;
        }
        PluginConfig config = new PluginConfig();
        config.name = pluginName;
        config.cfgName = pluginName;
        config.version = pack.versionName;
        config.packageNames.add(pack.packageName);
        return config;
    }

    /**
     * 装随宿主打包的默认版本
     */
    public boolean installDefault() {
        InputStream in;
        try {
            in = APP.getAppContext().getAssets().open(DEFAULT_ASSET_DIR + pluginName + ".apk");
        } catch (IOException e) {
            LOG.E("Plugin2", "no default package: " + pluginName);
            return false;
        }
        // The asset is copied to the download location, so it then goes through the same checks as
        // a downloaded package.
        return FILE.copy(in, PluginUtil.getZipPath(pluginName)) && install();
    }

    @Override
    public boolean install() {
        if (!super.install()) {
            return false;
        }
        String zipPath = PluginUtil.getZipPath(pluginName);
        PluginConfig config = getPluginConfig();
        // The plugin.meta signature and file MD5 check of BasePlugin applies to APK plugins too
        if (config == null || !super.isInstall(0, true)) {
            FILE.delete(zipPath);
            return false;
        }
        String oldPathInfo = PluginUtil.getPathInfo(pluginName);
        // The install time in milliseconds names the new version, so the new APK sits beside the
        // old one instead of overwriting files that may be in use.
        String newPathInfo = String.valueOf(System.currentTimeMillis());
        String apkPath = PluginUtil.getAPKPath(pluginName, newPathInfo);
        if (!FILE.copy(zipPath, apkPath)) {
            return false;
        }
        String soDir = PATH.getInsidePluginPath() + pluginName + "/" + newPathInfo + "/";
        FILE.createDir(soDir);
        // Extracts native libraries for this CPU's ABI from the APK into the version's own
        // directory. On failure the copied APK is removed and the old version stays current.
        if (!ArchiveExtractor.extractByPrefix(apkPath, soDir, PluginUtil.getLibFile(PluginUtil.getCpuArchitecture()), newPathInfo)) {
            FILE.delete(apkPath);
            return false;
        }
        // The new pathInfo is recorded only after the files are in place, so an earlier failure
        // leaves the previous version selected.
        PluginUtil.writePathInfo(pluginName, newPathInfo);
        pathInfo = newPathInfo;
        mConfig = config;
        FILE.delete(zipPath);
        // Old files are deleted only if the plugin is not loaded; a loaded plugin keeps running
        // from them.
        if (!TextUtils.isEmpty(oldPathInfo) && !PluginManager.isLoaded(pluginName)) {
            FILE.delete(PluginUtil.getAPKPath(pluginName, oldPathInfo));
            FILE.deleteDirectory(new File(PATH.getInsidePluginPath() + pluginName + "/" + oldPathInfo));
        }
        return PluginManager.addInstalledPlugin(pluginName, config);
    }

    @Override
    public boolean uninstall() {
        // Clears the cache and pathInfo even when the base uninstall fails.
        boolean result = super.uninstall();
        mConfig = null;
        pathInfo = "";
        return result;
    }

    @Override
    public boolean isInstall(double targetVersion, boolean bMatchUIDesignWidth) {
        PluginConfig config = getConfig();
        // NO_CHECK_VERSION skips the version comparison. Otherwise an installed 2.0 against target
        // 1.5 passes, and against 2.5 it fails. The base check is called with version 0.
        return config != null && isValid() && (targetVersion == NO_CHECK_VERSION || config.getVersionNumber() >= targetVersion)
                && super.isInstall(0, true);
    }

    @Override
    public double getCurrVersion() {
        PluginConfig config = getConfig();
        // Returns 0 when no config is installed.
        return config == null ? 0 : config.getVersionNumber();
    }

    @Override
    public String getPluginName() {
        PluginConfig config = getConfig();
        return config == null ? null : config.name;
    }
}
