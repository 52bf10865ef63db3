/*
 * Tests IdeaManager and the reader's idea UI against ReaderBackend on StandInServer. Setup
 * attaches the SDK, builds the reader folders, points URLs at the server, turns the idea switch on
 * and empties ReaderBackend.IDEAS. Signing in changes only the stored account, so one test writes
 * as "writer" and reads as "reader" in turn. Helpers insert a book row and a public highlight at
 * chapter 3, paragraph 12. A callback records success or failure in an AtomicReference that
 * waitUntil polls. The reader-page test instead drives the long-press menu, the catalog panel,
 * dialogs and the like button.
 */
package app.idea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.seltalia.fairyland.HostTestSupport.visibleTexts;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.cloud.sync.CloudSyncManagerTest;
import app.idea2.ParagraphIdeaDao;

import backend.ReaderBackend;
import backend.StandInServer;

import com.chaozh.iReaderFree.R;
import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXTTest;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.read.ui.ReadMenuTest;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import reader.idea.IdeaBase;
import reader.idea.IdeaData;
import reader.idea.IdeaItem;

/**
 * 想法: 公开的划线想法上传(URL_BACKUP)后, 别的读者按段落拿到它和章节里的数目; 删除(URL_CLOUD_DEL)后就没了.
 * 没有书城 id 的书只留本地, 不上传.
 */
@RunWith(RobolectricTestRunner.class)
public class IdeaManagerTest {

    /**
     * Book id used for ideas that are uploaded; 0 is used for a book with no store id.
     */
    static final int BOOK_ID = 8800;

    @Before
    public void joinReader() throws Exception {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        // 书架打开时建好阅读器的目录(想法库 idea.db 在其中)
        APP.initOnBookShelf();
        URL.useServer(StandInServer.start());
        SPHelper.getInstance().setIdeaSwitch(true);
        ReaderBackend.IDEAS.clear(); // 从空的想法库开始(别的测试也写想法)
    }

    @Test
    public void publicIdeaIsUploadedSeenByOthersAndDeleted() {
        signIn("writer");
        BookItem book = book(BOOK_ID);
        IdeaManager writer = new IdeaManager(book);
        BookHighLight idea = highlight(book, "人生是围城");
        AtomicReference<Boolean> saved = new AtomicReference<>();
        writer.saveIdea(idea, false, callback(saved));
        waitUntil(() -> saved.get() != null);
        assertTrue(saved.get());

        signIn("reader");
        IdeaManager reader = new IdeaManager(book(BOOK_ID));
        // Syncs chapter 3, where highlight places the idea; the count then polls paragraph 12.0.
        reader.syncIdeas(3, null);
        waitUntil(() -> reader.countParagraphIdeas(3, 12.0, null) == 1);

        AtomicReference<ArrayList<IdeaBase>> page = new AtomicReference<>();
        // Asks for page 1 with room for 20 ideas and an empty filter; the callback keeps only the
        // list.
        reader.loadParagraphIdeas(3, 12.0, null, 1, 20, "", (ok, notes, p, sum, finish) -> page.set(notes));
        waitUntil(() -> page.get() != null);
        assertEquals(1, page.get().size());
        assertEquals("人生是围城", ((IdeaItem) page.get().get(0)).content);
        IdeaItem item = (IdeaItem) page.get().get(0);
        // The idea carries its author's user name, so the second account sees who wrote it.
        assertEquals("writer", item.userName);

        signIn("writer");
        AtomicReference<Boolean> deleted = new AtomicReference<>();
        writer.deleteIdea(idea, false, callback(deleted));
        waitUntil(() -> deleted.get() != null);
        // After the writer deletes, the backend holds no ideas, since the list was cleared in
        // setup.
        assertTrue(ReaderBackend.IDEAS.isEmpty());
    }

    @Test
    public void ideaOfALocalBookStaysLocal() {
        signIn("writer");
        BookItem local = book(0);
        int before = ReaderBackend.IDEAS.size();
        AtomicReference<Boolean> saved = new AtomicReference<>();
        new IdeaManager(local).saveIdea(highlight(local, "本地的想法"), false, callback(saved));
        // A local idea gets no callback: after 300 ms of main-looper time the reference is still
        // null and the backend count is unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(null, saved.get());
        assertEquals(before, ReaderBackend.IDEAS.size());
    }

    @Test
    public void aStoredParagraphIdeaKeepsItsBookId() {
        // Creates the table first; findByNoteId with the nanoTime note id must then return the
        // same ideaBookId that insertIfNew stored.
        ParagraphIdeaDao.getInstance().createTable();
        IdeaData data = new IdeaData();
        data.noteId = System.nanoTime();
        data.ideaBookId = BOOK_ID;
        ParagraphIdeaDao.getInstance().insertIfNew(data);
        assertEquals(BOOK_ID, ParagraphIdeaDao.getInstance().findByNoteId(data.noteId).ideaBookId);
    }

    /** 阅读页里: 两条公开想法上传(URL_BACKUP), 从笔记页删掉一条(URL_CLOUD_DEL); 另一位读者开书拿到各章的想法数,
     * 目录"想法"页里有本章别人的想法卡片, 点赞到服务器 */
    @Test
    public void ideasWrittenInTheReaderAreUploadedDeletedAndCounted() throws Exception {
        // The login is "1380042" plus a four-digit number from nanoTime; a remainder of 234, for
        // example, gives 1234, so runs differ.
        CloudSyncManagerTest.login("1380042" + (1000 + System.nanoTime() % 9000));
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "围城8843.txt");
        Files.write(txt.toPath(), "围城".getBytes(StandardCharsets.UTF_8));
        // The inserted row is pointed at the real text file and saved, so it refers to the file
        // the reader opens.
        BookItem row = book(8843);
        row.mFile = txt.getPath();
        DBAdapter.getInstance().updateBook(row);
        // Opened at position 0; the second idea is written after gotoNextChap.
        BookBrowserFragment page = Activity_BookBrowser_TXTTest.open(txt.getPath(), 0).get().mBrowserFragment;
        writeIdea(page, "结婚仿佛金漆的鸟笼");
        page.curBook.gotoNextChap();
        writeIdea(page, "城外的人想冲进去");

        Activity_BookBrowser_TXTTest.menu(page, BookBrowserFragment.MENU_CATALOG);
        ListView notes = page.mChapterPanel.noteManager.listView;
        // The note list is not in a fixed order here, so the row to delete is picked by the first
        // characters of its remark.
        int first = ((BookHighLight) notes.getItemAtPosition(0)).remark.startsWith("结婚") ? 0 : 1;
        // Long-pressing the row opens a list dialog whose item 1 deletes the note; the wait below
        // ends when the server no longer has that idea.
        notes.getOnItemLongClickListener().onItemLongClick(notes, null, first, first);
        ((ListView) page.mChapterPanel.dialogHelper.mDialog.findViewById(R.id.zy_dialog_list)).performItemClick(null, 1, 1); // 删除
        waitUntil(() -> !onServer(i -> i.content.startsWith("结婚")));

        signIn("reader");
        SPHelper.getInstance().setIdeaSwitch(false); // 想法开关还关着: 目录"想法"页里只有开关卡片
        // The second account opens the same file at position 1.
        BookBrowserFragment other = Activity_BookBrowser_TXTTest.open(txt.getPath(), 1).get().mBrowserFragment;
        Activity_BookBrowser_TXTTest.menu(other, BookBrowserFragment.MENU_CATALOG);
        // Page 1 of the catalog pager is the ideas page.
        other.mChapterPanel.getChapterWindow().viewPager.setCurrentItem(1);
        ListView before = other.mChapterPanel.noteManager.listView;
        // populateItems creates the row views, so the switch card at row 1 can be found.
        shadowOf(before).populateItems();
        before.getChildAt(1).findViewById(R.id.switch_button).performClick(); // 打开: 拿到附近各章的想法数
        // With the first idea deleted, only one count remains: 1 under chapter 2 and 0 under
        // chapter 1.
        waitUntil(() -> other.mIdeaManager.countParagraphIdeas(2, 0.0, null) == 1);
        assertEquals(0, other.mIdeaManager.countParagraphIdeas(1, 0.0, null));
        Activity_BookBrowser_TXTTest.back(other); // 返回键收起目录
        // 目录的"想法"页: 本章别人的想法卡片(作者、内容), 点赞到服务器, 赞数加一
        Activity_BookBrowser_TXTTest.menu(other, BookBrowserFragment.MENU_CATALOG);
        other.mChapterPanel.getChapterWindow().viewPager.setCurrentItem(1);
        ListView ideas = other.mChapterPanel.noteManager.listView;
        waitUntil(() -> ideas.getCount() == 3); // 本机上的那条笔记, 开关卡片, 别人的想法卡片
        shadowOf(ideas).populateItems();
        // Row 2 is the other reader's idea card, after the local note and the switch card.
        View card = ideas.getChildAt(2);
        assertTrue(visibleTexts(card).toString(), visibleTexts(card).contains("城外的人想冲进去"));
        View like = card.findViewById(R.id.like_root);
        like.performClick();
        waitUntil(like::isClickable); // 服务器回答了
        // Idles the main looper so the like count set after the answer is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // IDEAS.get(0) is the only idea left; its likes must include "reader".
        assertTrue(ReaderBackend.IDEAS.get(0).likes.contains("reader"));
        assertEquals("1", ((TextView) card.findViewById(R.id.like_count)).getText().toString());
        ideas.getChildAt(1).findViewById(R.id.switch_button).performClick(); // 收起精彩想法
        assertEquals(2, ideas.getCount());
    }

    /** 长按书页写一条公开的想法, 等它到服务器 */
    private static void writeIdea(BookBrowserFragment page, String text) {
        // Waits until no read window is open, so the long-press below opens a fresh menu.
        waitUntil(() -> !page.getReadWindowControl().hasShowWindow());
        ReadMenuTest.longPress(page).findViewById(R.id.tex_read_highlight_note).performClick();
        // The latest dialog is the IdeaDialog opened by the note button.
        IdeaDialog dialog = (IdeaDialog) ShadowDialog.getLatestDialog();
        dialog.editText.setText(text);
        dialog.permissionLayout.performClick(); // 仅自己可见 -> 公开
        dialog.submitIdea();
        // Returns once the server holds an idea with exactly this text.
        waitUntil(() -> onServer(i -> text.equals(i.content)));
    }

    /** 服务器上有这样的想法: 在服务器的锁里看(它的线程同时在改想法库) */
    public static boolean onServer(Predicate<ReaderBackend.Idea> which) {
        synchronized (StandInServer.class) {
            return ReaderBackend.IDEAS.stream().anyMatch(which);
        }
    }

    /**
     * The file path is only a label and is not created; the row id from insertBook is kept in mID
     * for highlights to refer to.
     */
    static BookItem book(int bookId) {
        BookItem book = new BookItem();
        book.mFile = "/sdcard/books/围城" + bookId + ".epub";
        book.mName = "围城";
        book.mBookID = bookId;
        book.mType = 2;
        book.mID = DBAdapter.getInstance().insertBook(book);
        return book;
    }

    /** 第 3 章第 12 段上一条公开的划线想法 */
    static BookHighLight highlight(BookItem book, String remark) {
        BookHighLight h = new BookHighLight();
        h.bookId = book.mID;
        h.positionS = "3-120";
        h.positionE = "3-160";
        h.summary = "城外的人想冲进去";
        h.remark = remark;
        h.style = System.currentTimeMillis();
        h.mIdea = new IdeaData();
        h.mIdea.chapterId = 3;
        h.mIdea.paragraphId = 12;
        h.mIdea.percent = 12;
        h.mIdea.privacyFlag = IdeaData.PRIVACY_PUBLIC;
        h.id = DBAdapter.getInstance().insertHighLight(h);
        return h;
    }

    static void signIn(String user) {
        // Passes the same name twice, so idea authors read back as "writer" or "reader".
        Account.getInstance().saveUserInfo("", user, "1", user, "t0k3n", "");
    }

    /**
     * Success stores true and failure false, leaving null while no answer has come.
     */
    static IdeaUploader.UploadCallback callback(AtomicReference<Boolean> out) {
        return new IdeaUploader.UploadCallback() {
            @Override
            public void onSuccess() {
                out.set(true);
            }

            @Override
            public void onFailure() {
                out.set(false);
            }
        };
    }
}
