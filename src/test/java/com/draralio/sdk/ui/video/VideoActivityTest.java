/*
 * Robolectric tests that open the video detail page and the provider page against the server that
 * `StandInServer.start()` brings up, then compare what the pages render with the backend's static
 * `VIDEOS`, `LIKES` and `FOLLOWS` collections. Each test sets or clears the `YLUser` singleton,
 * builds the activity from an Intent carrying a video id, media or provider, and polls the main
 * looper with `waitUntil` until the asynchronous answers reach the views. The header and related
 * rows share one RecyclerView, so the helpers lay it out at a fixed size before searching its
 * children by view id. Likes and follows are checked as "user|target" strings in the backend sets.
 */
package com.draralio.sdk.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.StandInServer;
import backend.VideoBackend;

import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.data.entity.Provider;
import com.draralio.sdk.data.user.YLUser;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.cp.CpDetailActivity;
import com.google.gson.Gson;
import com.seltalia.fairyland.HostTestSupport;
import com.seltalia.fairyland.manager.UserManager;
import com.seltalia.fairyland.ui.activitys.LoginActivityTest;
import com.seltalia.fairyland.ui.activitys.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** 视频详情页(从视频 id 打开): 详情、相关视频、专辑头; 头部点赞/关注到服务器; 作者页与关注; 用户赞过的视频 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Test
    public void videoFromTheFeedShowsItsAlbumRelatedVideosAndHeaderActions() throws Exception {
        StandInServer.start();
        // Likes and follows made on this page are expected under this user id, as the
        // "viewer0042|..." checks below show.
        YLUser.getInstance().setUser(new YLUser.User("viewer0042", "yltoken", "mhash"));
        VideoBackend.Video third = null;
        // The loop does not stop at the first match, so if several videos have order 3 the last
        // one is used.
        for (VideoBackend.Video v : VideoBackend.VIDEOS) {
            if (v.orderNum == 3) {
                third = v;
            }
        }
        // 信息流交给详情页的那条视频
        MediaInfo info = new Gson().fromJson("{\"video_id\":\"" + third.id + "\",\"title\":\"" + third.title
                + "\",\"provider\":{\"id\":\"cp1\",\"name\":\"美食日记\",\"type\":1},"
                + "\"albumInfo\":{\"album_id\":\"al1\",\"order_num\":3,\"order_desc\":\"第3集\",\"display\":\"家常菜教程\"}}",
                MediaInfo.class);
        // Both the parsed media and its id are passed; the related list is later checked to leave
        // out the opened title.
        Intent intent = new Intent().putExtra(VideoActivity.EXTRA_MEDIA, info).putExtra(VideoActivity.EXTRA_VIDEO_ID, third.id);
        // `setup()` runs the activity through create, start and resume, so the page's first
        // requests are already sent here.
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.ui_recycler_relation);
        // Related rows carry `tv_media_title` while the header uses `ui_video_title`, so waiting
        // on the former means the related list has arrived.
        waitUntil(() -> texts(list, R.id.tv_media_title).size() > 0);

        assertEquals(third.title, text(list, R.id.ui_video_title));
        assertEquals("美食日记", text(list, R.id.ui_video_cp_name));
        assertEquals("家常菜教程", text(list, R.id.text_album_title));
        List<String> related = texts(list, R.id.tv_media_title);
        // Related videos come from the same album: none may be the opened video, and every title
        // must share the album's episode prefix.
        assertFalse(related.contains(third.title));
        for (String t : related) {
            assertTrue(t, t.startsWith("家常菜第"));
        }

        // 头部: 点赞、关注作者
        find(list, R.id.layout_praise).performClick();
        // `third` is reassigned in the loop and so cannot be captured by a lambda; this
        // effectively final copy can.
        String videoId = third.id;
        waitUntil(() -> VideoBackend.LIKES.contains("viewer0042|" + videoId));
        // Read only after the server holds the like, so the header count must already show this
        // single like.
        assertEquals("1", text(list, R.id.tv_video_praise));
        find(list, R.id.bt_video_follow).performClick();
        waitUntil(() -> VideoBackend.FOLLOWS.contains("viewer0042|cp1"));
    }

    @Test
    public void videoOpenedByIdLoadsItsDetailFirst() throws Exception {
        StandInServer.start();
        VideoBackend.Video first = VideoBackend.VIDEOS.get(0);
        Intent intent = new Intent().putExtra(VideoActivity.EXTRA_VIDEO_ID, first.id);
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.ui_recycler_relation);
        waitUntil(() -> texts(list, R.id.tv_media_title).size() > 0);
        assertEquals(first.title, text(list, R.id.ui_video_title));
    }

    @Test
    public void reopeningByIdSwitchesTheOpenPageToThatVideo() throws Exception {
        StandInServer.start();
        VideoBackend.Video first = VideoBackend.VIDEOS.get(0);
        VideoBackend.Video second = VideoBackend.VIDEOS.get(1);
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra(VideoActivity.EXTRA_VIDEO_ID, first.id)).setup();
        // `controller.get()` is called on each poll, so the check always reads the currently
        // attached activity.
        waitUntil(() -> texts(controller.get().findViewById(R.id.ui_recycler_relation), R.id.ui_video_title).contains(first.title));
        // `newIntent` delivers the second id to the running activity instead of building a new
        // one, so the same page must switch its header to the second video.
        controller.newIntent(new Intent().putExtra(VideoActivity.EXTRA_VIDEO_ID, second.id));
        waitUntil(() -> texts(controller.get().findViewById(R.id.ui_recycler_relation), R.id.ui_video_title).contains(second.title));
    }

    @Test
    public void unknownVideoShowsTheServersRefusal() throws Exception {
        StandInServer.start();
        // The backend has no such id; the page is expected to show the server's error text as a
        // toast.
        Intent intent = new Intent().putExtra(VideoActivity.EXTRA_VIDEO_ID, "no-such-video");
        Robolectric.buildActivity(VideoActivity.class, intent).setup();
        waitUntil(() -> "视频不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void providerPageListsItsVideosAndFollowsOnlyWhenLoggedIn() throws Exception {
        StandInServer.start();
        // Logged out, so the first follow tap below must be refused locally.
        YLUser.getInstance().setUser(null);
        Provider provider = new Gson().fromJson("{\"id\":\"cp3\",\"name\":\"随手拍\",\"type\":2}", Provider.class);
        Intent intent = new Intent().putExtra("provider", provider).putExtra("type", 0);
        CpDetailActivity activity = Robolectric.buildActivity(CpDetailActivity.class, intent).setup().get();
        RecyclerView videos = activity.findViewById(R.id.rv_cp_video);
        // Counts how many backend videos belong to cp3; the provider list must end up with exactly
        // that many rows.
        int expected = 0;
        for (VideoBackend.Video v : VideoBackend.VIDEOS) {
            if (v.cpId.equals("cp3")) {
                expected++;
            }
        }
        // `expected` is changed in the loop, so it is copied into an effectively final local for
        // the lambda.
        int count = expected;
        waitUntil(() -> videos.getAdapter().getItemCount() == count);
        assertEquals("随手拍", ((TextView) activity.findViewById(R.id.tv_nickName)).getText().toString());

        View follow = activity.findViewById(R.id.iv_follow);
        follow.performClick();
        // There is no condition to wait for on a refused tap, so `idle()` just runs the looper a
        // few rounds before the toast is read.
        idle();
        assertEquals(activity.getString(R.string.yl_like_comment_must_login), ShadowToast.getTextOfLatestToast());

        YLUser.getInstance().setUser(new YLUser.User("fan000099", "yltoken", "mhash"));
        // Advances the looper clock so the next tap is not taken as a repeat of the refused one.
        pauseBetweenTaps();
        follow.performClick();
        // 服务器记下之后, 页面收到回答才换成取消关注
        waitUntil(() -> VideoBackend.FOLLOWS.contains("fan000099|cp3")
                && shadowOf(((ImageView) follow).getDrawable()).getCreatedFromResId() == R.drawable.yl_icon_unfollow);
        pauseBetweenTaps();
        follow.performClick();
        // A second tap, again spaced out, is expected to remove the follow on the server.
        waitUntil(() -> !VideoBackend.FOLLOWS.contains("fan000099|cp3"));
    }

    @Test
    public void videoTheHostUserLikedOpensLikedFromTheProviderPage() throws Exception {
        // A unique name per run gives this test a device of its own.
        HostTestSupport.freshDevice("liker-" + System.nanoTime());
        // The permission is granted before logging in by phone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        LoginActivityTest.logInByPhone(LoginActivityTest.newMobile());
        String user = UserManager.getInstance().getUserID();
        // 这位用户和另一位用户赞过作者的另一条视频
        List<VideoBackend.Video> cp2 = new ArrayList<>();
        // Keeps the backend's order, so index 2 here is the same row as adapter position 2 on the
        // provider page.
        VideoBackend.VIDEOS.stream().filter(v -> v.cpId.equals("cp2")).forEach(cp2::add);
        VideoBackend.Video liked = cp2.get(2);
        VideoBackend.LIKES.add(user + "|" + liked.id);
        // Two users like `liked`, giving an expected count of 2, while `related` is liked only by
        // this user, giving 1.
        VideoBackend.LIKES.add("neighbour07|" + liked.id);
        VideoBackend.Video related = cp2.get(0);
        VideoBackend.LIKES.add(user + "|" + related.id);

        MainActivity main = HostTestSupport.openVideoTab().get();
        // Tapping the first feed row's provider header starts the provider page, whose Intent
        // `nextStarted()` hands back.
        HostTestSupport.feedRow(main, 0).findViewById(R.id.layout_cp_header).performClick();
        CpDetailActivity provider = Robolectric.buildActivity(CpDetailActivity.class, HostTestSupport.nextStarted()).setup().get();
        RecyclerView videos = provider.findViewById(R.id.rv_cp_video);
        waitUntil(() -> videos.getAdapter().getItemCount() == cp2.size());
        // View holders exist only after layout, so the list is laid out before position 2, the
        // liked video, is looked up.
        layout(videos);
        videos.findViewHolderForAdapterPosition(2).itemView.performClick();
        VideoActivity page = Robolectric.buildActivity(VideoActivity.class, HostTestSupport.nextStarted()).setup().get();
        RecyclerView list = page.findViewById(R.id.ui_recycler_relation);
        waitUntil(() -> texts(list, R.id.tv_media_title).size() > 0);
        assertEquals(liked.title, text(list, R.id.ui_video_title));
        // The count shown is the server's, two likes, not a local guess.
        assertEquals("2", text(list, R.id.tv_video_praise));

        // 已赞过: 点一下是取消, 与服务器的数一致
        find(list, R.id.layout_praise).performClick();
        // Because this user had already liked the video, the tap removes the like and the count
        // drops from 2 to 1.
        waitUntil(() -> !VideoBackend.LIKES.contains(user + "|" + liked.id));
        assertEquals("1", text(list, R.id.tv_video_praise));

        // 相关列表里赞过的另一条: 点开即为已赞, 数与服务器一致
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tv_media_title);
            if (t != null && related.title.equals(t.getText().toString())) {
                list.getChildAt(i).performClick();
                break;
            }
        }
        // The page switches in place, so the header title is polled until it names the related
        // video.
        waitUntil(() -> related.title.equals(text(list, R.id.ui_video_title)));
        // The related video arrives already liked: a count of 1 and the praised icon, both from
        // the server's state.
        assertEquals("1", text(list, R.id.tv_video_praise));
        assertEquals(R.drawable.yl_ui_ic_video_praised,
                shadowOf(((ImageView) find(list, R.id.iv_video_praise)).getDrawable()).getCreatedFromResId());
    }

    /** 连点间隔(按 SystemClock 计) */
    private static void pauseBetweenTaps() {
        // `idleFor` moves the main looper's clock forward two seconds and runs every task due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    private static void layout(RecyclerView list) {
        // Exact 1080 by 6000 pixel specs give the list a fixed height, so it binds as many rows as
        // fit; rows beyond that height stay unbound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
    }

    private static View find(RecyclerView list, int id) {
        // Returns the first bound row's view with this id, searching in child order, and fails the
        // test if no row has one.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("no view " + id);
    }

    private static String text(RecyclerView list, int id) {
        View v = find(list, id);
        assertNotNull(v);
        // The cast throws if the view found is not a TextView.
        return ((TextView) v).getText().toString();
    }

    private static List<String> texts(RecyclerView list, int id) {
        // Rows without a TextView of this id are skipped, so the result may be empty but is never
        // null.
        layout(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v instanceof TextView) {
                out.add(((TextView) v).getText().toString());
            }
        }
        return out;
    }

    private static void idle() throws InterruptedException {
        // Ten rounds of running due looper tasks, with a short sleep between them, give background
        // work time to post back; the looper clock is not advanced.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to ten seconds of wall time, running due main-looper tasks and then
        // sleeping 20 ms so worker threads can deliver their results; on timeout it fails with
        // "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
