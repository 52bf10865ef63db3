/*
 * Drives SlideManager through the app's config path end to end. With the bundled config, the first
 * slide is the settings entry and no plugin slide is visible. The server then publishes task 8
 * with a config whose second slide names a plugin; TaskManager fetches it, and the test polls
 * until that slide becomes visible. A fresh SlideManager must find the same slide and banner from
 * storage. Finally, a config for another apkVersion, or an empty string, must leave the applied
 * config unchanged.
 */
package slide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.bookshelf.ConfigManager;

import backend.NetBackend;
import backend.StandInServer;

import com.torbedor.iReader.app.PATH;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import task.TaskManager;

/**
 * Side menu config: the bundled one until the server's task 8 sends one; that one is applied,
 * stored and loaded again at the next start; a config for another app version is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideManagerTest {

    @Test
    public void serverConfigIsAppliedStoredAndItsPluginSlideFound() throws Exception {
        PATH.init();
        StandInServer.start();
        assertEquals("设置", SlideManager.getInstance().slideLines.get(0).slides.get(0).name);
        assertNull(SlideManager.getInstance().findVisibleSlide());

        // Task 8 carries the side menu config as its payload; only s2 has a Plugin child, and it
        // is s2 that findVisibleSlide is expected to return.
        NetBackend.publishTask(8, "4", 0, "<resources bannerUrl=\"b.png\"><SlideLine><Slide id=\"s1\" SlideName=\"书签\"/>"
                + "<Slide id=\"s2\" SlideName=\"听书\"><Plugin pluginName=\"pluginwebdiff_voice\" pluginVersion=\"3\"/></Slide>"
                + "</SlideLine></resources>", 0);
        TaskManager.getInstance().startTask(RuntimeEnvironment.getApplication(), new ConfigManager(), "N");
        TaskManager.getInstance().flush();
        // The fetch and apply finish asynchronously, so the loop alternately drains the main
        // looper in 50 ms steps and sleeps 20 ms of real time, for at most 20 seconds. If the
        // slide never appears, the next line fails with a NullPointerException.
        long end = System.currentTimeMillis() + 20000;
        while (SlideManager.getInstance().findVisibleSlide() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals("听书", SlideManager.getInstance().findVisibleSlide().name);

        // 下次启动读存下的配置
        SlideManager next = new SlideManager();
        assertEquals("s2", next.findVisibleSlide().id);
        assertEquals("b.png", next.getBannerUrl());

        // 别的版本的配置不用, 保留原有的
        new ConfigManager().onMessageEvent(8, 0, "5", null,
                "<resources apkVersion=\"0.0.1\"><SlideLine><Slide id=\"s9\" SlideName=\"旧\"/></SlideLine></resources>");
        assertEquals("s2", SlideManager.getInstance().findVisibleSlide().id);
        // An empty string must keep both slides of the applied config.
        SlideManager.getInstance().loadConfigString("");
        assertEquals(2, SlideManager.getInstance().slideLines.get(0).slides.size());
    }
}
