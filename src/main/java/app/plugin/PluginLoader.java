/*
 * Adds the install and load steps to BasePlugin. install clears the old plugin folders, unzips the
 * plugin zip into a new folder named by the current time, and extracts it for the CPU
 * architecture. It then records that folder and confirms with isInstall. installAsync hands the
 * work to InstallTask, which sets the installing flag and reaches the private loadPluginClass
 * through the static helpers. Version support compares the config's minVersion and maxVersion with
 * the fixed string "7.15.0".
 */
package app.plugin;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import app.plugin3.PluginConfig;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

/*
  PluginLoader 用于加载动态库
 */
public class PluginLoader extends BasePlugin {
    /**
     * Written by InstallTask through setInstalling and read in the class-load runnables to decide
     * whether onStop comes before the result.
     */
    public boolean installing = false;

    public PluginLoader(String pluginName) {
        super(pluginName);
    }

    private String getAppVersionName() {
        try {
            PackageInfo packInfo = APP.getAppContext().getPackageManager().getPackageInfo(APP.getPackageName(), 0);
            return packInfo.versionName;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return null;
    }

    /**
     * Reads the plugin config on every call; a null config gives false.
     */
    public boolean isCurrentVersionSupported() {
        PluginConfig localCheckConfig = loadPluginInfo();
        return isAppVersionSupported(localCheckConfig);
    }

    /**
     * 供安装任务修改安装状态
     */
    public static boolean setInstalling(PluginLoader loader, boolean installing) {
        loader.installing = installing;
        return installing;
    }

    /**
     * 供安装任务加载插件类
     */
    public static boolean loadPluginClassFor(PluginLoader loader, PlatformImpl platform, PluginCallback callback) {
        return loader.loadPluginClass(platform, callback);
    }

    /**
     * 开始安装插件
     */

    @Override
    public boolean install() {
        // Runs the base install first, then deletes the inside plugin path and the plugin folder,
        // whether each is a file or a directory.
        super.install();
        try {
            String soPath = PATH.getInsidePluginPath() + this.pluginName + "/";
            File soDir = new File(soPath);
            if (!soDir.isDirectory()) {
                PluginUtil.deleteFile(soDir);
            } else {
                PluginUtil.deleteDirectory(soDir);
            }

            File oldDir = new File(PluginUtil.getPlugDir(this.pluginName));
            if (!oldDir.isDirectory()) {
                PluginUtil.deleteFile(oldDir);
            } else {
                PluginUtil.deleteDirectory(oldDir);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            // release runs even when deleting throws; a delete error is only logged and
            // installation goes on.
            PlatformImpl.release(pluginName);
        }
        PluginUtil.createDir(PluginUtil.getPlugDir(this.pluginName));
        // The current time in milliseconds names the unpack folder; it is written as path info
        // only after unzip and extract both succeed.
        pathInfo = String.valueOf(System.currentTimeMillis());
        if (FILE.isExist(PluginUtil.getZipPath(this.pluginName))) {
            if (!PluginUtil.unZipPlugin(this.pluginName, pathInfo)) return false;
            if (!extractPlugin(pathInfo, PluginUtil.getCpuArchitecture())) return false;
            PluginUtil.writePathInfo(pluginName, pathInfo);
            // The result is the same isInstall(0.0, true) test that InstallTask uses.
            return isInstall(0.0, true);
        } else {
            // A missing zip returns false after the old folders have been deleted.
            return false;
        }
    }

    /**
     * 异步安装插件
     */

    public void installAsync(PlatformImpl platform, PluginCallback callback) {
        // Each call starts its own thread running a new InstallTask.
        new Thread(new InstallTask(this, callback, platform)).start();
    }

    /**
     * 加载插件类
     */

    private boolean loadPluginClass(PlatformImpl mPlatform, final PluginCallback callback) {
        try {
            // The class named by mainClass is loaded through the platform context's class loader;
            // only ClassNotFoundException is turned into an onPause callback.
            final Class mClass = mPlatform.getAPPContext().getClassLoader().loadClass(loadPluginInfo().mainClass);
            if (callback != null) {
                // On the main handler: onStop first if this pass installed, then onClassLoaded
                // with the class.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (installing) {
                            callback.onStop();
                        }
                        callback.onClassLoaded(mClass);
                    }
                });
            }
            // True means the class was found; the posted callback may run later.
            return true;
        } catch (ClassNotFoundException e) {
            LOG.E("log", e.getMessage());
            if (callback != null) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (installing) {
                            callback.onStop();
                        }
                        callback.onPause();
                    }
                });
            }
            return false;
        }
    }

    /**
     * Compares dotted parts with "7.15.0" up to the shorter length. Min "7.16" gives false, since
     * 16 > 15. Max "7.15" matches every shared part but is shorter, so it gives false, while
     * "7.15.0" passes. An all-zero bound skips its check, and a parse error or null bound is
     * caught and gives false.
     */
    public boolean isAppVersionSupported(PluginConfig checkfig) {
        if (checkfig == null) {
            return false;
        }
        try {
            String[] minVs = checkfig.minVersion.split("\\.");
            String[] maxVs = checkfig.maxVersion.split("\\.");
            String[] appVersions = "7.15.0".split("\\.");
            if (!isVersionZero(minVs)) {
                boolean flag = true;
                int minCount = (minVs.length < appVersions.length) ? minVs.length : appVersions.length;
                for (int index = 0; index < minCount; index++) {
                    if (Integer.valueOf(minVs[index]).intValue() > (Integer.valueOf(appVersions[index]).intValue())) {
                        return false;
                    } else if(Integer.valueOf(minVs[index]).intValue() < (Integer.valueOf(appVersions[index]).intValue())){
                        flag = false;
                        break;
                    }
                }
                //最低版本号与宿主app版本号前缀相同但位数更多时，直接返回false
                if (flag && minVs.length > appVersions.length) {
                    return false;
                }
            }
            if(!isVersionZero(maxVs)){
                boolean flag = true;
                int minCount = maxVs.length < appVersions.length ? maxVs.length : appVersions.length;
                for (int i = 0; i < minCount; ++i){
                    if (Integer.valueOf(maxVs[i]) < (Integer.valueOf(appVersions[i]))) {
                        return false;
                    }else if (Integer.valueOf(maxVs[i]) > (Integer.valueOf(appVersions[i]))) {
                        flag = false;
                        break;
                    }
                }
                //最高版本号与宿主app版本号前缀相同但位数更少时，直接返回false
                if(flag && maxVs.length < appVersions.length){
                    return false;
                }
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * True when the array is null or empty, or each part is empty or parses to zero, as in
     * "0.0.0"; a non-numeric part throws to the caller's catch.
     */
    private boolean isVersionZero(String[] versions) {
        boolean flag = true;
        if ((versions != null) && (versions.length != 0)) {
            for(String version : versions){
                if (!TextUtils.isEmpty(version) && Integer.valueOf(version) != 0) {
                    flag = false;
                    break;
                }
            }
        }
        return flag;
    }

}
