/*
 * Runs the listening service under Robolectric against the audio backend at the address
 * StandInServer.start() returns. The play helper registers a fresh album with one program, reports
 * a connected WIFI network and a fixed media duration, sends PLAY_ACTION with a ChapterBean and
 * waits for VoicePlayer to report playing. Each test then sends further onStartCommand intents to
 * pause, change speed, stop, show, update, clear or start the foreground notification. It checks
 * VoicePlayer's state, the tokens and fee requests the backend recorded, the foreground
 * notification, started activities and sent broadcasts. VoicePlayer is a singleton, so the service
 * and the assertions share one player.
 */
package com.torbedor.iReader.service;

import static com.seltalia.fairyland.HostTestSupport.nextStarted;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.FrameLayout;

import backend.AudioBackend;
import backend.StandInServer;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.stats.VoicePlayer;
import app.voice.AudioPlayEntryUtils;
import app.voice.PlayConstants;

/** 听书服务: 播放一集免费节目(计费给 token, 系统播放器播服务端的音频), 暂停, 倍速, 停止; 收费节目先试听, 听完再要 token; 定时到点暂停; 播放入口指向在播的专辑; 通知显示节目与按键, 清除后收起 */
@RunWith(RobolectricTestRunner.class)
public class VoiceServiceTest {

    @Test
    public void playsAFreeProgramThenPausesChangesSpeedAndStops() throws Exception {
        // create() runs onCreate; the test then feeds commands with rising start ids itself.
        VoiceService service = Robolectric.buildService(VoiceService.class).create().get();
        int album = play(service, true);
        VoicePlayer player = VoicePlayer.getInstance();
        String token = player.getCurrentChapter().mToken;
        // Backend maps are read under the StandInServer class lock, the same lock the helper holds
        // while adding albums.
        synchronized (StandInServer.class) {
            // The charged token maps to a value ending in _album_chapter; for album 42000123 that
            // is _42000123_420001231.
            assertTrue(AudioBackend.TOKENS.get(token).endsWith("_" + album + "_" + (album * 10 + 1)));
        }

        // Pause and stop complete asynchronously, so they are waited for; the speed is read back
        // at once.
        service.onStartCommand(new Intent(VoiceService.PAUSE_ACTION), 0, 2);
        waitUntil(() -> player.getState() == VoicePlayer.STATE_PAUSED);
        service.onStartCommand(new Intent(VoiceService.SPEED_ACTION).putExtra("speed", 1.5f), 0, 3);
        assertEquals(1.5f, player.getSpeed(), 0.001f);
        service.onStartCommand(new Intent(VoiceService.STOP_ACTION), 0, 4);
        waitUntil(() -> player.getState() == VoicePlayer.STATE_STOPPED);
    }

    @Test
    public void sleepTimerPausesPlayback() throws Exception {
        play(Robolectric.buildService(VoiceService.class).create().get(), true);
        // The sleep timer fires after 2000 ms and must pause, not stop, the player.
        PluginRely.startAlarmClock(2000);
        waitUntil(() -> VoicePlayer.getInstance().getState() == VoicePlayer.STATE_PAUSED);
    }

    @Test
    public void playEntryFollowsThePlayingAlbumAndOpensItsPlayer() throws Exception {
        int album = play(Robolectric.buildService(VoiceService.class).create().get(), true);
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        APP.setCurrActivity(page);
        PlayTrendsView entry = new PlayTrendsView(page);
        // The tag makes the entry open the player page when clicked; addView registers it, and the
        // entry state then follows the album now playing.
        entry.setTag(com.chaozh.iReaderFree.R.id.playentryview_jump_activity, true);
        AudioPlayEntryUtils.addView(entry);
        assertTrue(AudioPlayEntryUtils.getEntryState().active);
        assertEquals(album, AudioPlayEntryUtils.getEntryState().bookId);

        entry.performClick();
        Intent open = nextStarted();
        assertEquals(ClubPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(album, open.getIntExtra(PlayConstants.KEY_ALBUM_ID, 0));
    }

    @Test
    public void unpaidProgramPlaysItsPreviewThenAsksForATokenAgain() throws Exception {
        // With free false the program is charged, so playback begins as a preview with no token.
        int album = play(Robolectric.buildService(VoiceService.class).create().get(), false);
        // Fee requests are recorded as album_chapter, e.g. 42000123_420001231.
        String key = album + "_" + (album * 10 + 1);
        VoicePlayer player = VoicePlayer.getInstance();
        assertTrue(player.getCurrentChapter().isPreview);
        assertNull(player.getCurrentChapter().mToken);
        // 试听(时长的十分之一)放完: 再问一次计费, 停在试听结束处
        waitUntil(() -> {
            synchronized (StandInServer.class) {
                // Only this program's key is counted, so requests for albums from other tests in
                // the shared list do not affect the count.
                return AudioBackend.FEE_ASKED.stream().filter(key::equals).count() == 2;
            }
        });
        waitUntil(() -> player.getState() == VoicePlayer.STATE_PAUSED);
        assertNull(player.getCurrentChapter().mToken);
    }

    @Test
    public void notificationShowsTheProgramAndItsButtonsUntilCleared() throws Exception {
        VoiceService service = Robolectric.buildService(VoiceService.class).create().get();
        play(service, true);
        Application app = RuntimeEnvironment.getApplication();
        // Drops earlier started-service records so getNextStartedService returns the intent
        // PluginRely sends below.
        shadowOf(app).clearStartedServices();
        // 播放页经宿主接口显示通知
        Bundle data = new Bundle();
        data.putString(VoiceService.EXTRA_TITLE, "夜航船");
        data.putString(VoiceService.EXTRA_MESSAGE, "第一集");
        data.putString(VoiceService.EXTRA_COVER_URL, StandInServer.start() + "/cover/night.jpg");
        data.putString(VoiceService.EXTRA_COVER_PATH, app.getCacheDir() + "/night.jpg");
        data.putInt(VoiceService.EXTRA_STATUS, VoicePlayer.getInstance().getState());
        PluginRely.startService(PluginRely.SERVICE_FLAG_VOICE, app, data, VoiceService.SHOW_ACTION);
        // The intent is recorded, not delivered, so the test hands it to onStartCommand itself.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 5);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("夜航船", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ClubPlayerActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // 播放/暂停键与关闭键发给播放页的广播
        View bar = shown.contentView.apply(app, new FrameLayout(app));
        bar.findViewById(com.chaozh.iReaderFree.R.id.btn_notification_play).performClick();
        bar.findViewById(com.chaozh.iReaderFree.R.id.btn_notification_exit).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Each action is the package name followed by the service's own play or exit action.
        assertEquals(app.getPackageName() + service.getPlayAction(), sent.get(sent.size() - 2).getAction());
        assertEquals(app.getPackageName() + service.getExitAction(), sent.get(sent.size() - 1).getAction());

        // 暂停后按键换成播放图标 (isPaused 即"显示暂停键")
        assertTrue(service.isPaused);
        service.onStartCommand(new Intent(VoiceService.PAUSE_ACTION), 0, 6);
        waitUntil(() -> VoicePlayer.getInstance().getState() == VoicePlayer.STATE_PAUSED);
        service.onStartCommand(new Intent(VoiceService.UPDATE_ACTION)
                .putExtra(VoiceService.EXTRA_STATUS, VoicePlayer.getInstance().getState()), 0, 7);
        assertFalse(service.isPaused);
        service.onStartCommand(new Intent(VoiceService.CLEAR_ACTION), 0, 8);
        // CLEAR takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** 暂停中的节目没有封面也显示通知(服务在前台); 服务销毁时放掉唤醒锁 */
    @Test
    public void aPausedProgramWithoutACoverIsShownAndItsLocksGoWithTheService() {
        // The controller is kept so destroy() can run the service's teardown at the end.
        ServiceController<VoiceService> controller = Robolectric.buildService(VoiceService.class).create();
        VoiceService service = controller.get();
        // No cover URL or path is given and the status is paused; the notification must still
        // appear in the foreground.
        service.onStartCommand(new Intent(VoiceService.SHOW_ACTION)
                .putExtra(VoiceService.EXTRA_TITLE, "夜航船")
                .putExtra(VoiceService.EXTRA_STATUS, VoicePlayer.STATE_PAUSED), 0, 1);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("夜航船", shown.extras.getString(Notification.EXTRA_TITLE));

        // START_FOREGROUND acquires the wake lock; the reference is kept because the field is read
        // again only through this same lock after destroy.
        service.onStartCommand(new Intent(VoiceService.START_FOREGROUND_ACTION), 0, 2);
        assertTrue(service.wakeLock.isHeld());
        PowerManager.WakeLock lock = service.wakeLock;
        controller.destroy();
        assertFalse(lock.isHeld());
    }

    /** 在 WIFI 下播一集新专辑的节目(免费的, 或收费而可试听的), 等到在播; 返回专辑 id */
    private static int play(VoiceService service, boolean free) throws Exception {
        URL.useServer(StandInServer.start());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Every media source reports the same info: 60000 ms for a free program, or 6000 ms, a
        // tenth of the 60000 ms program, as the preview of a paid one; 10 is the MediaInfo
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(free ? 60000 : 6000, 10));
        // The low six digits of the nanosecond clock are added to 42000000, giving each call a new
        // album, e.g. 42000123, whose single program is album*10+1 = 420001231.
        int album = 42000000 + (int) (System.nanoTime() % 1000000);
        synchronized (StandInServer.class) {
            // One 60000 ms program, free or charged, with a preview enabled for it.
            AudioBackend.addAlbum(album, "夜航船", "林声").program(album * 10 + 1, "第一集", 60000, free)
                    .preview(album * 10 + 1);
        }
        ChapterBean task = new ChapterBean();
        task.mBookId = album;
        task.mChapterId = album * 10 + 1;
        task.mType = 26;
        task.mBookName = "夜航船";
        task.mChapterName = "第一集";
        task.mDuration = 60000;
        // Start id 1 is the first command this service receives in each test.
        service.onStartCommand(new Intent(VoiceService.PLAY_ACTION).putExtra("task", task), 0, 1);
        waitUntil(() -> VoicePlayer.getInstance().getState() == VoicePlayer.STATE_PLAYING);
        return album;
    }
}
