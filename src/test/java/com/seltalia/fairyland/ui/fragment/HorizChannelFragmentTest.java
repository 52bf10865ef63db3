/*
 * Tests the video tab, which is built from the com.draralio SDK and served by a host-side
 * VideoBackend. The first test drives the SDK's player callback by hand with the choreographer
 * paused. This shows that the reward countdown moves only between onStart or onResume and onPause,
 * and that the red box opens AwardActivity only after 15 s of play. The second test checks that
 * commenting needs a login, and that after a phone login in the host, the comment, like and follow
 * are recorded in VideoBackend under the host user id.
 */
package com.seltalia.fairyland.ui.fragment;

import static com.seltalia.fairyland.HostTestSupport.feedRow;
import static com.seltalia.fairyland.HostTestSupport.nextStarted;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import backend.VideoBackend;

import com.draralio.sdk.player.ylplayer.YLPlayerConfig;
import com.draralio.sdk.ui.cp.CpDetailActivity;
import com.draralio.sdk.player.ylplayer.callback.OnPlayerCallBack;
import com.seltalia.fairyland.HostTestSupport;
import com.seltalia.fairyland.R;
import com.seltalia.fairyland.common.AppConfig;
import com.seltalia.fairyland.manager.UserManager;
import com.seltalia.fairyland.ui.activitys.AwardActivity;
import com.seltalia.fairyland.ui.activitys.LoginActivityTest;
import com.seltalia.fairyland.ui.activitys.MainActivity;

import java.time.Duration;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The 视频 tab: the watch-video reward (the countdown runs only while the player plays); the host's user in the module */
@RunWith(RobolectricTestRunner.class)
public class HorizChannelFragmentTest {

    @Test
    public void countdownRunsWhilePlayingThenTheRedBoxOpensTheAward() throws Exception {
        HostTestSupport.freshDevice("channel-" + System.nanoTime());
        // This static field is set to 0 before MainActivity is built, so the test starts from a
        // known value.
        AppConfig.fragmentClickFlag = 0;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 游客登录(后台)完成后再进视频页: 奖励规则按用户取
        waitUntil(() -> !UserManager.getInstance().getTokenID().isEmpty());
        activity.findViewById(R.id.tab_rl_channel).performClick();
        // The test reads the reward time that the app stores in these preferences.
        AppPreferences ps = new AppPreferences(RuntimeEnvironment.getApplication());
        // 新用户今天还没看视频：服务器给 15 秒
        waitUntil(() -> ps.getInt("main_vedio_time", 0) == 15);
        // 画面帧随时钟走：倒计时动画只在 idle 的时间里前进
        ShadowChoreographer.setPaused(true);
        // The SDK holds a player callback in its config, and the test calls it directly as if a
        // video were playing.
        OnPlayerCallBack player = YLPlayerConfig.config().getPlayerCallBack();

        player.onStart("feed", "v1", "t");
        // After 10 s of play the player pauses.
        idle(10);
        player.onPause("feed", "v1", "t");
        // Sixty idle seconds while paused must leave the countdown at 10 of 15 s.
        idle(60);
        activity.findViewById(R.id.cdvvDraralioTime).performClick();
        // One idle second lets any tap handling run before the test checks that nothing was
        // started.
        idle(1);
        assertNull("not yet: paused at 10 s of 15", shadowOf(activity.getApplication()).getNextStartedActivity());

        player.onResume("feed", "v1", "t");
        // Six more seconds of play make 16 s, past the 15-second target, so the red box now opens
        // the award.
        idle(6);
        activity.findViewById(R.id.cdvvDraralioTime).performClick();
        Intent award = nextStarted();
        assertEquals(AwardActivity.class.getName(), award.getComponent().getClassName());
        // The carrier type, the 50 coins and the extra id "100" are the values the award page is
        // started with for this video reward.
        assertEquals("SMALLHOMEVEDIO", award.getStringExtra("main_carrier_type"));
        assertEquals(50, award.getIntExtra("main_cur_coin", -1));
        assertEquals("100", award.getStringExtra("main_extra_id"));
    }

    @Test
    public void loggedInHostUserLikesCommentsAndFollowsInTheVideoTab() throws Exception {
        HostTestSupport.freshDevice("video-user-" + System.nanoTime());
        // The helper returns the MainActivity controller, so the test can pause and resume it
        // around the login.
        ActivityController<MainActivity> main = HostTestSupport.openVideoTab();
        MainActivity activity = main.get();
        // 游客(登录答复晚到会盖掉后面的手机登录): 评论要先登录
        waitUntil(() -> !UserManager.getInstance().getTokenID().isEmpty());
        // Comment on the first feed row.
        feedRow(activity, 0).findViewById(com.draralio.sdk.ui.R.id.rl_comment).performClick();
        // 首页已弹过权限框: 等到评论弹层
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(com.draralio.sdk.ui.R.id.layout_add_comment) != null);
        Dialog comments = ShadowDialog.getLatestDialog();
        comments.findViewById(com.draralio.sdk.ui.R.id.layout_add_comment).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        // 宿主里用手机号登录后回到视频页
        main.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        LoginActivityTest.logInByPhone(LoginActivityTest.newMobile());
        main.resume();
        // The user id after the phone login is the one the backend records should carry.
        String user = UserManager.getInstance().getUserID();
        comments.findViewById(com.draralio.sdk.ui.R.id.layout_add_comment).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(com.draralio.sdk.ui.R.id.et_comment) != null);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(com.draralio.sdk.ui.R.id.et_comment)).setText("这道菜真香");
        add.findViewById(com.draralio.sdk.ui.R.id.tv_send).performClick();
        // The expected video is the first entry in VideoBackend.VIDEOS with channel "1" and
        // provider "cp2". The test takes it to be feed row 0.
        String video = VideoBackend.VIDEOS.stream().filter(v -> v.channelId.equals("1") && v.cpId.equals("cp2")).findFirst().get().id;
        waitUntil(() -> VideoBackend.COMMENTS.containsKey(video));
        // The stored nickname is "用户" followed by the last four characters of the user id. For
        // example, id "100234" gives "用户0234". Math.max keeps substring valid for ids shorter than
        // four characters.
        assertEquals("用户" + user.substring(Math.max(0, user.length() - 4)), VideoBackend.COMMENTS.get(video).get(0).get("nickname"));
        comments.dismiss();

        HostTestSupport.pauseBetweenTaps();
        feedRow(activity, 0).findViewById(com.draralio.sdk.ui.R.id.rl_like).performClick();
        // VideoBackend keeps each like as "userId|videoId", and each follow below as
        // "userId|providerId".
        waitUntil(() -> VideoBackend.LIKES.contains(user + "|" + video));
        feedRow(activity, 0).findViewById(com.draralio.sdk.ui.R.id.layout_cp_header).performClick();
        // Robolectric does not launch started activities, so the provider page is built by hand
        // from the intent the header tap started.
        CpDetailActivity provider = Robolectric.buildActivity(CpDetailActivity.class, nextStarted()).setup().get();
        provider.findViewById(com.draralio.sdk.ui.R.id.iv_follow).performClick();
        waitUntil(() -> VideoBackend.FOLLOWS.contains(user + "|cp2"));
    }

    /** Lets the clock run in frame-sized steps (a paused choreographer draws one frame per step) */
    private static void idle(int seconds) {
        // The clock advances in 100 ms steps, so idle(10) makes 100 calls. Each call lets the
        // paused choreographer draw one frame.
        for (int ms = 0; ms < seconds * 1000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
