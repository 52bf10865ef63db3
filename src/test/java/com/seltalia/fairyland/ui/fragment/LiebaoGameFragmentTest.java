/*
 * Tests the game page, DhGameActivity with LiebaoGameFragment in fl_game_container. The game SDK's
 * callbacks are called directly on the fragment. A 125-second session starts AwardActivity with 12
 * coins of type GAME, and a 2-second session starts it with 0 coins. The daily hint counts the
 * reported minutes after the page resumes. A second test checks that the static
 * AppConfig.fragmentClickFlag is back at 0 after the page is recreated and destroyed.
 */
package com.seltalia.fairyland.ui.fragment;

import static com.seltalia.fairyland.HostTestSupport.nextStarted;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.seltalia.fairyland.HostTestSupport;
import com.seltalia.fairyland.R;
import com.seltalia.fairyland.common.AppConfig;
import com.seltalia.fairyland.manager.UserManager;
import com.seltalia.fairyland.ui.activitys.AwardActivity;
import com.seltalia.fairyland.ui.activitys.DhGameActivity;
import com.seltalia.fairyland.ui.activitys.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The mini-game page: today's progress, play time rewarded, short sessions not reported */
@RunWith(RobolectricTestRunner.class)
public class LiebaoGameFragmentTest {

    @Test
    public void playTimeIsRewardedAndCountsTowardTheDailyTask() throws Exception {
        HostTestSupport.freshDevice("game-" + System.nanoTime());
        // MainActivity is built first so a guest user exists before the game page loads its
        // progress.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> !UserManager.getInstance().getUserID().isEmpty());

        ActivityController<DhGameActivity> games = Robolectric.buildActivity(DhGameActivity.class).setup();
        TextView hint = games.get().findViewById(R.id.tvGameHint);
        // A new user starts with 0 minutes played toward the 30-minute task.
        waitUntil(() -> hint.getText().toString().equals("畅玩30分钟, 奖励300金币, 已玩0分钟"));
        // The fragment is fetched from the support fragment manager so its SDK callbacks can be
        // called directly.
        LiebaoGameFragment fragment = (LiebaoGameFragment) games.get().getSupportFragmentManager()
                .findFragmentById(R.id.fl_game_container);

        // 游戏 SDK 报告点击、广告和一局 125 秒
        fragment.gameClickCallback("消消乐", "xxl");
        fragment.onGameAdAction("xxl", 1, 2, "gdt");
        fragment.gamePlayTimeCallback("xxl", 125);
        Intent award = nextStarted();
        assertEquals("GAME", award.getStringExtra("main_carrier_type"));
        // A 125-second session pays 12 coins.
        assertEquals(12, award.getIntExtra("main_cur_coin", -1));

        // 不足 3 秒不上报，直接 0 金币
        fragment.gamePlayTimeCallback("xxl", 2);
        assertEquals(0, nextStarted().getIntExtra("main_cur_coin", -1));

        // Pausing and resuming the page reloads its progress. The 125 s count as 2 minutes, the
        // whole minutes of 2 min 5 s, and the unreported 2-second session adds nothing.
        games.pause().resume();
        waitUntil(() -> hint.getText().toString().equals("畅玩30分钟, 奖励300金币, 已玩2分钟"));
    }

    @Test
    public void closingTheGamePageAfterARotationRestoresTheTabFlag() throws Exception {
        HostTestSupport.freshDevice("game-rotate-" + System.nanoTime());
        AppConfig.fragmentClickFlag = 0;
        ActivityController<DhGameActivity> games = Robolectric.buildActivity(DhGameActivity.class).setup();
        // recreate stands in for a rotation.
        games.recreate();
        games.get().finish();
        games.pause().stop().destroy();
        // Closing the page must leave the flag at the 0 it was set to before the page opened.
        assertEquals(0, AppConfig.fragmentClickFlag);
    }
}
