/*
 * Robolectric tests that drive the reading page Activity_BookBrowser_TXT the way the host does,
 * either through an intent built by open or by tapping the book on the shelf via fromShelf. Local
 * text files are written into the app files dir. Online books are ebk3 headers whose chapters,
 * prices, balances, gifts and audio editions come from a StandInServer, and each test fills those
 * backend tables before it opens the book. Touch, key and link helpers send synthetic events to
 * the book view, the menu and the order page. HostTestSupport.waitUntil polls until the
 * asynchronous loading, network and animation work has settled.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import backend.AudioBackend;
import backend.CartoonBackend;
import backend.DownloadBackend;
import backend.ReaderBackend;
import backend.StandInServer;

import com.chaozh.iReaderFree.R;
import com.seltalia.fairyland.ReaderStartTest;
import com.torbedor.iReader.bookshelf.ui.BookShelfEditTest;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import app.stats.VoicePlayer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import com.dalralia.ireadersdk.IreaderApi;
import com.seltalia.fairyland.HostTestSupport;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.setting.ui.ActivitySettingAutoBuy;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.activity.ClubPlayerActivityTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import app.book.BaseBook;
import app.book.ChapterPatchBase;
import app.book.EpubChapterPatch;
import app.book.LocalBookHandler;
import app.pay.AutoBuyConfig;
import app.store.TaskMgr2;
import app.voice.AudioPlayEntryUtils;
import app.voice.PlayConstants;
import readtime.ReadTask;

/**
 * 阅读页开书: 书按格式建(BaseBook.createBook), 新书在书单里得到一行(同一文件再开不再加行),
 * 关闭时阅读位置存回书单, 再开从那里读. 文件不在时不建行, 阅读页关闭.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_BookBrowser_TXTTest {

    @Before
    public void joinReader() {
        // Runs before every test, so each reader activity starts with the SDK bound to the
        // Robolectric application.
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void openingABookAddsItsRowOnceAndClosingSavesThePosition() throws Exception {
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "围城.txt");
        Files.write(txt.toPath(), "第一章\n方鸿渐".getBytes(StandardCharsets.UTF_8));

        // Opens straight at chapter index 2, which is the position that the close below must
        // persist.
        ActivityController<Activity_BookBrowser_TXT> reader = open(txt.getPath(), 2);
        BookBrowserFragment page = reader.get().mBrowserFragment;
        BookItem row = DBAdapter.getInstance().queryBook(txt.getPath());
        assertNotNull(row);
        // A plain .txt file gets a row of type 1, while shelf books inserted by fromShelf use type
        // 10.
        assertEquals(1, row.mType);
        assertTrue(page.curBook instanceof LocalBookHandler);
        assertTrue(page.curBook.isNewBook());
        assertTrue(page.mOpened);
        assertEquals(2, page.curBook.getCurChapIndex());
        assertTrue(!reader.get().isFinishing());
        // The position is only checked after destroy, because closing the page is what writes it
        // back. core.getPositionChapIndex then takes the chapter index out of the stored
        // mReadPosition.
        reader.pause().stop().destroy();
        assertEquals(2, core.getPositionChapIndex(DBAdapter.getInstance().queryBook(txt.getPath()).mReadPosition));

        // Chapter -1 requests no jump, so landing on chapter 2 can only come from the saved
        // position. The matching mID shows the reopen reused the existing row and did not add a
        // second one.
        BookBrowserFragment again = open(txt.getPath(), -1).get().mBrowserFragment;
        assertEquals(row.mID, again.curBook.getBookItem().mID);
        assertTrue(!again.curBook.isNewBook());
        assertEquals(2, again.curBook.getCurChapIndex());
    }

    @Test
    public void formatDecidesTheBookAndAMissingFileNothing() throws Exception {
        File epub = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.epub");
        // The two bytes 'P','K' are the start of a zip file. Under an .epub name, this is enough
        // for createBook to return an EpubChapterPatch.
        Files.write(epub.toPath(), new byte[]{'P', 'K'});
        assertTrue(BaseBook.createBook(epub.getPath()) instanceof EpubChapterPatch);

        String missing = new File(epub.getParent(), "none.txt").getPath();
        // For a path with no file, createBook yields null. The activity then creates no fragment,
        // writes no row and finishes.
        assertNull(BaseBook.createBook(missing));
        Activity_BookBrowser_TXT activity = open(missing, -1).get();
        assertNull(activity.mBrowserFragment);
        assertNull(DBAdapter.getInstance().queryBook(missing));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pullingThePageDownTogglesItsBookmark() throws Exception {
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "边城.txt");
        Files.write(txt.toPath(), "小溪流下去".getBytes(StandardCharsets.UTF_8));
        BookBrowserFragment page = open(txt.getPath(), 1).get().mBrowserFragment;
        // The row id keys the bookmark queries below.
        long id = page.curBook.getBookItem().mID;

        pullDown(page.mBookView);
        // The first pull adds exactly one bookmark, and it is stored at the page's current
        // position.
        HostTestSupport.waitUntil(() -> DBAdapter.getInstance().queryBookMarksA(id).size() == 1);
        assertEquals(page.curBook.getPosition(), DBAdapter.getInstance().queryBookMarksA(id).get(0).mPositon);
        // The second pull starts only once the page is back at translation 0 and the highlighter's
        // bookmark animation has ended.
        HostTestSupport.waitUntil(() -> page.mBookView.getTranslationY() == 0 && !page.mHighLighter.getBookMarkAniming());
        pullDown(page.mBookView); // 这页已有书签: 再拉删掉
        HostTestSupport.waitUntil(() -> DBAdapter.getInstance().queryBookMarksA(id).isEmpty());
    }

    /** 下拉到一半手势被取消(父控件截走或系统取消): 书页照样回位 */
    @Test
    public void aCancelledPullPutsThePageBack() throws Exception {
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "边城.txt");
        Files.write(txt.toPath(), "小溪流下去".getBytes(StandardCharsets.UTF_8));
        BookBrowserFragment page = open(txt.getPath(), 1).get().mBrowserFragment;

        // Sends ACTION_DOWN at y=100, then moves at 140, 180 and 220, a 120-pixel drag with no
        // release.
        for (int y = 100; y <= 220; y += 40) {
            touch(page.mBookView, y == 100 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, y);
        }
        // The drag has shifted the page, so the cancel below has something to undo.
        assertTrue(page.mBookView.getTranslationY() != 0);
        // The gesture ends with ACTION_CANCEL instead of ACTION_UP, and the wait checks that the
        // page still springs back.
        touch(page.mBookView, MotionEvent.ACTION_CANCEL, 220);
        HostTestSupport.waitUntil(() -> page.mBookView.getTranslationY() == 0 && !page.mHighLighter.getBookMarkAniming());
    }

    /**
     * 收费书翻到没买的章: 订购页(章名、价格、余额、自动购买、购买本章), 不留等目录的"刷新"框; 余额不够时"未支付",
     * 充值后买下, 开着的自动购买进了设置页的书单
     */
    @Test
    public void pricedChapterShowsItsOrderPageWhoseBuyIsNotPaidUntilTheBalanceCovers() throws Exception {
        // Every request from here on goes to a freshly started StandInServer.
        URL.useServer(StandInServer.start());
        // The user name has nanoTime appended, so the BALANCE entry for this user starts empty,
        // and the price line shows a balance of 0.
        String user = "fee" + System.nanoTime();
        Account.getInstance().saveUserInfo("", user, "1", "读者", "tk", "");
        // The book id is 33000000 plus nanoTime modulo one million, so it falls between 33000000
        // and 33999999 for a non-negative nanoTime.
        int bid = 33000000 + (int) (System.nanoTime() % 1000000);
        String path = shelfBook(bid, "雪夜行");
        // Marking the id in PRICED makes the server sell this book by chapter.
        DownloadBackend.PRICED.add(bid);
        ReaderBackend.addChapters(bid, "第一章 风起", "第二章 雪落", "第三章 夜行");
        BookBrowserFragment page = fromShelf(path, bid, "雪夜行").mBrowserFragment;

        // Waits for the order page of the first chapter, identified by that chapter's title.
        HostTestSupport.waitUntil(() -> page.mFeeView.isShown() && page.mFeeView.getText().toString().contains("第一章 风起"));
        assertTrue(page.mFeeView.getText().toString().contains("本章价格：10阅币　余额：0阅币"));
        assertTrue(!page.mFeeView.getText().toString().contains("discountText")); // 没有折扣: 模板里那部分不显示
        // Waits until no "refresh" dialog is showing, or none was ever shown.
        HostTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); // 目录来了, "刷新"框收起
        tapLink(page, "自动购买下一章");
        tapLink(page, "购买本章");
        HostTestSupport.waitUntil(() -> "余额不足，未支付".equals(toastText()));
        assertTrue(!AutoBuyConfig.isAutoBuy(bid));
        tapLink(page, "批量购买");
        // The batch-purchase link starts a page whose feeUrl carries the batch_order address with
        // this book id.
        assertTrue(HostTestSupport.nextStarted().getStringExtra("feeUrl").contains("batch_order?bid=" + bid));

        // A balance of 15 now covers the chapter price of 10.
        DownloadBackend.BALANCE.put(user, 15);
        tapLink(page, "购买本章");
        // The successful purchase is what stores the pending auto-buy choice for the book.
        HostTestSupport.waitUntil(() -> AutoBuyConfig.isAutoBuy(bid));
        // The server charged the chapter price: 15 - 10 = 5.
        assertEquals(Integer.valueOf(5), DownloadBackend.BALANCE.get(user));
        ListView list = Robolectric.buildActivity(ActivitySettingAutoBuy.class).setup().get().bookListView;
        // populateItems makes the ListView build its rows from the adapter, so their texts can be
        // read without a layout pass.
        shadowOf(list).populateItems();
        assertTrue(HostTestSupport.visibleTexts(list).toString(), HostTestSupport.visibleTexts(list).contains("雪夜行"));
    }

    /** 试读里有 "$" 的收费章(书名在试读的每一行里): 试读取回后订购页照样显示 */
    @Test
    public void orderPageStaysWhenThePreviewHasADollarSign() throws Exception {
        URL.useServer(StandInServer.start());
        // Starts a host ActivityBase before the reader opens.
        Robolectric.buildActivity(ActivityBase.class).setup(); // 宿主开着
        Account.getInstance().saveUserInfo("", "fee" + System.nanoTime(), "1", "读者", "tk", "");
        int bid = 34000000 + (int) (System.nanoTime() % 1000000);
        String path = shelfBook(bid, "US$5的夜");
        DownloadBackend.PRICED.add(bid);
        ReaderBackend.addChapters(bid, "第一章 风起", "第二章 雪落", "第三章 夜行");
        BookBrowserFragment page = fromShelf(path, bid, "US$5的夜").mBrowserFragment;

        // Beyond the chapter title, the order page must also have replaced the dealing_tip text
        // that shows while the order is being prepared.
        String dealing = RuntimeEnvironment.getApplication().getString(R.string.dealing_tip);
        HostTestSupport.waitUntil(() -> page.mFeeView.isShown() && page.mFeeView.getText().toString().contains("第一章 风起")
                && !page.mFeeView.getText().toString().contains(dealing));
    }

    /** 收到过礼物的书: 翻到下一章时, 章末插页上有作者和送礼的读者 */
    @Test
    public void chapterEndShowsTheBooksGifts() throws Exception {
        URL.useServer(StandInServer.start());
        int bid = 34000000 + (int) (System.nanoTime() % 1000000);
        // Builds one gift entry in the field layout the CartoonBackend serves, and a LinkedHashMap
        // keeps its keys in insertion order.
        Map<String, Object> gift = new LinkedHashMap<>();
        gift.put("user_nick", "书友乙");
        gift.put("gift_name", "鲜花");
        gift.put("default_comment", "等更新");
        synchronized (StandInServer.class) {
            // computeIfAbsent creates the gift list for this book id on first use, under the
            // StandInServer class lock.
            CartoonBackend.GIFTS.computeIfAbsent(String.valueOf(bid), k -> new ArrayList<>()).add(gift);
        }
        DownloadBackend.PRICED.add(bid);
        BookBrowserFragment page = fromShelf(shelfBook(bid, "春江"), bid, "春江").mBrowserFragment;
        ChapterPatchBase book = (ChapterPatchBase) page.curBook;
        // Paging is held back until the chapter cache has a server response.
        HostTestSupport.waitUntil(() -> book.chapCache.response != null);

        // The first tap brings up the menu, and its "Next" button moves the reader to chapter
        // index 1.
        page.mBookView.performClick();
        page.mMenuBar.findViewWithTag("Next").performClick();
        assertEquals(1, page.curBook.getCurChapIndex());
        // The footer at index 0 is the insert page after the first chapter, and its HTML bytes are
        // read as UTF-8.
        String footer = new String(page.layoutCore.mChapterFooters.get(0).htmlData, StandardCharsets.UTF_8);
        assertTrue(footer, footer.contains("书友乙") && footer.contains("等更新"));
    }

    /** 书架上打开有听书版的书: 菜单的播放入口指向它, 并提示收听; 确定后播放页播放听书版, 回来时入口是在播的它 */
    @Test
    public void bookWithAnAudioEditionOffersToPlayIt() throws Exception {
        ClubPlayerActivityTest.onWifi();
        // Every media source reports a 60000 ms duration and takes 10 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        int bid = 35000000 + (int) (System.nanoTime() % 1000000);
        synchronized (StandInServer.class) {
            // Links the book to album bid + 1 as a by-chapter audio edition.
            AudioBackend.EDITIONS.add(new int[]{bid, 0, bid + 1, AudioBackend.BY_CHAPTER});
            // The album has one 60000 ms program with id bid * 10 + 1. For example, bid 35000123
            // gives album 35000124 and program 350001231, and even the largest id in the range,
            // 35999999, stays below Integer.MAX_VALUE after times ten.
            AudioBackend.addAlbum(bid + 1, "夜航船(听书)", "林声").program(bid * 10 + 1, "第一集", 60000, true);
        }
        Activity_BookBrowser_TXT reader = fromShelf(shelfBook(bid, "夜航船"), bid, "夜航船");
        HostTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && HostTestSupport.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("本书有听书版, 是否收听?"));
        // The play entry already points at the audio album while the prompt is still open.
        assertEquals(bid + 1, AudioPlayEntryUtils.getEntryState().bookId);
        // The right button of the prompt accepts the offer.
        ShadowDialog.getLatestDialog().findViewById(R.id.zy_alert_btn_right).performClick();

        Intent player = HostTestSupport.nextStarted();
        assertEquals(bid + 1, player.getIntExtra(PlayConstants.KEY_ALBUM_ID, 0));
        // setup alone is enough to make the player start playing the intent's album.
        ClubPlayerActivity page = Robolectric.buildActivity(ClubPlayerActivity.class, player).setup().get(); // 进入即播放
        HostTestSupport.waitUntil(() -> VoicePlayer.getInstance().getState() == VoicePlayer.STATE_PLAYING
                && VoicePlayer.getInstance().getCurrentChapter().mChapterId == bid * 10 + 1);
        assertEquals("正在播放", ((TextView) page.findViewById(R.id.club_player_state)).getText().toString());
        // The tap reopens the reader menu, whose play entry must now be visible and still point at
        // the album.
        reader.mBrowserFragment.mBookView.performClick();
        assertEquals(View.VISIBLE, reader.mBrowserFragment.mMenuBar.playTrendsView.getVisibility());
        assertEquals(bid + 1, AudioPlayEntryUtils.getEntryState().bookId);
    }

    /** 书架上有这本书: 宿主打开书架, 点它, 阅读页从书架给的 intent 打开 */
    private static Activity_BookBrowser_TXT fromShelf(String path, int bid, String name) throws Exception {
        // The book row must exist before the shelf loads, or the shelf has nothing to show for the
        // book.
        BookItem row = new BookItem();
        row.mName = name;
        row.mFile = path;
        row.mBookID = bid;
        row.mType = 10;
        DBAdapter.getInstance().insertBook(row);
        // The first tab of the main tab fragment is the bookshelf.
        BookShelfFragment shelf = (BookShelfFragment) MainTabFragment.getTabs(ReaderStartTest.openShelf().mainTabFragment)[0].fragment;
        // A click is only sent once the grid has children and ShelfLoadState reports ready.
        HostTestSupport.waitUntil(() -> shelf.gridShelf != null && shelf.gridShelf.getChildCount() > 0 && shelfload.ShelfLoadState.isReady()); // 加载完才响应点书
        Util.resetLastClickTime();
        // The shelf handles the click by starting the reader, and that started intent is built
        // into the returned activity.
        shelf.bookClickListener.onItemClick(BookShelfEditTest.viewOf(shelf, name), 0);
        return Robolectric.buildActivity(Activity_BookBrowser_TXT.class, HostTestSupport.nextStarted()).setup().get();
    }

    /** 书城按章卖的书在书架上: 书头(书名、书号)已下载, 章节还没有 */
    private static String shelfBook(int bid, String name) throws Exception {
        DownloadBackend.addChapterBook(bid, name, 3, false);
        // The file is named after the book name and id, for example "春江34000123.ebk3", inside
        // PATH.getBookDir().
        File book = new File(PATH.getBookDir(), name + bid + ".ebk3");
        book.getParentFile().mkdirs();
        // Writes only the header that DownloadBackend builds for the id, and no chapter data.
        Files.write(book.toPath(), DownloadBackend.header(bid));
        return book.getPath();
    }

    /** 点订购页上文字为 label 的链接 */
    private static void tapLink(BookBrowserFragment page, String label) {
        Spanned text = (Spanned) page.mFeeView.getText();
        // Checks each ClickableSpan's covered text against the label and clicks the first exact
        // match.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (label.equals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())) {
                span.onClick(page.mFeeView);
                return;
            }
        }
        // If no span matches, the test fails with the label and the whole order-page text.
        throw new AssertionError(label + " not in " + text);
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when there is no toast or its view is not a LinearLayout. Otherwise it
        // returns the text of that layout's first child, which is cast to TextView.
        return toast == null || !(toast.getView() instanceof LinearLayout) ? null
                : String.valueOf(((TextView) ((LinearLayout) toast.getView()).getChildAt(0)).getText());
    }

    /** 书城按章卖的 ebk3: 引擎读出书头里的书号, 书是在线的, 目录向服务器要(URL_CHAP_LIST_NEW); 服务器还没有时再开目录"刷新": 失败提示, 有了填上 */
    @Test
    public void onlineEbk3TakesItsChapterListFromTheServer() throws Exception {
        URL.useServer(StandInServer.start());
        String ebk3 = shelfBook(7401, "长安十二时辰");
        BookBrowserFragment page = open(ebk3, -1).get().mBrowserFragment;
        // The id 7401 that the row holds was read from the ebk3 header written by shelfBook.
        assertEquals(7401, DBAdapter.getInstance().queryBook(ebk3).mBookID);

        // Opens the catalog through the menu, as every catalog step in this test does.
        menu(page, BookBrowserFragment.MENU_CATALOG); // 第一次取目录(不带"刷新"框): 服务器没有, 空着
        back(page);
        menu(page, BookBrowserFragment.MENU_CATALOG);
        // The second open, with the server still empty, shows the refresh dialog, then closes it
        // with the "目录更新失败" toast.
        HostTestSupport.waitUntil(() -> "目录更新失败".equals(toastText()) && !ShadowDialog.getLatestDialog().isShowing());
        ReaderBackend.addChapters(7401, "巳正", "午初", "午正");
        back(page);
        menu(page, BookBrowserFragment.MENU_CATALOG);
        // With three chapters now on the server, the refresh fills the catalog, and item 1 is the
        // second chapter.
        HostTestSupport.waitUntil(() -> page.mChapterPanel.catalogAdapter.getCount() == 3 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("午初", ((ChapterItem) page.mChapterPanel.catalogAdapter.getItem(1)).mName);
    }

    /** 菜单收起后, 返回键收起目录; 滑出动画随绘制走(Robolectric 自己不绘制), 滑完窗口才移除 */
    public static void back(BookBrowserFragment page) {
        // The panel is fetched before the back key is sent, so it can still be drawn while it
        // slides out.
        View panel = page.getReadWindowControl().mWindows.get(BookBrowserFragment.ID_CHAPTER_WINDOW);
        // Back is only sent once the menu is gone, so the key press reaches the catalog window.
        HostTestSupport.waitUntil(() -> !page.getReadWindowControl().hasShowMenu());
        page.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // An 8x8 bitmap is enough for a canvas whose only job is to run the panel's draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // Each poll draws the panel once, which advances its slide-out animation until the window
        // is removed.
        HostTestSupport.waitUntil(() -> {
            panel.draw(canvas);
            return !page.getReadWindowControl().hasShowWindow();
        });
    }

    /** 阅读时长: 读满 30 秒的一次记进今天的阅读任务, 不满的不记 */
    @Test
    public void readingTimeOfASessionIsRecorded() throws Exception {
        Account.getInstance().saveUserInfo("", "reader42", "1", "读者", "t0k3n", "");
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "城南旧事.txt");
        Files.write(txt.toPath(), "惠安馆".getBytes(StandardCharsets.UTF_8));
        // The 10-second session is below 30 seconds and must leave no record, while the 45-second
        // one must be recorded.
        read(txt, 10);
        read(txt, 45);
        HostTestSupport.waitUntil(() -> !TaskMgr2.getInstance().getTodayReadTimeMap("reader42").isEmpty());
        List<ReadTask> tasks = TaskMgr2.getInstance().getTodayReadTimeMap("reader42").values().iterator().next();
        // Only one task exists, so the short session was not added, and its time is 45 seconds.
        assertEquals(1, tasks.size());
        assertEquals(45, tasks.get(0).getReadTime());
    }

    private static void read(File book, int seconds) {
        ActivityController<Activity_BookBrowser_TXT> reader = open(book.getPath(), -1);
        // Advances the main looper clock by the given seconds and runs every task that falls due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        reader.pause().stop().destroy();
    }

    /** 点书页中间呼出菜单, 再点菜单项 */
    public static void menu(BookBrowserFragment page, int id) {
        // The tap must land on the bare page, so it waits until no reader window is open.
        HostTestSupport.waitUntil(() -> !page.getReadWindowControl().hasShowWindow());
        // A down and an up at half the view's height make a tap in the middle of the page.
        touch(page.mBookView, MotionEvent.ACTION_DOWN, page.mBookView.getHeight() / 2f);
        touch(page.mBookView, MotionEvent.ACTION_UP, page.mBookView.getHeight() / 2f);
        HostTestSupport.waitUntil(() -> page.getReadWindowControl().hasShowMenu());
        // ReadMenuTest.find looks up the item with that id in the menu's bottom layout.
        ReadMenuTest.find(page.mMenuBar.mButtomLayout, id).performClick();
    }

    /** 手指从 y=100 拉到 220 再松开(书签阈值 30dp) */
    private static void pullDown(View v) {
        // Sends down at y=100 and moves at 140 and 180 to 220, a 120-pixel pull.
        for (int y = 100; y <= 220; y += 40) {
            touch(v, y == 100 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, y);
        }
        touch(v, MotionEvent.ACTION_UP, 220);
    }

    public static void touch(View v, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Uses one timestamp for both the down time and the event time, places x at the view's
        // horizontal centre and sets meta state 0.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, v.getWidth() / 2f, y, 0));
    }

    /**
     * setup runs the activity through create, start and resume, and in these tests a chapter of -1
     * leaves the reader where the book row says.
     */
    public static ActivityController<Activity_BookBrowser_TXT> open(String path, int chapter) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_BookBrowser_TXT.class);
        intent.putExtra(BookBrowserFragment.KEY_FILE_PATH, path);
        intent.putExtra(BookBrowserFragment.KEY_GOTO_CHAPTER, chapter);
        return Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup();
    }
}
