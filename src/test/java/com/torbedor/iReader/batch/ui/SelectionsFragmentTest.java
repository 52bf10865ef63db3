/*
 * Tests SelectionsPresenter, the presenter inside SelectionsFragment, for audio albums and cartoon
 * paints. The first test registers a three-program album with AudioBackend, opens the fragment for
 * it and downloads twice. With all three selected, the program registered with false must be sent
 * to ordering under a WebFragment and nothing is downloaded. With only the two others selected,
 * BatchDownloaderManager must report both downloaded until they are deleted from DownloadFragment.
 * The second test feeds the presenter cartoon cache messages directly and counts the tasks
 * CartoonDownloadManager still holds. Both tests report a connected Wi-Fi network through the
 * ConnectivityManager shadow first.
 */
package com.torbedor.iReader.batch.ui;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.cartoon2.CacheEvent;
import app.cartoon2.CartoonDownloadManager;
import app.cartoon2.PaintDownloadTask;

import backend.AudioBackend;
import backend.StandInServer;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.batch.adapter.DownloadedAdapter;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.ui.fragment.WebFragment;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import selections.SelectionsPresenter;

/** 听书选集下载: 选了未购的节目先去订购(计费答未购, 不下载); 只选免费的就下载到本地 */
@RunWith(RobolectricTestRunner.class)
public class SelectionsFragmentTest {

    @Test
    public void unpaidSelectionGoesToOrderAndFreeOnesDownload() throws Exception {
        URL.useServer(StandInServer.start());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is reported to any code that checks connectivity before
        // downloading.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Album and program ids share a pattern: album 41000123 has programs 410001231, 410001232
        // and 410001233. These stay below the int limit for any album in range.
        int album = 41000000 + (int) (System.nanoTime() % 1000000);
        // Lock on StandInServer.class, the same lock held when ORDER_ASKED is read below.
        synchronized (StandInServer.class) {
            AudioBackend.addAlbum(album, "山海经", "林声")
                    .program(album * 10 + 1, "第一集", 60000, true)
                    .program(album * 10 + 2, "第二集", 60000, true)
                    .program(album * 10 + 3, "第三集", 60000, false);
        }
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        SelectionsFragment fragment = new SelectionsFragment();
        Bundle args = new Bundle();
        // reqType 26 is also the type passed to isDownloaded below.
        args.putInt("reqType", 26);
        args.putInt("id", album);
        args.putString("name", "山海经");
        activity.getCoverFragmentManager().startFragment(fragment, args);
        SelectionsPresenter presenter = fragment.mPresenter;
        // The programs load after the fragment starts, so select-all is repeated on each poll. It
        // counts once three are selected and one of them needs buying.
        waitUntil(() -> {
            presenter.setAllChecked(1, false);
            return presenter.getSelectCount() == 3 && presenter.getNeedBuyCount() == 1;
        });

        presenter.download();
        // Order requests are recorded as album_program, e.g. "41000123_410001233".
        String unpaid = album + "_" + (album * 10 + 3);
        waitUntil(() -> {
            synchronized (StandInServer.class) {
                return AudioBackend.ORDER_ASKED.contains(unpaid);
            }
        });
        BatchDownloaderManager manager = BatchDownloaderManager.instance();
        // The order request replaces the download, so the first free program is not on disk.
        assertFalse(manager.isDownloaded(album, album * 10 + 1, 26));
        // 下单页盖上本页(本页的下载随之停下); 用户不买, 返回
        waitUntil(() -> activity.getCoverFragmentManager().getTopFragment() instanceof WebFragment);
        // Back closes the order page without buying.
        activity.onBackPressed();
        waitUntil(() -> activity.getCoverFragmentManager().getTopFragment() == fragment);

        ListView list = findList(fragment.getView());
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        waitUntil(() -> {
            // Each item click toggles the check, so the click is made only while all three are
            // still selected. Position 2 is the unpaid third program.
            if (presenter.getSelectCount() == 3) { // 下单页返回后列表可能重置勾选: 再点一次
                shadowOf(list).performItemClick(2);
            }
            return presenter.getSelectCount() == 2 && presenter.getNeedBuyCount() == 0;
        });
        presenter.download();
        // Only the two free programs were selected, and both must finish downloading.
        waitUntil(() -> manager.isDownloaded(album, album * 10 + 1, 26) && manager.isDownloaded(album, album * 10 + 2, 26));
        assertFalse(manager.isDownloaded(album, album * 10 + 3, 26));

        // 下载管理: 已下载页列出这本专辑(2 集); 勾选后删除, 文件随之删掉
        presenter.openDownloadFragment();
        waitUntil(() -> activity.getCoverFragmentManager().getTopFragment() instanceof DownloadFragment);
        DownloadFragment downloads = (DownloadFragment) activity.getCoverFragmentManager().getTopFragment();
        DownloadedAdapter<VoiceAlbumInfo> done = (DownloadedAdapter<VoiceAlbumInfo>)
                downloads.tabs.get(DownloadFragment.TAB_DOWNLOADED).getRecyclerView().getAdapter();
        waitUntil(() -> done.getItemCount() == 1);
        // The album's single downloaded entry counts 2 programs.
        assertEquals(2, done.getItems().get(0).count);
        // Status 1 checks the entry. Deleting it must hide the list and remove the downloaded
        // program.
        done.getItems().get(0).setCheckStatus(1);
        downloads.tabs.get(DownloadFragment.TAB_DOWNLOADED).getDeleteView().performClick();
        assertEquals(View.GONE, downloads.tabs.get(DownloadFragment.TAB_DOWNLOADED).getRecyclerView().getVisibility());
        assertFalse(manager.isDownloaded(album, album * 10 + 1, 26));
    }

    /** 漫画选集页: 正在下的画片报进度(910003)不算下完, 也不另起下一张; 报完成(910004)才算下完 */
    @Test
    public void paintProgressIsNotCountedAsFinished() throws Exception {
        String server = StandInServer.start();
        URL.useServer(server);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        String bookId = String.valueOf(4200000 + System.nanoTime() % 100000);
        CartoonDownloadManager manager = CartoonDownloadManager.getInstance();
        ArrayList<PaintDownloadTask> paints = new ArrayList<>();
        // Paints 1 and 2 of the book become tasks, each pointing at page 1 of its paint on the
        // server.
        for (int paintId = 1; paintId <= 2; paintId++) {
            paints.add(manager.createItemNoSuffix(bookId, paintId, server + "/zybk/api/cartoon/page?bid=" + bookId + "&cp=" + paintId + "&p=1"));
        }
        manager.addItems(bookId, paints, 0);
        // The presenter comes from a fragment that is never attached. handleMessage is called on
        // it directly.
        SelectionsPresenter presenter = new SelectionsFragment().mPresenter;

        presenter.handleMessage(Message.obtain(null, 910003, new CacheEvent(bookId, 1, paints.get(0).getDownloadInfo())));
        // Both tasks are still held.
        assertEquals(2, manager.getItems(bookId).size());
        presenter.handleMessage(Message.obtain(null, 910004, new CacheEvent(bookId, 1, paints.get(0).getDownloadInfo())));
        // Paint 1's task is gone, leaving 1 of 2.
        assertEquals(1, manager.getItems(bookId).size());
    }

    private static ListView findList(View v) {
        // A depth-first search that returns the first ListView found, or null when the tree has
        // none.
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
