/*
 * Tests the album player page against albums registered in AudioBackend on the server
 * StandInServer starts. Each test first puts the device on Wi-Fi, adds an album with a new id
 * taken from System.nanoTime and program ids of albumId * 10 plus 1 or 2, then opens
 * ClubPlayerActivity with that album id and waits until the list adapter holds both programs.
 * Access to AudioBackend is wrapped in synchronized on StandInServer.class. The tests check the
 * order request for an unpaid program, the foreground notification VoiceService builds from the
 * start intent, and resuming the program stored in a shelf book's read position.
 */
package com.torbedor.iReader.ui.activity;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import backend.AudioBackend;
import backend.StandInServer;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.service.VoiceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.stats.VoicePlayer;
import app.voice.PlayConstants;

/** 专辑播放页: 节目表来自服务端; 点一个未购买的节目, 计费答"未购买", 走下单, 播放器停下且没有 token */
@RunWith(RobolectricTestRunner.class)
public class ClubPlayerActivityTest {

    @Test
    public void albumListsProgramsAndTappedUnpaidProgramGoesToOrder() throws Exception {
        onWifi();
        // A different id per run keeps albums from earlier runs apart, and the 40, 43 and 46
        // million bases separate the three tests' ranges.
        int albumId = 40000000 + (int) (System.nanoTime() % 1000000);
        // Program ids are the album id times 10 plus the program number, so for album 40000123 the
        // second program is 400001232.
        int second = albumId * 10 + 2;
        // Albums are added under the same lock that guards the reads of ORDER_ASKED and FEE_ASKED
        // below.
        synchronized (StandInServer.class) {
            AudioBackend.addAlbum(albumId, "星海旅人", "林声")
                    .program(albumId * 10 + 1, "第一集 启航", 600000, true)
                    .program(second, "第二集 风暴", 900000, false);
        }
        ClubPlayerActivity activity = open(albumId);

        ListView list = activity.findViewById(R.id.club_player_list);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("第二集 风暴", list.getAdapter().getItem(1));
        assertEquals("星海旅人", ((TextView) activity.findViewById(R.id.club_player_album)).getText().toString());

        shadowOf(list).performItemClick(1);
        // Requests are recorded under albumId_programId, the form this key builds.
        String key = albumId + "_" + second;
        waitUntil(() -> {
            synchronized (StandInServer.class) {
                return AudioBackend.ORDER_ASKED.contains(key);
            }
        });
        synchronized (StandInServer.class) {
            // Once the order key is present, the fee check for the same program is expected to
            // have been asked too.
            assertTrue(AudioBackend.FEE_ASKED.contains(key));
        }
        VoicePlayer player = VoicePlayer.getInstance();
        // A stopped player whose current chapter has no token shows the program was selected but
        // not played.
        waitUntil(() -> player.getState() == VoicePlayer.STATE_STOPPED);
        assertEquals(second, player.getCurrentChapter().mChapterId);
        assertNull(player.getCurrentChapter().mToken);
        assertEquals("第二集 风暴", ((TextView) activity.findViewById(R.id.club_player_chapter)).getText().toString());
    }

    /** 没有封面的专辑: 点第二个(免费)节目, 播起来, 通知栏经宿主接口显示专辑与节目(封面是占位图), 点开回到这个专辑 */
    @Test
    public void albumWithoutCoverPlaysAndShowsItsNotification() throws Exception {
        onWifi();
        // Every media source reports a 60000 ms duration and a 10 ms preparation delay to the
        // shadow player, so playback can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        int albumId = 43000000 + (int) (System.nanoTime() % 1000000);
        synchronized (StandInServer.class) {
            AudioBackend.addAlbum(albumId, "山居笔记", "林声")
                    .program(albumId * 10 + 1, "第一集 听雨", 60000, true)
                    .program(albumId * 10 + 2, "第二集 观潮", 60000, true);
        }
        ClubPlayerActivity activity = open(albumId);
        ListView list = activity.findViewById(R.id.club_player_list);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).performItemClick(1);
        // 开始播放时页面经宿主接口启动通知服务
        Intent[] started = new Intent[1];
        // getNextStartedService takes started intents in order, so the wait keeps pulling until
        // one with SHOW_ACTION appears; the array hands that intent out of the lambda.
        waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && VoiceService.SHOW_ACTION.equals(started[0].getAction()));
        Intent show = started[0];
        // Robolectric records started services without running them, so the service is built here
        // and given the captured intent.
        VoiceService service = Robolectric.buildService(VoiceService.class).create().get();
        service.onStartCommand(show, 0, 1);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("山居笔记", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("第二集 观潮", shown.extras.getString(Notification.EXTRA_TEXT));
        // The content intent must carry the album id for a tap on the notification to reopen this
        // album.
        assertEquals(albumId, shadowOf(shown.contentIntent).getSavedIntent().getIntExtra(PlayConstants.KEY_ALBUM_ID, 0));
    }

    /** 书架上的专辑带着旧版记下的收听位置(节目Id_位置_时长): 点播放键接着听那个节目 */
    @Test
    public void playButtonResumesTheProgramSavedOnTheShelf() throws Exception {
        onWifi();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        int albumId = 46000000 + (int) (System.nanoTime() % 1000000);
        int second = albumId * 10 + 2;
        synchronized (StandInServer.class) {
            AudioBackend.addAlbum(albumId, "江城夜话", "林声")
                    .program(albumId * 10 + 1, "第一集 码头", 60000, true)
                    .program(second, "第二集 灯火", 60000, true);
        }
        // The read position joins program id, position and duration with underscores: 30000 into a
        // 60000 program, pointing at the second program.
        BookItem album = new BookItem("/sdcard/tingshu/" + albumId);
        album.mName = "江城夜话";
        album.mBookID = albumId;
        // mType 26 is the same request type open() passes to the page.
        album.mType = 26;
        album.mReadPosition = second + "_30000_60000";
        DBAdapter.getInstance().insertBook(album);
        ClubPlayerActivity activity = open(albumId);
        ListView list = activity.findViewById(R.id.club_player_list);
        waitUntil(() -> list.getAdapter().getCount() == 2);

        activity.findViewById(R.id.club_player_play).performClick();
        // The current chapter is already set when the click returns, before the fee reply arrives.
        assertEquals(second, VoicePlayer.getInstance().getCurrentChapter().mChapterId);
        // 计费回来才开始播放: 等它, 免得回调落到下一个用例的启动里
        waitUntil(() -> VoicePlayer.getInstance().getState() == VoicePlayer.STATE_PLAYING);
    }

    /** 在 WIFI 下: 不弹流量提示 */
    public static void onWifi() throws Exception {
        // Also points URL at the server, so the page's requests go there.
        URL.useServer(StandInServer.start());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected Wi-Fi network the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static ClubPlayerActivity open(int albumId) {
        // open() passes request type 26 and the album id as the page's extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClubPlayerActivity.class)
                .putExtra(PlayConstants.KEY_REQ_TYPE, 26)
                .putExtra(PlayConstants.KEY_ALBUM_ID, albumId);
        return Robolectric.buildActivity(ClubPlayerActivity.class, intent).setup().get();
    }
}
