/*
 * Host-side IPlatform handed to plugins. It supplies the app context, reports whether the named
 * plugin is loaded, forwards events to BEvent and opens a barcode scanner. The static helpers
 * release or deregister a plugin through PluginManager. It is Serializable so it can travel in
 * launch arguments.
 */
package app.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginManager;

import java.io.Serializable;
import java.util.Map;

/**
 * 宿主的平台实现. 带插件名时 isReady 表示该插件已加载; 不带名时总要先走安装检查.
 */
public class PlatformImpl implements IPlatform, Serializable {
    /**
     * Fixed so serialized instances still read back after unrelated class changes.
     */
    private static final long serialVersionUID = 1L;

    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

    public String mPluginName;

    public PlatformImpl() {
    }

    public PlatformImpl(String pluginName) {
        mPluginName = pluginName;
    }

    @Override
    public Context getAPPContext() {
        Context context = IreaderApplication.getInstance().getAppContext();
        // Falls back to APP's context when the application has none yet.
        return context != null ? context : APP.getAppContext();
    }

    @Override
    public boolean isReady() {
        // Without a plugin name this is false.
        return mPluginName != null && PluginManager.isLoaded(mPluginName);
    }

    @Override
    public void event(String eventId, Map<String, String> params) {
        BEvent.event(eventId, params);
    }

    /**
     * 交给能扫码的应用; 没有时提示
     */
    @Override
    public void startCaptureActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(ACTION_SCAN);
        // Checking for a handler first avoids ActivityNotFoundException when no installed app
        // declares the scan action.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            APP.showToast(R.string.plugin_capture_unavailable);
        }
    }

    /**
     * 释放插件的类与资源, 以便替换或删除它的文件
     */
    public static void release(String pluginName) {
        PluginManager.unloadDiffPlugin(pluginName);
    }

    /**
     * 插件文件删除后, 从已安装列表去掉
     */
    public static void onPluginUninstalled(String pluginName) {
        PluginManager.unInstalledPlugin(pluginName);
    }
}
