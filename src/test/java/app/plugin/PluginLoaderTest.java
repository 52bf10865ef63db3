/*
 * Runs PluginLoader.installAsync with a PlatformImpl and a PluginCallback that records each
 * callback as a word in mEvents, so the tests compare callback order. One case uses an id with
 * nothing installed. The other registers a loaded config in PluginManager, makes the active
 * network mobile, and answers the warning dialog with cancel.
 */
package app.plugin;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.plugin3.PluginConfig;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Loading an installed plugin (PluginLoader.installAsync, InstallTask): a plugin that is not
 * installed (a signed one cannot be made here) is reported failed; a loaded plugin on mobile data
 * waits for the user's consent in the Wi-Fi warning, and a refusal stops the load.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {

    private static final String ID = "pluginwebdiff_voice";
    /**
     * Copy-on-write so the test thread can poll the list while callbacks may be adding to it.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private final PluginCallback mCallback = new PluginCallback() {
        public void onStart() { mEvents.add("start"); }
        public void onResume() { mEvents.add("resume"); }
        public void onClassLoaded(Class<?> clazz) { mEvents.add("class"); }
        public void onPause() { mEvents.add("pause"); }
        public void onStop() { mEvents.add("stop"); }
        // onDestroy is recorded as "installing", and the expected lists use that word for it.
        public void onDestroy() { mEvents.add("installing"); }
    };

    @Before
    public void startReader() {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pluginNotInstalledIsReportedFailed() {
        // A different id from ID, so nothing the other test registers under ID is found.
        String id = "pluginwebdiff_album";
        new PluginLoader(id).installAsync(new PlatformImpl(id), mCallback);
        waitUntil(() -> mEvents.size() == 3);
        // The test waits for exactly three events and expects them in the order onDestroy, onStop,
        // onResume.
        assertEquals(Arrays.asList("installing", "stop", "resume"), mEvents);
        assertFalse(PluginManager.isLoaded(id));
    }

    @Test
    public void onMobileDataTheLoadWaitsForConsentAndARefusalStopsIt() {
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        APP.setCurrActivity(activity);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected TYPE_MOBILE one, the case in which the load must
        // wait for consent.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // 已加载的插件 (这里做不出签名的插件, 直接登记加载结果)
        PluginManager.putLoadedPlugin(ID, new PluginConfig("{\"name\":\"" + ID + "\",\"version\":\"3\"}"), "1");

        new PluginLoader(ID).installAsync(new PlatformImpl(ID), mCallback);
        AlertDialogController dialog = activity.getAlertDialogController();
        // Waits until the dialog controller has a listener; until it is answered, no callback may
        // have run.
        waitUntil(() -> dialog.mListenerResult != null);
        assertTrue(dialog.isShowing());
        assertTrue(mEvents.isEmpty());
        // Cancel goes straight to the dialog's listener; only onStop is expected afterwards, and
        // mIsWifiPlay must stay false.
        dialog.mListenerResult.onEvent(IDefaultFooterListener.EVENT_CANCEL, null);
        assertEquals(Arrays.asList("stop"), mEvents);
        assertFalse(APP.mIsWifiPlay);
    }
}
