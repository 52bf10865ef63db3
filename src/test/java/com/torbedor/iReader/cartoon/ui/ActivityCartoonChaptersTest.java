/*
 * Tests the comic chapter screen against CartoonBackend. One test follows the path from the
 * chapter list through the selection page to the batch order page; the other checks the failure
 * view for an unknown comic. The first test sets a connected Wi-Fi network on the shadow
 * ConnectivityManager and marks one chapter as bought on the backend before opening. It then
 * checks how many chapters the selection page says need buying and what the order page charges.
 */
package com.torbedor.iReader.cartoon.ui;

import static com.seltalia.fairyland.HostTestSupport.get;
import static com.seltalia.fairyland.HostTestSupport.nextStarted;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import app.cartoon.CartoonUtils;

import backend.CartoonBackend;
import backend.StandInServer;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.online.ui.ActivityReFee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import selections.SelectionsPresenter;

/** 漫画目录: 章节表来自服务端; 从目录进选集下载, 全选后下载, 未购的话进批量订购页(只算要付费的话); 取不到目录时显示失败 */
@RunWith(RobolectricTestRunner.class)
public class ActivityCartoonChaptersTest {

    @Test
    public void chapterListLeadsToTheBatchOrderOfTheUnboughtChapters() throws Exception {
        URL.useServer(StandInServer.start());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // An id taken from nanoTime keeps this run's bought entry apart from other tests that
        // share the static backend sets.
        String bookId = String.valueOf(6000000 + System.nanoTime() % 1000000);
        // Changes the shared bought set while holding the StandInServer class lock, so the update
        // does not interleave with other code holding that lock.
        synchronized (StandInServer.class) {
            CartoonBackend.BOUGHT.add(bookId + "|5");
        }

        // The launch goes through APP's current activity, so one is set first. The started intent
        // is then taken and the activity built from it by hand.
        APP.setCurrActivity(Robolectric.buildActivity(Activity.class).setup().get());
        CartoonUtils.startChaptersActivity(bookId, 1, "漫画" + bookId);
        Intent intent = nextStarted();
        ActivityCartoonChapters chapters = Robolectric.buildActivity(ActivityCartoonChapters.class, intent).setup().get();
        // The adapter fills asynchronously from the server, so the test waits for the backend's
        // full chapter count.
        waitUntil(() -> chapters.chapterAdapter.getCount() == CartoonBackend.CHAPTER_COUNT);
        assertEquals("第4话", chapters.chapterAdapter.getItem(3).chapterName);
        assertEquals(View.VISIBLE, chapters.downloadIcon.getVisibility());

        chapters.downloadIcon.performClick();
        waitUntil(() -> chapters.getCoverFragmentManager().getTopFragment() instanceof SelectionsFragment);
        SelectionsFragment selections = (SelectionsFragment) chapters.getCoverFragmentManager().getTopFragment();
        SelectionsPresenter presenter = selections.mPresenter;
        // 已购的第 5 话到达后, 全选时要买的是 4 和 6..12 (1..3 免费)
        waitUntil(() -> {
            // Selecting all again on each poll makes the counts reflect chapter data that arrived
            // after the previous try.
            presenter.setAllChecked(1, false);
            return presenter.getSelectCount() == CartoonBackend.CHAPTER_COUNT && presenter.getNeedBuyCount() == 8;
        });

        // With chapters still unbought, download starts the batch order page.
        presenter.download();
        Intent order = nextStarted();
        assertEquals(ActivityReFee.class.getName(), order.getComponent().getClassName());
        String url = order.getStringExtra("url");
        // The order URL lists every selected chapter, free and bought ones included, while the
        // page itself charges only the chapters that need buying.
        assertTrue(url, url.contains("bid=" + bookId + "&chapters=1,2,3,4,5,6,7,8,9,10,11,12"));
        String page = get(url);
        // The charge is 8 chapters times CHAPTER_PRICE.
        assertTrue(page, page.contains("共8话 " + 8 * CartoonBackend.CHAPTER_PRICE + "阅饼"));
    }

    @Test
    public void unknownComicShowsTheLoadErrorAndNoDownload() throws Exception {
        URL.useServer(StandInServer.start());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCartoonChapters.class)
                .putExtra("cartoonId", "-5");
        ActivityCartoonChapters chapters = Robolectric.buildActivity(ActivityCartoonChapters.class, intent).setup().get();
        View error = chapters.loadingView.findViewById(com.chaozh.iReaderFree.R.id.loading_anim_txt);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        // When loading fails, nothing is listed and the download icon stays hidden.
        assertEquals(0, chapters.chapterAdapter.getCount());
        assertEquals(View.GONE, chapters.downloadIcon.getVisibility());
    }
}
