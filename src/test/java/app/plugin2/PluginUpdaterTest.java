/*
 * Drives PluginUpdater.requestPlugin against the plugins PluginBackend publishes, with URL pointed
 * at a fresh StandInServer. Each outcome returns as an action_plugin_info or action_plugin_install
 * broadcast through ActionManager. setUp registers one receiver for both actions, and await
 * returns the first collected intent with a given action. The last test also checks that a refused
 * update leaves no install, no pluginInfos entry and no zip.
 */
package app.plugin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import backend.PluginBackend;
import backend.StandInServer;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Checking a plugin for updates (PluginUpdater.requestPlugin) against the stand-in's catalogue: a
 * plugin the server does not know is reported as failed with noPlugin; a published build that is
 * not newer than the installed one leaves the plugin as it is (install broadcast, no download); a
 * newer build is downloaded and handed to PluginInstaller, which refuses the stand-in's package.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginUpdaterTest {

    /**
     * Intents of both actions, in arrival order, which await scans.
     */
    private final List<Intent> mIntents = new ArrayList<>();
    /**
     * Held in a field so it stays reachable while the tests wait.
     */
    private final ActionObservable.ActionReceiver mReceiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mIntents.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // 宿主接入阅读器时交给它的 Application
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        URL.useServer(StandInServer.start());
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_plugin_info");
        filter.addAction("action_plugin_install");
        // Registered after the server starts and before any request, so no result broadcast can be
        // missed.
        ActionManager.registerBroadcastReceiver(mReceiver, filter);
    }

    @Test
    public void unknownPluginIsReportedAsMissing() {
        // The version passed in is 1.0 for an id the server does not publish, so an info broadcast
        // is expected.
        PluginUpdater.getInstance().requestPlugin("pluginweb_unknown", 1.0, true);
        Intent info = await("action_plugin_info");
        assertEquals("pluginweb_unknown", info.getStringExtra("pluginId"));
        // Each default is the opposite of the expected value, so a missing extra also fails the
        // check.
        assertFalse(info.getBooleanExtra("actionSuccess", true));
        assertEquals(true, info.getBooleanExtra("noPlugin", false));
    }

    @Test
    public void publishedBuildNotNewerMeansNoUpdate() throws Exception {
        // Published at version 0 and requested with version 0.0: the equal version means no
        // download, and the answer comes as an install broadcast.
        PluginBackend.publish("pluginweb_same", 0, new HashMap<>());
        PluginUpdater.getInstance().requestPlugin("pluginweb_same", 0.0, true);
        Intent install = await("action_plugin_install");
        assertEquals("pluginweb_same", install.getStringExtra("pluginId"));
    }

    @Test
    public void downloadedUpdateIsRefusedByTheInstallerAndNotFetchedAgain() throws Exception {
        HashMap<String, byte[]> files = new HashMap<>();
        // The package holds only a plugin.meta declaring version 2.0.
        files.put("plugin.meta", "{\"version\":\"2.0\"}".getBytes("UTF-8"));
        PluginBackend.publish("pluginweb_fresh", 2.0, files);
        // Version 0.0 passed in against published 2.0 makes this an update, so the package is
        // downloaded and handed to the installer.
        PluginUpdater.getInstance().requestPlugin("pluginweb_fresh", 0.0, true);
        // 下载完成后交给安装器: 包不是读得出版本、plugin.meta 经代码里公钥验过的插件, 安装被拒; 任务移除, 不再重新下载
        Intent install = await("action_plugin_install");
        assertFalse(install.getBooleanExtra("actionSuccess", true));
        assertFalse(PluginManager.isInstall("pluginweb_fresh"));
        assertFalse(PluginUpdater.getInstance().pluginInfos.containsKey("pluginweb_fresh"));
        // No zip may remain at the plugin's zip path after the refusal.
        assertFalse(FILE.isExist(PluginUtil.getZipPath("pluginweb_fresh")));
    }

    /**
     * Polls for up to 10 seconds. Each round first runs 50 ms of main-looper time, so a result
     * posted there is seen in the same round, then returns the first collected intent with the
     * action, or sleeps 20 ms. On timeout it fails with the missing action's name.
     */
    private Intent await(String action) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent i : mIntents) {
                if (action.equals(i.getAction())) {
                    return i;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no " + action);
    }
}
