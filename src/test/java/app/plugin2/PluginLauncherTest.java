/*
 * Each test starts the reader SDK, points URL at a fresh StandInServer, and sets up an
 * ActivityBase as the current activity. The tests open pages through PluginRely and PluginLauncher
 * and watch the top of the activity's cover fragment stack. They also check what createLauncher
 * builds or refuses for several URL forms, and fetch a published string through
 * PluginRely.getUrlString.
 */
package app.plugin2;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import backend.NetBackend;
import backend.StandInServer;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.AboutFragment;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plugin pages: search opened through the host API goes to the wait page, which asks the stand-in
 * for the plugin and shows the error when there is none; host and web pages open without a plugin;
 * plugins fetch data through the host API.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginLauncherTest {

    private ActivityBase mActivity;

    @Before
    public void startReader() throws Exception {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        // URL.useServer takes the address StandInServer.start returns, so host requests in these
        // tests go to that server.
        URL.useServer(StandInServer.start());
        mActivity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        APP.setCurrActivity(mActivity);
    }

    @Test
    public void searchWithoutItsPluginOpensTheWaitPageWhichShowsTheError() {
        PluginRely.launchSearchPlugin(mActivity, "三体", 2);
        // The wait page appears asynchronously, so the test polls the top of the cover fragment
        // stack.
        waitUntil(() -> mActivity.getCoverFragmentManager().getTopFragment() instanceof LoadPluginFragment);
        LoadPluginFragment page = (LoadPluginFragment) mActivity.getCoverFragmentManager().getTopFragment();
        assertEquals("三体", page.getArguments().getString("search_key"));
        // The wait page must carry the search key under search_key and ask for pluginweb_search.
        assertEquals("pluginweb_search", page.mPresenter.pluginId);
        // 服务端没有这个插件
        waitUntil(() -> page.errorView.getVisibility() == View.VISIBLE);
        // After the failed fetch, pluginweb_search must not be loaded.
        assertFalse(PluginManager.isLoaded("pluginweb_search"));
    }

    @Test
    public void hostAndWebPagesOpenWithoutAPlugin() {
        PageLauncher about = PluginLauncher.createLauncher("page://main/AboutFragment?from=shelf", null);
        assertEquals(PageLauncher.TYPE_FRAGMENT, about.type);
        assertEquals("shelf", about.args.getString("from"));
        assertTrue(about.start(mActivity));
        waitUntil(() -> mActivity.getCoverFragmentManager().getTopFragment() instanceof AboutFragment);

        assertEquals(WebFragment.class, PluginLauncher.createLauncher("https://example.com/a", null).targetClass);
        assertNull(PluginLauncher.createLauncher("page://main/NoSuchFragment", null));
        assertNull(PluginLauncher.createLauncher("plugin:///AlbumFragment", null));
        assertFalse(PluginLauncher.launch(mActivity, "", new Bundle()));
    }

    @Test
    public void pluginsFetchDataThroughTheHostApi() {
        // publish returns the URL that serves these UTF-8 bytes.
        String url = NetBackend.publish("plugin_notice", "新书上架".getBytes(StandardCharsets.UTF_8));
        AtomicReference<Object> got = new AtomicReference<>();
        PluginRely.getUrlString(false, url, new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int msgType, Object msgObj, Object... args) {
                // Only message type 5 stores its object, and that object must be the body decoded
                // as 新书上架.
                if (msgType == 5) {
                    got.set(msgObj);
                }
            }
        }, null);
        waitUntil(() -> got.get() != null);
        assertEquals("新书上架", got.get());
    }
}
