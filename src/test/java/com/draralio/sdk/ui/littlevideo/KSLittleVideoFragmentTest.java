/*
 * Robolectric test for KSLittleVideoFragment. It takes the expected titles from the VideoBackend
 * videos with cpId cp3, waits for a first page of 8, and then loads the next page to get the rest.
 * It then taps the fourth row, which must start YLLittleVideoActivity. Built from that Intent, the
 * player's pager must start at the tapped video and run to the end of the list. The presenter is
 * read through reflection from YLBaseFragment's private field, and waitUntil pumps the main looper
 * between polls.
 */
package com.draralio.sdk.ui.littlevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import backend.StandInServer;
import backend.VideoBackend;

import com.draralio.sdk.common.ui.mvp.YLBaseFragment;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.little.YLLittleVideoActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 小视频流: 首屏 8 条, 上拉补齐其余; 点开第 4 条进入竖屏播放页, 从这条往后播 */
@RunWith(RobolectricTestRunner.class)
public class KSLittleVideoFragmentTest {

    @Test
    public void littleFeedPagesAndOpensThePlayerFromTheTappedVideo() throws Exception {
        StandInServer.start();
        // The expected titles are the cp3 videos in the order they appear in VIDEOS.
        List<String> ugc = new ArrayList<>();
        for (VideoBackend.Video v : VideoBackend.VIDEOS) {
            if ("cp3".equals(v.cpId)) {
                ugc.add(v.title);
            }
        }
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // newInstance(false) is the variant under test here; both pages come through the
        // presenter.
        KSLittleVideoFragment fragment = KSLittleVideoFragment.newInstance(false);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Field f = YLBaseFragment.class.getDeclaredField("presenter");
        f.setAccessible(true);
        KSLittleVideoPresenter presenter = (KSLittleVideoPresenter) f.get(fragment);

        // The first page gives 8 videos.
        waitUntil(() -> presenter.getDataList().size() == 8);
        assertEquals(ugc.subList(0, 8), titles(presenter.getDataList()));
        // loadNextPageData adds the remaining cp3 videos to the same list, keeping their order.
        presenter.loadNextPageData();
        waitUntil(() -> presenter.getDataList().size() == ugc.size());
        assertEquals(ugc, titles(presenter.getDataList()));

        RecyclerView list = fragment.getView().findViewById(R.id.rv_video);
        // A tall exact layout of 1080×8000 makes sure row 3 has a holder before it is tapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        // Position 3 is the fourth video.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(YLLittleVideoActivity.class.getName(), started.getComponent().getClassName());

        YLLittleVideoActivity player = Robolectric.buildActivity(YLLittleVideoActivity.class, started).setup().get();
        RecyclerView pages = player.findViewById(R.id.rv_little);
        // The player holds the tapped video and everything after it. With 12 videos that is
        // positions 3 to 11, so 12 − 3 = 9 pages.
        assertEquals(ugc.size() - 3, pages.getAdapter().getItemCount());
    }

    /**
     * Lists the titles of the given videos in order, for comparing with the expected titles.
     */
    private static List<String> titles(List<MediaInfo> list) {
        List<String> out = new ArrayList<>();
        for (MediaInfo m : list) {
            out.add(m.getTitle());
        }
        return out;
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
