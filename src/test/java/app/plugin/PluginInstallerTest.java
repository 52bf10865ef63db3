/*
 * Builds a plugin zip by hand, with a plain-JSON plugin.meta and a three-byte plugin.jar, and
 * places it at PluginUtil's zip path. It then runs PluginInstaller.install with a PluginLoader for
 * that id. The result arrives as an action_plugin_install broadcast through ActionManager, which
 * the receiver collects and waitFor polls for while driving the main looper. The test then checks
 * the failure flag, the unpacked meta file, and that neither the loader nor PluginManager counts
 * the plugin as installed.
 */
package app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import download.DownloadInfo2;

import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Installing a downloaded plugin package with PluginInstaller and a PluginLoader. Its plugin.meta is
 * not made with the maker's key (nobody here can make one), so BasePlugin's RSA check refuses it:
 * the install is reported failed and the plugin is not installed.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginInstallerTest {

    private static final String ID = "pluginlib_unsigned";

    /**
     * Every intent the receiver gets, in arrival order; the test reads the first one.
     */
    private final List<Intent> mIntents = new ArrayList<>();
    // ActionManager 只弱引用接收者
    private final ActionObservable.ActionReceiver mReceiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mIntents.add(intent);
        }
    };

    @Test
    public void unsignedPluginPackageIsRefused() throws Exception {
        // Registered before install starts, so the result broadcast cannot be missed.
        ActionManager.registerBroadcastReceiver(mReceiver, new IntentFilter("action_plugin_install"));

        // 下载好的包放在插件的 zip 路径: plugin.meta 没用私钥加密
        new File(PluginUtil.getZipPath(ID)).getParentFile().mkdirs();
        // try-with-resources closes the stream, which writes the zip's central directory before
        // the installer reads the file.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(PluginUtil.getZipPath(ID)))) {
            zip.putNextEntry(new ZipEntry("plugin.meta"));
            // The meta is plain JSON naming ID, with version 2.0, mainClass plugin.Main and an
            // empty fileList.
            zip.write(("{\"name\":\"" + ID + "\",\"cfgName\":\"" + ID
                    + "\",\"version\":\"2.0\",\"mainClass\":\"plugin.Main\",\"fileList\":[]}").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("plugin.jar"));
            zip.write(new byte[]{1, 2, 3});
        }
        // The record points at the zip just written and carries ID and version 2.0, matching the
        // meta.
        DownloadInfo2 info = new DownloadInfo2(8, PluginUtil.getZipPath(ID), "", "", ID, "", 2.0, ID, true);

        PluginLoader loader = new PluginLoader(ID);
        PluginInstaller.getInstance().install(loader, info);
        // waitFor advances the main looper between checks, so a result posted there is delivered
        // to the receiver.
        waitFor(() -> !mIntents.isEmpty());

        Intent result = mIntents.get(0);
        assertEquals(ID, result.getStringExtra("pluginId"));
        assertFalse(result.getBooleanExtra("actionSuccess", true));
        // 包已解开, plugin.meta 在, 但公钥解不开它: 没有配置, 不算已安装
        assertTrue(new File(loader.getMetaPath(ID)).exists());
        assertNull(loader.loadPluginInfo());
        assertFalse(loader.isInstall(0, true));
        assertFalse(PluginManager.isInstall(ID));
        assertNotNull(info.downloadInfo);
        // Either status 0 or 7 is accepted for the download record.
        assertTrue(info.downloadInfo.status == 0 || info.downloadInfo.status == 7);
    }

    /**
     * Polls for up to 10 seconds. Each round runs 50 ms of main-looper time so posted work
     * happens, then sleeps 20 ms so other threads can progress. An interrupt is restored rather
     * than swallowed, and polling continues.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
