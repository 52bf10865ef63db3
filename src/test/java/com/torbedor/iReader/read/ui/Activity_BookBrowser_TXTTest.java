package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import backend.DownloadBackend;
import backend.ReaderBackend;
import backend.StandInServer;

import com.dalralia.ireadersdk.IreaderApi;
import com.seltalia.fairyland.HostTestSupport;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.book.BaseBook;
import app.book.EpubChapterPatch;
import app.book.LocalBookHandler;
import app.store.TaskMgr2;
import readtime.ReadTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * 阅读页开书: 书按格式建(BaseBook.createBook), 新书在书单里得到一行(同一文件再开不再加行),
 * 关闭时阅读位置存回书单, 再开从那里读. 文件不在时不建行, 阅读页关闭.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_BookBrowser_TXTTest {

    @Before
    public void joinReader() {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void openingABookAddsItsRowOnceAndClosingSavesThePosition() throws Exception {
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "围城.txt");
        Files.write(txt.toPath(), "第一章\n方鸿渐".getBytes(StandardCharsets.UTF_8));

        ActivityController<Activity_BookBrowser_TXT> reader = open(txt.getPath(), 2);
        BookBrowserFragment page = reader.get().mBrowserFragment;
        BookItem row = DBAdapter.getInstance().queryBook(txt.getPath());
        assertNotNull(row);
        assertEquals(1, row.mType);
        assertTrue(page.curBook instanceof LocalBookHandler);
        assertTrue(page.curBook.isNewBook());
        assertTrue(page.mOpened);
        assertEquals(2, page.curBook.getCurChapIndex());
        assertTrue(!reader.get().isFinishing());
        reader.pause().stop().destroy();
        assertEquals(2, core.getPositionChapIndex(DBAdapter.getInstance().queryBook(txt.getPath()).mReadPosition));

        BookBrowserFragment again = open(txt.getPath(), -1).get().mBrowserFragment;
        assertEquals(row.mID, again.curBook.getBookItem().mID);
        assertTrue(!again.curBook.isNewBook());
        assertEquals(2, again.curBook.getCurChapIndex());
    }

    @Test
    public void formatDecidesTheBookAndAMissingFileNothing() throws Exception {
        File epub = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.epub");
        Files.write(epub.toPath(), new byte[]{'P', 'K'});
        assertTrue(BaseBook.createBook(epub.getPath()) instanceof EpubChapterPatch);

        String missing = new File(epub.getParent(), "none.txt").getPath();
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
        long id = page.curBook.getBookItem().mID;

        pullDown(page.mBookView);
        HostTestSupport.waitUntil(() -> DBAdapter.getInstance().queryBookMarksA(id).size() == 1);
        assertEquals(page.curBook.getPosition(), DBAdapter.getInstance().queryBookMarksA(id).get(0).mPositon);
        HostTestSupport.waitUntil(() -> page.mBookView.getTranslationY() == 0 && !page.mHighLighter.getBookMarkAniming());
        pullDown(page.mBookView); // 这页已有书签: 再拉删掉
        HostTestSupport.waitUntil(() -> DBAdapter.getInstance().queryBookMarksA(id).isEmpty());
    }

    /** 书城按章卖的 ebk3: 引擎读出书头里的书号, 书是在线的, 目录向服务器要(URL_CHAP_LIST_NEW) */
    @Test
    public void onlineEbk3TakesItsChapterListFromTheServer() throws Exception {
        URL.useServer(StandInServer.start());
        DownloadBackend.addChapterBook(7401, "长安十二时辰", 3, false);
        ReaderBackend.addChapters(7401, "巳正", "午初", "午正");
        File ebk3 = new File(RuntimeEnvironment.getApplication().getFilesDir(), "长安十二时辰.ebk3");
        Files.write(ebk3.toPath(), DownloadBackend.header(7401));
        BookBrowserFragment page = open(ebk3.getPath(), -1).get().mBrowserFragment;
        assertEquals(7401, DBAdapter.getInstance().queryBook(ebk3.getPath()).mBookID);

        menu(page, BookBrowserFragment.MENU_CATALOG);
        HostTestSupport.waitUntil(() -> page.mChapterPanel.catalogAdapter.getCount() == 3);
        assertEquals("午初", ((ChapterItem) page.mChapterPanel.catalogAdapter.getItem(1)).mName);
    }

    /** 阅读时长: 读满 30 秒的一次记进今天的阅读任务, 不满的不记 */
    @Test
    public void readingTimeOfASessionIsRecorded() throws Exception {
        Account.getInstance().saveUserInfo("", "reader42", "1", "读者", "t0k3n", "");
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "城南旧事.txt");
        Files.write(txt.toPath(), "惠安馆".getBytes(StandardCharsets.UTF_8));
        read(txt, 10);
        read(txt, 45);
        HostTestSupport.waitUntil(() -> !TaskMgr2.getInstance().getTodayReadTimeMap("reader42").isEmpty());
        List<ReadTask> tasks = TaskMgr2.getInstance().getTodayReadTimeMap("reader42").values().iterator().next();
        assertEquals(1, tasks.size());
        assertEquals(45, tasks.get(0).getReadTime());
    }

    private static void read(File book, int seconds) {
        ActivityController<Activity_BookBrowser_TXT> reader = open(book.getPath(), -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        reader.pause().stop().destroy();
    }

    /** 点书页中间呼出菜单, 再点菜单项 */
    public static void menu(BookBrowserFragment page, int id) {
        HostTestSupport.waitUntil(() -> !page.getReadWindowControl().hasShowWindow());
        touch(page.mBookView, MotionEvent.ACTION_DOWN, page.mBookView.getHeight() / 2f);
        touch(page.mBookView, MotionEvent.ACTION_UP, page.mBookView.getHeight() / 2f);
        HostTestSupport.waitUntil(() -> page.getReadWindowControl().hasShowMenu());
        ReadMenuTest.find(page.mMenuBar.mButtomLayout, id).performClick();
    }

    /** 手指从 y=100 拉到 220 再松开(书签阈值 30dp) */
    private static void pullDown(View v) {
        for (int y = 100; y <= 220; y += 40) {
            touch(v, y == 100 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, y);
        }
        touch(v, MotionEvent.ACTION_UP, 220);
    }

    public static void touch(View v, int action, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, v.getWidth() / 2f, y, 0));
    }

    public static ActivityController<Activity_BookBrowser_TXT> open(String path, int chapter) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_BookBrowser_TXT.class);
        intent.putExtra(BookBrowserFragment.KEY_FILE_PATH, path);
        intent.putExtra(BookBrowserFragment.KEY_GOTO_CHAPTER, chapter);
        return Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup();
    }
}
