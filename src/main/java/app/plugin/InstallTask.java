/*
 * Decides, on a background thread, whether a plugin should be installed and loaded, and tells the
 * caller through runnables posted to the application handler. A download task for the plugin with
 * a status other than 4, 0 or 3 stops the work at once. Otherwise, if the platform is not ready,
 * it installs the plugin and checks version support. It then loads the plugin class, or posts a
 * warning dialog when the network test fails. The installing flag set on the loader here decides
 * whether the later class-load callbacks send onStop first.
 */
package app.plugin;

import app.download.DownloadInfo2;
import app.plugin3.PluginConfig;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;

public class InstallTask implements Runnable {
    /**
     * The posted runnables and WifiWarningListener read these three fields through their task
     * reference.
     */
    public final PluginLoader loader;
    public final PluginCallback callback;
    public final PlatformImpl platform;

    public InstallTask(PluginLoader loader, PluginCallback callback, PlatformImpl platform) {
        this.loader = loader;
        this.callback = callback;
        this.platform = platform;
    }

    public void run() {
        // Cleared first, so a run that skips installation makes loadPluginClass post no onStop.
        PluginLoader.setInstalling(loader, false);
        PluginConfig pluginCfg = loader.loadPluginInfo();
        if(pluginCfg != null && pluginCfg.cfgName != null) {
            FileDownloadManager downloadInst = FileDownloadManager.getInstance();
            String fullPath = FileDownloadConfig.getDownloadFullPath(pluginCfg.cfgName);
            FileDownload download = downloadInst.getTask(fullPath);
            if(download != null){
                DownloadInfo2 downloadInfo2 = download.mFileProperty.downloadInfo;
                if(downloadInfo2 != null){
                    int status = downloadInfo2.status;
                    // Only statuses 4, 0 and 3, or a missing task or info, let installation go on;
                    // any other status ends the task here.
                    if (status != 4 && status != 0 && status != 3) {
                        if (callback != null) {
                            IreaderApplication.getInstance().getHandler().post(new OnDownloadedRunnable(this));
                        }
                        return;
                    }
                }
            }
        }
        if (!platform.isReady()) {
            // Set before the install check so the class-load callbacks later call onStop before
            // onClassLoaded or onPause.
            PluginLoader.setInstalling(loader, true);
            if (callback != null) {
                IreaderApplication.getInstance().getHandler().post(new OnInstallingRunnable(this));
            }
            // isInstall(0.0, true) is the success test; failing it posts OnFailedRunnable and
            // nothing is loaded.
            if (!loader.isInstall(0.0, true)) {
                //安装失败了
                if (callback != null) {
                    IreaderApplication.getInstance().getHandler().post(new OnFailedRunnable(this));
                }
                return;
            }
            // Reloads the plugin config and compares its min and max versions with the host
            // version.
            if (!loader.isCurrentVersionSupported()) {
                //当前版本不支持
                if (callback != null) {
                    IreaderApplication.getInstance().getHandler().post(new OnNotInstalledRunnable(this));
                }
                return;
            }
        }
        // Loading starts now when the net type is -1 or 3, or once the user has accepted the
        // dialog (WifiWarningListener sets mIsWifiPlay); otherwise it waits for the dialog's OK.
        if (Device.getNetType() == -1 || Device.getNetType() == 3 || APP.mIsWifiPlay) {
            if (!PluginLoader.loadPluginClassFor(loader, platform, callback)) {
            }
        } else {
            IreaderApplication.getInstance().getHandler().post(new WifiWarningRunnable(this));
        }
    }
}
