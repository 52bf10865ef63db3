package app.bookshelf2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.util.Base64;

import app.bookshelf.MainTabConfig;
import app.bookshelf.SchemeRouter;
import app.cartoon.CartoonUtils;
import app.jsbridge.BookJsHandler;
import backend.DownloadBackend;
import backend.StandInServer;

import com.dalralia.ireadersdk.IreaderApi;
import com.seltalia.fairyland.HostTestSupport;
import com.seltalia.fairyland.ReaderStartTest;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 书架收到的外部 Intent (同 ActivityBookShelf.onNewIntent): ireader:// 链接交给 SchemeRouter, 外部的书文件进阅读器 */
@RunWith(RobolectricTestRunner.class)
public class JumpHandlerTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards; it holds the outside
     * book file.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityBase mActivity;

    @Before
    public void host() throws Exception {
        StandInServer.start();
        // commitNow attaches the fragment before the call returns, and idleFor then runs the work
        // its startup posted to the main looper.
        mActivity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        mActivity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, IreaderApi.getNovelMainFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void deepLinkIsRoutedWithItsNightMode() {
        // Night mode starts off, so the later true can only come from the link's nightmode
        // parameter.
        assertFalse(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ireader://app/maintab?tabindex=0&nightmode=101"));
        // handleIntent returns true when it accepts the link.
        assertTrue(JumpHandler.handleIntent(mActivity, link));
        assertTrue(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
    }

    /** 书架收到的阅读链接: 书架上的漫画进漫画阅读页; 不在书架的书按书的按钮命令下载上架后打开(整本下好, 按章卖的下第一章与书头); 没有这本书的什么也不做 */
    @Test
    public void readbookLinksOpenComicsAndFetchNewBooks() throws Exception {
        ActivityBookShelf shelf = ReaderStartTest.openShelf();
        CartoonUtils.addBookWithDefaults("7401", 3, 5, "三毛流浪记");
        DownloadBackend.addBook(32101, "松风集");
        // A comic already on the shelf opens ActivityCartoon, with its id passed as the string
        // extra cartoonId.
        shelf.onNewIntent(readbook(7401));
        Intent comic = HostTestSupport.nextStarted();
        assertEquals(ActivityCartoon.class.getName(), comic.getComponent().getClassName());
        assertEquals("7401", comic.getStringExtra("cartoonId"));

        // Book 32199 is unknown to DownloadBackend and must start nothing; the next nextStarted
        // call is expected to return the reader for 32101, which would fail if this call had
        // started an activity.
        shelf.onNewIntent(readbook(32199)); // 没有这本书
        shelf.onNewIntent(readbook(32101));
        String path = PATH.getBookDir() + "松风集.txt";
        Intent whole = HostTestSupport.nextStarted();
        assertEquals(path, whole.getStringExtra(BookBrowserFragment.KEY_FILE_PATH));
        // The shelf row for the file's path has mDownStatus 0, and the file holds exactly the
        // bytes the server sent.
        assertEquals(0, DBAdapter.getInstance().queryBook(path).mDownStatus);
        assertArrayEquals(DownloadBackend.BOOKS.get(32101).data, Files.readAllBytes(new File(path).toPath()));
        assertNull(DBAdapter.getInstance().queryBookID(32199));
        // 没有的书, 按钮接口答"书籍不存在"(连接断了才报打开失败)
        assertFalse(new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
                .anyMatch(i -> BookJsHandler.ACTION_BOOK_RESULT.equals(i.getAction()) && i.getIntExtra("bookid", 0) == 32199));

        DownloadBackend.addChapterBook(32102, "竹林记", 6, false);
        shelf.onNewIntent(readbook(32102));
        Intent reader = HostTestSupport.nextStarted();
        String ebk3 = PATH.getBookDir() + "竹林记.ebk3";
        assertEquals(ebk3, reader.getStringExtra(BookBrowserFragment.KEY_FILE_PATH));
        // The chapter book opens at chapter index 0.
        assertEquals(0, reader.getIntExtra(BookBrowserFragment.KEY_GOTO_CHAPTER, -1));
        byte[] chap = DownloadBackend.chapterBytes(32102, 1);
        // The .ebk3 file is expected to hold the book header followed by chapter 1 without its
        // last four bytes; a chapter of n bytes adds its first n - 4. The two sides are compared
        // as UTF-8 text.
        assertEquals(new String(DownloadBackend.header(32102), UTF_8) + new String(chap, 0, chap.length - 4, UTF_8),
                new String(Files.readAllBytes(new File(ebk3).toPath()), UTF_8));
    }

    /** 按名字选主页签: 交出的是页签位置, 听书关掉时漫画在第 2 位 */
    @Test
    public void mainTabLinkByKeyAsksForThatTabsPosition() {
        // Tabs are built with voice_switch off, so the position is taken from that layout.
        SPHelper.getInstance().setBoolean("voice_switch", false);
        MainTabConfig.buildTabs();
        TabHost host = Robolectric.buildActivity(TabHost.class).setup().get();
        SchemeRouter.handleMainTab(Uri.parse("ireader://app/maintab?tabkey=cartoon"));
        // Idling delivers the message that handleMainTab posted, and TabHost records the position
        // when the message arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // Turning the switch back on and rebuilding after delivery shows the position was already
        // fixed when the message was handled.
        SPHelper.getInstance().setBoolean("voice_switch", true);
        MainTabConfig.buildTabs();
        assertEquals(2, host.tab);
    }

    /**
     * Stores arg1 of messages with one what code and reports them as handled; tab stays -1 if no
     * such message comes, and every other message goes to the base class.
     */
    public static class TabHost extends ActivityBase {
        int tab = -1;

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1028756) {
                tab = msg.arg1;
                return true;
            }
            return super.handleMessage(msg);
        }
    }

    private static Intent readbook(int bookId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("ireader://app/readbook?bookid=" + bookId));
    }

    @Test
    public void outsideFileOpensInTheReader() throws Exception {
        File book = tmp.newFile("西游记.txt");
        // The file is empty; the assertions check only the activity started and the path passed to
        // it.
        JumpHandler.handleIntent(mActivity, new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)));
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Activity_BookBrowser_TXT.class.getName(), started.getComponent().getClassName());
        assertEquals(book.getPath(), started.getStringExtra(BookBrowserFragment.KEY_FILE_PATH));
    }

    /** 从网页或聊天里复制来的跳转口令 (带格式的文字) 也照样跳转, 只处理一次 */
    @Test
    public void aJumpCopiedAsStyledTextIsTakenOnce() {
        String json = "{\"Action\":\"third_part_jump\",\"Data\":{\"OpenType\":\"always\"}}";
        ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The JSON is Base64-encoded with NO_WRAP, so the text has no line breaks, and wrapped in
        // a SpannableString so the clip holds styled text rather than a plain String.
        cm.setPrimaryClip(ClipData.newPlainText("label", new SpannableString(Base64.encodeToString(json.getBytes(UTF_8), Base64.NO_WRAP))));
        assertTrue(JumpHandler.jumpFromClipboard(mActivity));
        // After the jump is taken, the clip text is replaced by empty text, so a second read finds
        // nothing to act on.
        assertEquals("", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
