/*
 * Robolectric test for LittleAlbumActivity, the album playback screen. It builds a MediaInfo for
 * episode 3 of album al1 from JSON and starts the screen through LittleAlbumActivity.start. It
 * then builds the activity from the captured Intent and checks that the album list shows episodes
 * 1 to 8 around the current one. Tapping a row must switch the title to that episode. row lays out
 * the RecyclerView so a holder exists for a position, rows reads every row title, and waitUntil
 * pumps the main looper until a condition holds.
 */
package com.draralio.sdk.ui.album;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.StandInServer;
import backend.VideoBackend;

import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.ui.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 合集播放页: 从当前集向前、向后各取一页排成合集列表; 点一集就播这一集 */
@RunWith(RobolectricTestRunner.class)
public class LittleAlbumActivityTest {

    @Test
    public void albumListsEveryEpisodeAroundTheCurrentOneAndPlaysTheTappedOne() throws Exception {
        StandInServer.start();
        // Episodes are indexed by orderNum, so every al1 video must have an orderNum from 0 to 8.
        VideoBackend.Video[] episodes = new VideoBackend.Video[9];
        for (VideoBackend.Video v : VideoBackend.VIDEOS) {
            if ("al1".equals(v.albumId)) {
                episodes[v.orderNum] = v;
            }
        }
        // The JSON uses the same keys the server would send, so the MediaInfo parses just as it
        // would from a real response.
        MediaInfo third = new Gson().fromJson("{\"video_id\":\"" + episodes[3].id + "\",\"title\":\"" + episodes[3].title
                + "\",\"albumInfo\":{\"album_id\":\"al1\",\"order_num\":3,\"order_desc\":\"第3集\"}}", MediaInfo.class);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LittleAlbumActivity.start(host, third);
        // start only sends an Intent from the host, so the Intent is captured and used to build
        // the activity itself.
        Intent started = shadowOf(host).getNextStartedActivity();
        LittleAlbumActivity activity = Robolectric.buildActivity(LittleAlbumActivity.class, started).setup().get();
        TextView title = activity.findViewById(R.id.tv_album_title);
        assertEquals(episodes[3].title, title.getText().toString());

        RecyclerView list = activity.findViewById(R.id.rv_album);
        // The list is filled asynchronously. Eight rows means episodes 1 to 8, gathered backward
        // and forward from episode 3.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 8);
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 8; i++) {
            expected.add("第" + i + "集" + episodes[i].title);
        }
        assertEquals(expected, rows(list));

        // The rows start at episode 1, so position 4 is episode 5.
        row(list, 4).performClick();
        waitUntil(() -> episodes[5].title.equals(title.getText().toString()));
    }

    /**
     * Scrolls to the position, then measures and lays the list out at 1080×4000 so that
     * findViewHolderForAdapterPosition returns a holder instead of null.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(((TextView) row(list, i).findViewById(R.id.item_album_title)).getText().toString());
        }
        return out;
    }

    /**
     * Polls every 20 ms and idles the main looper on each pass so that posted UI updates run. It
     * throws AssertionError if the condition still fails after 10 s.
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
