package com.torbedor.iReader.ui.fragment;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import backend.StandInServer;

import com.torbedor.iReader.app.ui.ActivityBase;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 切换免广告模式的动画: 盖在当前页上播放, 返回键关不掉; 模式切换完成的广播到后播完收起 */
@RunWith(RobolectricTestRunner.class)
public class SwitchFreeModeAnimFragmentTest {

    @Test
    public void animationCoversThePageUntilTheModeHasSwitched() throws Exception {
        StandInServer.start();
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        SwitchFreeModeAnimFragment.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.getCoverFragmentManager().getTopFragment() instanceof SwitchFreeModeAnimFragment);
        SwitchFreeModeAnimFragment anim = (SwitchFreeModeAnimFragment) activity.getCoverFragmentManager().getTopFragment();
        assertTrue(anim.onBackPress());

        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("com.torbedor.iReader.free.FreeModeBroadCast").putExtra("intentFreeMode", 1));
        waitUntil(() -> !(activity.getCoverFragmentManager().getTopFragment() instanceof SwitchFreeModeAnimFragment));
    }
}
