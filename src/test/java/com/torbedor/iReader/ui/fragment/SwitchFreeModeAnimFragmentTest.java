/*
 * Follows a FreeMode command sent from a web page on the shelf. The command starts an
 * ActivityContainer whose top fragment is the switch animation. Back presses are consumed while it
 * runs. After a second the web page underneath is closed, and the container finishes once the mode
 * switch is done, leaving free mode set to 1. The command is sent straight into the page's
 * JavascriptAction, taken from the WebView shadow.
 */
package com.torbedor.iReader.ui.fragment;

import static com.seltalia.fairyland.HostTestSupport.nextStarted;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.ShellBackend;
import backend.StandInServer;

import com.seltalia.fairyland.ReaderStartTest;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.ui.activity.ActivityContainer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 网页发来 FreeMode 命令: 切换动画在自己的页面里盖住书架, 返回键关不掉; 1 秒后关掉下面的网页,
 * 模式切换完成的广播到后动画播完收起
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchFreeModeAnimFragmentTest {

    @Test
    public void animationCoversTheShelfUntilTheModeHasSwitched() throws Exception {
        ActivityBookShelf shelf = ReaderStartTest.openShelf();
        WebFragment page = WebFragment.createWithUrl(StandInServer.start() + ShellBackend.PAGE_PATH + "free");
        shelf.getCoverFragmentManager().startFragment(page);
        // The progress view and its WebView exist only once the page has built its views.
        waitUntil(() -> page.getProgressView() != null);
        CustomWebView web = page.getProgressView().getWebView();
        ((JavascriptAction) shadowOf(web).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME))
                .do_command("{\"Action\":\"clientDo\",\"Data\":{\"Enable\":\"FreeMode\",\"status\":1}}");
        // Builds the activity from the Intent the command started, so it opens exactly as it would
        // on a device.
        ActivityContainer cover = Robolectric.buildActivity(ActivityContainer.class, nextStarted(ActivityContainer.class)).setup().get();
        SwitchFreeModeAnimFragment anim = (SwitchFreeModeAnimFragment) cover.getCoverFragmentManager().getTopFragment();
        // true means the animation page consumed the back press and stays open.
        assertTrue(anim.onBackPress());

        // 1.5 s of looper time covers the one-second delay before the page underneath is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse("the page under the animation is closed", shelf.getCoverFragmentManager().mFragments.contains(page));
        // The animation is still on top after the page under it is closed.
        assertSame(anim, cover.getCoverFragmentManager().getTopFragment());
        // The container finishes only after the mode switch has completed.
        waitUntil(cover::isFinishing);
        assertEquals(1, FreeControl.getInstance().getMode());
    }
}
