/*
 * Robolectric tests for YLFeedFragment, the channel video feed. open parses a Channel from JSON
 * and attaches a new fragment. presenter reads the fragment's YLFeedPresenter from YLBaseFragment
 * through reflection, and videos keeps only the MediaInfo entries of its data list. The tests
 * cover paging through a channel, refreshing, likes with and without login, the share sheet, and
 * how a tap is handled under each player style. Taps are spaced by idling the looper for a second,
 * because the code under test ignores taps that come too close together.
 */
package com.draralio.sdk.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import backend.StandInServer;
import backend.VideoBackend;

import com.draralio.sdk.common.ui.mvp.YLBaseFragment;
import com.draralio.sdk.data.entity.Channel;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.data.user.YLUser;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.configs.FeedConfig;
import com.draralio.sdk.ui.video.VideoActivity;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 频道信息流: 首屏、上拉下一页、到底、下拉刷新; 列表里点赞和分享 */
@RunWith(RobolectricTestRunner.class)
public class YLFeedFragmentTest {

    /**
     * Set by open; every helper below reads the fragment from here, so open must run before them.
     */
    private YLFeedFragment mFragment;
    private FragmentActivity mActivity;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        YLUser.getInstance().setUser(null);
        // Style 1 plays a tapped video inside the list; the tap test switches to style 0, which
        // opens the detail page.
        FeedConfig.getInstance().setPlayerStyle(1);
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private void open(String channelId, String name) {
        Channel channel = new Gson().fromJson("{\"id\":\"" + channelId + "\",\"name\":\"" + name + "\"}", Channel.class);
        mFragment = YLFeedFragment.newInstance(channel);
        // commitNow creates the view and presenter right away, so the helpers can reach them
        // straight after open.
        mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commitNow();
    }

    @Test
    public void feedPagesThroughTheChannelAndRefreshes() throws Exception {
        open("3", "美食");
        // The first page holds FEED_PAGE videos.
        waitUntil(() -> videos().size() == VideoBackend.FEED_PAGE);
        // The expected order is the channel's videos in the order they appear in VIDEOS.
        List<String> expected = new ArrayList<>();
        for (VideoBackend.Video v : VideoBackend.VIDEOS) {
            if (v.channelId.equals("3")) {
                expected.add(v.title);
            }
        }
        assertEquals(expected.subList(0, VideoBackend.FEED_PAGE), titles());
        // Checks that the first row's bound title matches the first video in the channel, as well
        // as the data list.
        assertEquals(expected.get(0), ((TextView) row(0).itemView.findViewById(R.id.tv_media_title)).getText().toString());

        // 滑到倒数几条时取下一页: 频道里只剩 2 条
        presenter().loadNextData(videos().size() - 1);
        // In this channel the next page holds the remaining videos, so the list grows to the full
        // expected size.
        waitUntil(() -> videos().size() == expected.size());
        assertEquals(expected, titles());

        // 再往下没有了: 列表不变, 提示没有更多
        presenter().loadNextData(videos().size() - 1);
        waitUntil(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
        // The request past the end leaves the list unchanged; the toast is the only signal.
        assertEquals(expected.size(), videos().size());

        // 下拉刷新从头来
        mFragment.refresh();
        // A refresh replaces the list with the first page again instead of adding to it.
        waitUntil(() -> videos().size() == VideoBackend.FEED_PAGE);
        assertEquals(expected.subList(0, VideoBackend.FEED_PAGE), titles());
    }

    @Test
    public void likeReachesTheServerAndShareGoesToTheSystemSheet() throws Exception {
        YLUser.getInstance().setUser(new YLUser.User("feedtester01", "yltoken", "mhash"));
        open("2", "搞笑");
        waitUntil(() -> !videos().isEmpty());
        MediaInfo first = videos().get(0);
        // The data list may hold entries that are not MediaInfo, so the row position is looked up
        // in the full list and not taken from videos().
        int position = presenter().getDataList().indexOf(first);
        RecyclerView.ViewHolder holder = row(position);

        holder.itemView.findViewById(R.id.rl_like).performClick();
        // The server records a like as "user|videoId", so this waits until the logged-in user's
        // like arrives.
        waitUntil(() -> VideoBackend.LIKES.contains("feedtester01|" + first.getVideo_id()));
        assertTrue(first.isLike());
        // The row's count goes to "1", so the video started with no likes.
        assertEquals("1", ((TextView) holder.itemView.findViewById(R.id.tv_like)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // 两次点按之间
        holder.itemView.findViewById(R.id.ic_share).performClick();
        // Sharing starts a system chooser whose EXTRA_INTENT carries the real share Intent.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertNotNull(chooser);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(first.getTitle() + " http://"));
    }

    @Test
    public void shareOfAVideoWithoutAuthorStillGoesToTheSystemSheet() throws Exception {
        open("2", "搞笑");
        waitUntil(() -> !videos().isEmpty());
        MediaInfo first = videos().get(0);
        // Sets the private provider field to null through reflection to build a video without an
        // author.
        Field provider = MediaInfo.class.getDeclaredField("provider");
        provider.setAccessible(true);
        provider.set(first, null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // 点按间隔按开机时间计
        row(presenter().getDataList().indexOf(first)).itemView.findViewById(R.id.ic_share).performClick();
        // Even without an author the chooser still starts.
        assertNotNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void tapPlaysInTheListOrOpensTheDetailPage() throws Exception {
        open("1", "推荐");
        waitUntil(() -> videos().size() > 2);
        YLFeedPresenter presenter = presenter();
        MediaInfo second = videos().get(1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // 点按间隔按开机时间计
        row(presenter.getDataList().indexOf(second)).itemView.performClick();
        // With style 1 a tap plays in the list, and getCurrentInfo becomes the tapped video.
        waitUntil(() -> presenter.getCurrentInfo() == second);

        // 设为点击进详情页
        FeedConfig.getInstance().setPlayerStyle(0);
        // Waits past the tap interval again so the next tap isn't ignored.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        MediaInfo third = videos().get(2);
        row(presenter.getDataList().indexOf(third)).itemView.performClick();
        Intent detail = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), detail.getComponent().getClassName());
        // The detail page gets the video id in the "video_id" extra.
        assertEquals(third.getVideo_id(), detail.getStringExtra("video_id"));
        // Opening the detail page does not change what is playing in the list.
        assertTrue(presenter.getCurrentInfo() == second);
    }

    @Test
    public void likeWithoutLoginStaysLocal() throws Exception {
        open("1", "推荐");
        waitUntil(() -> !videos().isEmpty());
        MediaInfo first = videos().get(0);
        // The size is recorded first, so any server-side like would show up as growth.
        int before = VideoBackend.LIKES.size();
        row(presenter().getDataList().indexOf(first)).itemView.findViewById(R.id.rl_like).performClick();
        idle();
        // Without a user the like is marked only on the local MediaInfo, and LIKES on the server
        // keeps its size.
        assertTrue(first.isLike());
        assertEquals(before, VideoBackend.LIKES.size());
    }

    /**
     * Lays out the list at 1080×4000 so the holder for a position exists. It fails with a message
     * if that position was not laid out.
     */
    private RecyclerView.ViewHolder row(int position) {
        mFragment.recyclerView.measure(0, 0);
        mFragment.recyclerView.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = mFragment.recyclerView.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is laid out", holder);
        return holder;
    }

    /**
     * presenter is a private field of YLBaseFragment, so it is read through reflection.
     */
    private YLFeedPresenter presenter() throws Exception {
        Field f = YLBaseFragment.class.getDeclaredField("presenter");
        f.setAccessible(true);
        return (YLFeedPresenter) f.get(mFragment);
    }

    /**
     * Keeps only the MediaInfo entries from the presenter's data list, in their order.
     */
    private List<MediaInfo> videos() {
        List<MediaInfo> out = new ArrayList<>();
        try {
            for (Object o : presenter().getDataList()) {
                if (o instanceof MediaInfo) {
                    out.add((MediaInfo) o);
                }
            }
        } catch (Exception e) {
            // The reflection exceptions are wrapped because this method is called inside
            // BooleanSupplier lambdas, which can't throw checked exceptions.
            throw new IllegalStateException(e);
        }
        return out;
    }

    private List<String> titles() {
        List<String> out = new ArrayList<>();
        for (MediaInfo m : videos()) {
            out.add(m.getTitle());
        }
        return out;
    }

    /**
     * Ten passes of idling and 20 ms sleeps, about 200 ms, so work posted to the main looper can
     * finish.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Polls every 20 ms and idles the main looper on each pass; it throws AssertionError after 10
     * s.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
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
