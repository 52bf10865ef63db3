package com.seltalia.fairyland.ui.fragment;

import static com.seltalia.fairyland.HostTestSupport.nextStarted;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.draralio.sdk.player.ylplayer.YLPlayerConfig;
import com.draralio.sdk.player.ylplayer.callback.OnPlayerCallBack;
import com.seltalia.fairyland.HostTestSupport;
import com.seltalia.fairyland.R;
import com.seltalia.fairyland.common.AppConfig;
import com.seltalia.fairyland.ui.activitys.AwardActivity;
import com.seltalia.fairyland.ui.activitys.MainActivity;

import java.time.Duration;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/** The watch-video reward: the countdown runs only while the player plays */
@RunWith(RobolectricTestRunner.class)
public class HorizChannelFragmentTest {

    @Test
    public void countdownRunsWhilePlayingThenTheRedBoxOpensTheAward() throws Exception {
        HostTestSupport.freshDevice("channel-" + System.nanoTime());
        AppConfig.fragmentClickFlag = 0;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab_rl_channel).performClick();
        AppPreferences ps = new AppPreferences(RuntimeEnvironment.getApplication());
        // 新用户今天还没看视频：服务器给 15 秒
        waitUntil(() -> ps.getInt("main_vedio_time", 0) == 15);
        // 画面帧随时钟走：倒计时动画只在 idle 的时间里前进
        ShadowChoreographer.setPaused(true);
        OnPlayerCallBack player = YLPlayerConfig.config().getPlayerCallBack();

        player.onStart("feed", "v1", "t");
        idle(10);
        player.onPause("feed", "v1", "t");
        idle(60);
        activity.findViewById(R.id.cdvvDraralioTime).performClick();
        idle(1);
        assertNull("not yet: paused at 10 s of 15", shadowOf(activity.getApplication()).getNextStartedActivity());

        player.onResume("feed", "v1", "t");
        idle(6);
        activity.findViewById(R.id.cdvvDraralioTime).performClick();
        Intent award = nextStarted();
        assertEquals(AwardActivity.class.getName(), award.getComponent().getClassName());
        assertEquals("SMALLHOMEVEDIO", award.getStringExtra("main_carrier_type"));
        assertEquals(50, award.getIntExtra("main_cur_coin", -1));
        assertEquals("100", award.getStringExtra("main_extra_id"));
    }

    /** Lets the clock run in frame-sized steps (a paused choreographer draws one frame per step) */
    private static void idle(int seconds) {
        for (int ms = 0; ms < seconds * 1000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
