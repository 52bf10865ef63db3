/*
 * Checks two behaviours of the bookstore tab inside the novel main page: when the store opens, the
 * most-read book title becomes the search hint, and after an account switch, leaving the store and
 * coming back shows the new account's channels. The test starts StandInServer and seeds it through
 * DownloadBackend and ShellBackend. It then mounts NovelFragment in an ActivityBase and reaches
 * the store through MainTabFragment's tabs array. Each asynchronous result is awaited with
 * waitUntil rather than asserted at once.
 */
package com.torbedor.iReader.ui.fragment;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import app.bookshelf.MainTabConfig;
import app.channel2.ChannelManager;

import backend.DownloadBackend;
import backend.ShellBackend;
import backend.StandInServer;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.ui.ActivityBase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 书城(MainTabFragment 的书城 tab): 打开时取搜索热词放进搜索框; 换了账号, 再回到书城时显示新账号的频道 */
@RunWith(RobolectricTestRunner.class)
public class BookLibraryFragmentTest {

    /**
     * Set once the page is mounted; tap() needs it to reach the tab container, so tap() can only
     * run after it is assigned.
     */
    private MainTabFragment mMain;

    @Test
    public void theStoreShowsTheHotWordAndTheChannelsOfTheAccount() throws Exception {
        StandInServer.start();
        // Two three-chapter books; only 880002 gets a recorded chapter request below, so it alone
        // has a read count.
        DownloadBackend.addChapterBook(880001, "冷门之书", 3, false);
        DownloadBackend.addChapterBook(880002, "热搜之书", 3, false);
        DownloadBackend.CHAPTER_REQUESTS.add("880002|1");
        // Logs in as store_a. The test puts no MY_CHANNELS entry for store_a, and it expects three
        // channels for this account.
        Account.getInstance().saveUserInfo("", "store_a", "1", "A", "tk", "");
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        NovelFragment novel = (NovelFragment) IreaderApi.getNovelMainFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, novel).commitNow();
        mMain = (MainTabFragment) novel.getCurrActivity();
        // Turns the tab type into its index in tabs, which is the index the store fragment sits
        // at.
        int tab = MainTabConfig.getTabPosition(MainTabConfig.TAB_BOOKSTORE);
        // The tab entry is filled asynchronously, so reading tabs[tab].fragment before this wait
        // could hit null.
        waitUntil(() -> mMain.tabs[tab] != null);
        BookLibraryFragment store = (BookLibraryFragment) mMain.tabs[tab].fragment;
        // 打开书城时取搜索热词: 读得最多的书名
        waitUntil(() -> "热搜之书".equals(String.valueOf(store.mSearchView.getHint())));
        waitUntil(() -> store.mAdapter.getChannels().size() == 3);

        // 换了账号: 回到书城时显示新账号在服务器上的频道
        ShellBackend.MY_CHANNELS.put("store_b", Arrays.asList("ch_feature", "ch_publish"));
        Account.getInstance().saveUserInfo("", "store_b", "1", "B", "tk", "");
        // Waits until ChannelManager holds store_b's two channels. Only then does switching tabs
        // have new data to show; tapping earlier could leave the old three in place.
        waitUntil(() -> ChannelManager.getInstance().getChannelMap() != null
                && ChannelManager.getInstance().getChannelMap().get(ChannelManager.CHANNEL_MY).size() == 2);
        // Switching away and back shows the store again, which is when it picks up the account's
        // channels.
        tap(MainTabConfig.TAB_BOOKSHELF);
        tap(MainTabConfig.TAB_BOOKSTORE);
        waitUntil(() -> store.mAdapter.getChannels().size() == 2);
        // Index 1 is ch_publish from the list above, which the server names 出版.
        assertEquals("出版", store.mAdapter.getChannels().get(1).name);
    }

    /**
     * Converts the tab type to a position and clicks that tab's view, the same path a finger tap
     * takes.
     */
    private void tap(int type) {
        mMain.tabContainer.getTabView(MainTabConfig.getTabPosition(type)).performClick();
    }
}
