/*
 * Drives the shelf fragment's handler to refresh and checks two server-driven updates. Chapter
 * totals from DownloadBackend set mNewChapCount and the shelf mark on books that grew, and
 * limit-free end times from ShelfBackend decide which books FreeLimitManager keeps. Books come
 * from BookShelfEditTest.addBook; onlineBook then gives them a book id and a local chapter list
 * for the refresh to compare against. Every check waits with waitUntil because the refresh
 * finishes on background work.
 */
package com.torbedor.iReader.bookshelf.ui;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.addBook;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.showShelf;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.viewOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import app.bookshelf.FreeLimitManager;

import backend.DownloadBackend;
import backend.ShelfBackend;
import backend.StandInServer;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 书架角标: 再点书架 tab 刷新, 服务端章数比本地目录多的书带更新标记; 限免状态按服务端更新 */
@RunWith(RobolectricTestRunner.class)
public class BookShelfBadgeTest {

    @Before
    public void joinReader() throws Exception {
        StandInServer.start();
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Turns a shelf book into an online one: it sets the id and type 10, saves the row, and writes
     * a chapter list at the path PATH derives from the id. The list's totalRecord holds the local
     * count, for example 10 for 斗破 against 12 on the server.
     */
    private static BookItem onlineBook(String name, int bid, int localChapters) throws Exception {
        BookItem b = addBook(name, null);
        b.mBookID = bid;
        b.mType = 10;
        DBAdapter.getInstance().updateBook(b);
        FILE.writePathContent(PATH.getChapListPathName_New(bid), "<list><totalRecord>" + localChapters + "</totalRecord></list>");
        return b;
    }

    @Test
    public void refreshingTheShelfMarksBooksWithNewChapters() throws Exception {
        // The server knows 12 chapters for 8801 and 5 for 8802; with 10 and 5 stored locally, only
        // 斗破 has new chapters.
        DownloadBackend.addChapterBook(8801, "斗破", 12, true);
        DownloadBackend.addChapterBook(8802, "凡人", 5, true);
        BookItem grown = onlineBook("斗破", 8801, 10);
        BookItem same = onlineBook("凡人", 8802, 5);
        BookShelfFragment shelf = showShelf();

        shelf.getHandler().sendEmptyMessage(910030); // 在顶部时再点书架 tab: 检查更新
        // mNewChapCount ends at the server's total, 12, not at the difference of 2.
        waitUntil(() -> DBAdapter.getInstance().queryBook(grown.mID).mNewChapCount == 12);
        // ChapterUpdater 的结果 (消息 116: 一本书有更新) 经宿主 Activity 到书架
        shelf.getHandler().sendMessage(Message.obtain(null, 116, 1));
        // isHidden on the view's first book is the update mark this test reads.
        waitUntil(() -> viewOf(shelf, "斗破").getBookAt(0).isHidden); // 重新载入后带更新标记
        assertFalse(viewOf(shelf, "凡人").getBookAt(0).isHidden);
        assertFalse(shelf.isEditing); // 可以再刷新
        // Equal counts, 5 and 5, leave the other book without new chapters.
        assertFalse(DBAdapter.getInstance().queryBook(same.mID).mNewChapCount > 0);
    }

    @Test
    public void refreshingTheShelfKeepsOnlyBooksTheServerStillHasFree() throws Exception {
        // All times here are in seconds, matching the FREE_UNTIL and addLimitFree values below.
        long now = System.currentTimeMillis() / 1000;
        ShelfBackend.FREE_UNTIL.put(9901, now + 2 * 86400); // 服务端把限免延长到两天后
        PluginRely.addLimitFree("9901", now + 60); // 书城告诉书架的限免
        PluginRely.addLimitFree("9902", now + 60); // 服务端已不再限免
        BookShelfFragment shelf = showShelf();

        shelf.getHandler().sendEmptyMessage(910030);
        // 9902 is dropped because the server no longer lists it, even though its local end time, a
        // minute away, has not passed.
        waitUntil(() -> !FreeLimitManager.getInstance().isInLimit("9902"));
        assertTrue(FreeLimitManager.getInstance().isInLimit("9901"));
        // The server's end time of now plus 172800 seconds replaces the local 60 seconds, so the
        // remaining time is just under two days.
        assertTrue(FreeLimitManager.getInstance().showRemainingTime("9901")); // 打开时提示 "限免剩余时间：1天23小时"
    }
}
