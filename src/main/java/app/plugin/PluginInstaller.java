/*
 * Installs and uninstalls plugins on worker threads, with at most one install and one uninstall
 * running per plugin name. A marker is stored in operations under the plugin name plus "install"
 * or "uninstall". It is added under the class lock before the thread starts and removed in that
 * thread's finally block. Results go out by changing the download info status, refreshing
 * DefaultDownloadListener and showing toasts. Installs also send an "action_plugin_install"
 * broadcast with the plugin id, version and a success flag.
 */
package app.plugin;

import android.content.Intent;

import androidx.collection.ArrayMap;

import downloadmodel.DefaultDownloadListener;
import download.DownloadInfo2;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;

/*
  PluginInstaller负责安装和卸载插件
 */
public class PluginInstaller {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    public static volatile PluginInstaller instance = null;
    /**
     * Values are only markers; every read and write happens while holding the
     * PluginInstaller.class lock, the same lock getInstance uses.
     */
    public ArrayMap<String, Object> operations = new ArrayMap<String, Object>();

    /**
     * Sets status 0, or 7 when hasUpdate is true for the newest version PluginUtil reports. It
     * shows install_fail unless the id is a web plugin, then refreshes the listener and broadcasts
     * actionSuccess=false.
     */
    private void broadcastInstallFailure(AbsPlugin plugin, DownloadInfo2 info) {
        info.downloadInfo.status = 0;
        if (plugin.hasUpdate(PluginUtil.getPluginNewestVersion(plugin.pluginName))) {
            info.downloadInfo.status = 7;
        }
        if (!PluginUtil.isWebPlugin(info.id)) {
            APP.showToast(R.string.install_fail);
        }
        DefaultDownloadListener.refresh(info);
        Intent intent = new Intent("action_plugin_install");
        intent.putExtra("pluginId", plugin.pluginName);
        intent.putExtra("pluginVersion", plugin.getCurrVersion());
        intent.putExtra("actionSuccess", false);
        ActionManager.sendBroadcast(intent);
    }

    /**
     * Same as uninstallPlugin with isProcess true, so the progress dialog is shown.
     */
    public void uninstall(AbsPlugin plugin, DownloadInfo2 info) {
        uninstallPlugin(plugin, info, true);
    }

    public static PluginInstaller getInstance() {
        if (instance == null) {
            synchronized (PluginInstaller.class) {
                if (instance == null) {
                    instance = new PluginInstaller();
                }
            }
        }
        return instance;
    }

    /**
     * Looks only at the install marker; an uninstall in progress does not count.
     */
    public boolean isInstalling(AbsPlugin plugin) {
        synchronized (PluginInstaller.class) {
            return operations.get(plugin.pluginName + "install") != null;
        }
    }

    public void install(final AbsPlugin plugin, final DownloadInfo2 info) {
        // Null inputs return silently: no status change, toast or broadcast.
        if (plugin == null || info == null) {
            return;
        }
        synchronized (PluginInstaller.class) {
            // A duplicate call while an install runs returns at once, and its caller gets no
            // broadcast of its own.
            if (operations.get(plugin.pluginName + "install") != null) {
                return;
            }
            operations.put(plugin.pluginName + "install", new Object());
        }
        // Status 4 is set and refreshed on the calling thread before the worker starts, then set
        // again on success.
        info.downloadInfo.status = 4;
        DefaultDownloadListener.refresh(info);
        new Thread() {
            public void run() {
                try {
                    // The zip for info.id must exist. A missing zip fails normal plugins, but for
                    // web plugins it only cancels the download task, with no broadcast.
                    if (FILE.isExist(PluginUtil.getZipPath(info.id))) {
                        if (plugin.install()) {
                            info.downloadInfo.status = 4;
                            // The success toast is skipped for types 4 and 5 and for hot-fix
                            // plugins; the broadcast is still sent.
                            if (plugin.getType() != 4 && plugin.getType() != 5 && !PluginUtil.isHotFix(plugin.pluginName)) {
                                APP.showToast(info.name + APP.getResources().getString(R.string.install_success));
                            }
                            DefaultDownloadListener.refresh(info);
                            Intent intent = new Intent("action_plugin_install");
                            intent.putExtra("pluginId", plugin.pluginName);
                            intent.putExtra("pluginVersion", plugin.getCurrVersion());
                            intent.putExtra("actionSuccess", true);
                            ActionManager.sendBroadcast(intent);
                        } else {
                            broadcastInstallFailure(plugin, info);
                        }
                    } else {
                        if (!PluginUtil.isWebPlugin(info.id)) {
                            broadcastInstallFailure(plugin, info);
                        } else {
                            FileDownloadManager.getInstance().cancel(info.getFilePathName(), true);
                        }
                    }
                } catch (Exception e) {
                    // An exception from any step above goes through the same failure path.
                    broadcastInstallFailure(plugin, info);
                } finally {
                    // The marker is always removed, even after an exception, so a later install
                    // call is not blocked.
                    synchronized (PluginInstaller.class) {
                        operations.remove(plugin.pluginName + "install");
                    }
                }
            }
        }.start();
    }

    /**
     * isProcess controls only showing the progress dialog; the hide and the refresh are posted in
     * every case.
     */
    public void uninstallPlugin(final AbsPlugin plugin, final DownloadInfo2 info, boolean isProcess) {
        if (plugin == null || info == null) {
            return;
        }

        synchronized (PluginInstaller.class) {
            if (operations.get(plugin.pluginName + "uninstall") != null) {
                return;
            }
            operations.put(plugin.pluginName + "uninstall", new Object());
        }
        if (isProcess) {
            IreaderApplication.getInstance().getHandler().post(new Runnable() {

                @Override
                public void run() {
                    APP.showProgressDialog(APP.getString(R.string.plugin_uninstalling));
                }
            });
        }
        new Thread() {
            public void run() {
                try {
                    // On success the plugin's download task is cancelled by its full download
                    // path; a false result or an exception only shows uninstall_failed.
                    if (plugin.uninstall()) {
                        String downloadFullPath = FileDownloadConfig.getDownloadFullPath(plugin.pluginName);
                        FileDownloadManager.getInstance().cancel(downloadFullPath, true);
                    } else {
                        APP.showToast(APP.getString(R.string.uninstall_failed));
                    }
                } catch (Exception e) {
                    APP.showToast(APP.getString(R.string.uninstall_failed));
                    // This return still runs the finally block, so the marker is cleared and the
                    // dialog hidden.
                    return;
                } finally {
                    synchronized (PluginInstaller.class) {
                        operations.remove(plugin.pluginName + "uninstall");
                    }
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            APP.hideProgressDialog();
                            DefaultDownloadListener.refresh(info);
                        }
                    });
                }
            }
        }.start();
    }
}
