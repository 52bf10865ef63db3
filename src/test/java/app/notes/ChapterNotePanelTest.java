/*
 * Tests ChapterNotePanel, the reader's catalog, bookmark and note panel. Before each test,
 * openBook builds an activity and a one-line TXT book with its own LayoutCore, and show() opens
 * the panel on them. Two tests drive note export, one with a stored highlight and one without. The
 * third opens a chapter book through the full reading page, waits for the server's chapters, jumps
 * by chapter and by bookmark, and checks that an edited note reaches the server.
 */
package app.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.cloud.sync.CloudSyncManagerTest;

import backend.DownloadBackend;
import backend.ReaderBackend;

import com.chaozh.iReaderFree.R;
import com.dalralia.ireadersdk.IreaderApi;
import com.seltalia.fairyland.HostTestSupport;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXTTest;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.read.ui.ReadMenuTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.book.BaseBook;
import app.idea.IdeaDialog;
import app.idea.IdeaManagerTest;

/** 目录/书签/笔记面板: 导出笔记到 NoteBook 下的文本文件(原文与想法); 没有笔记时提示没有可导出的 */
@RunWith(RobolectricTestRunner.class)
public class ChapterNotePanelTest {

    /**
     * Set by openBook before every test and read by the tests and show(), so each test gets a
     * fresh activity, book and core.
     */
    ActivityBase activity;
    BaseBook book;
    LayoutCore core;

    @Before
    public void openBook() throws Exception {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        APP.initOnBookShelf();
        activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        // Registered as the current activity so code that asks APP for it finds this one.
        APP.setCurrActivity(activity);
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "围城.txt");
        // One UTF-8 line is enough for createBook, and the file name 围城 later reappears in the
        // export file name.
        Files.write(txt.toPath(), "城外的人想冲进去".getBytes(StandardCharsets.UTF_8));
        book = BaseBook.createBook(txt.getPath());
        core = new LayoutCore();
        book.setLayoutCore(core);
    }

    @Test
    public void notesAreExportedToATextFile() throws Exception {
        BookHighLight note = new BookHighLight();
        // The highlight is keyed to this book's item id and spans positions 0-10 to 0-18, so it
        // belongs to the opened book.
        note.bookId = book.getBookItem().mID;
        note.positionS = "0-10";
        note.positionE = "0-18";
        note.summary = "城里的人想逃出来";
        note.remark = "婚姻也是如此";
        note.style = System.currentTimeMillis();
        DBAdapter.getInstance().insertHighLight(note);

        ChapterNotePanel panel = show();
        // 笔记页下面的"导出"
        panel.getChapterWindow().viewPager.setCurrentItem(1);
        // Idling the main looper lets the page switch settle before the bottom button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        panel.getChapterWindow().mBottomLayout.performClick();
        ListView options = panel.dialogHelper.mDialog.findViewById(R.id.zy_dialog_list);
        // Clicking position 0 of the dialog list picks its first option, which here starts the
        // export.
        options.performItemClick(null, 0, 5);

        // The export file sits under PATH.getNoteBook() and is named from the book title, a dash
        // and the localized read_bz string; both the summary and the remark must appear in it.
        File out = new File(PATH.getNoteBook() + "围城-" + activity.getString(R.string.read_bz) + ".txt");
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("城里的人想逃出来"));
        assertTrue(text, text.contains("婚姻也是如此"));
    }

    @Test
    public void noNotesNothingToExport() {
        ChapterNotePanel panel = show();
        // The bottom listener is called directly with 2, skipping the UI; with no highlight
        // stored, the latest toast must carry export_note_null.
        panel.bottomListener.onSelect(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The text is read from the first child of the toast's view, so this relies on the toast
        // using a ViewGroup with a TextView first.
        TextView toast = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(activity.getString(R.string.export_note_null), toast.getText().toString());
    }

    /** 阅读页的目录: 连载书的章节等服务器回答后填上, 点章节、书签跳过去; 改划线的想法后它上传到服务器 */
    @Test
    public void catalogFillsLateRowsJumpAndAnEditedNoteIsUploaded() throws Exception {
        // Adding 1000 to nanoTime % 9000 gives four digits from 1000 to 9999, so the account is 11
        // digits and differs between runs; for example, a remainder of 234 gives 13700421234.
        CloudSyncManagerTest.login("1370042" + (1000 + System.nanoTime() % 9000));
        // Book 7501 with three chapters is registered and its chapters named, while the local file
        // holds only the header the backend builds for that id.
        DownloadBackend.addChapterBook(7501, "雪中悍刀行", 3, true);
        ReaderBackend.addChapters(7501, "小二上酒", "徐凤年", "北凉");
        File book = new File(RuntimeEnvironment.getApplication().getFilesDir(), "雪中悍刀行.zyepub");
        Files.write(book.toPath(), DownloadBackend.header(7501));
        // The second argument is 1; the bookmark added next is later expected to lead back to
        // chapter index 1.
        BookBrowserFragment page = Activity_BookBrowser_TXTTest.open(book.getPath(), 1).get().mBrowserFragment;
        page.curBook.addBookMark(null, 0, 0);
        // Long-pressing the page opens the selection menu, and the orange button stores the
        // highlight that the note list later shows at row 0.
        ReadMenuTest.longPress(page).findViewById(R.id.tex_read_highlight_orange).performClick();

        Activity_BookBrowser_TXTTest.menu(page, BookBrowserFragment.MENU_CATALOG);
        // The catalog fills only after the backend answers, so the test polls until all three
        // chapters are listed.
        HostTestSupport.waitUntil(() -> page.mChapterPanel.catalogAdapter.getCount() == 3);
        // 面板滑出要画帧才走完, 这里接着点同一面板的各页: 章节, 书签, 长按笔记后"改想法"
        ((ListView) page.mChapterPanel.extraPager.findViewById(R.id.list_id)).performItemClick(null, 2, 2);
        assertEquals(2, page.curBook.getCurChapIndex());
        ((ListView) page.mChapterPanel.pager.findViewById(R.id.list_id)).performItemClick(null, 0, 0);
        assertEquals(1, page.curBook.getCurChapIndex());
        ListView notes = page.mChapterPanel.noteManager.listView;
        // The long-click listener is called directly for row 0, and the dialog item at position 0
        // then opens the IdeaDialog.
        notes.getOnItemLongClickListener().onItemLongClick(notes, null, 0, 0);
        ((ListView) page.mChapterPanel.dialogHelper.mDialog.findViewById(R.id.zy_dialog_list)).performItemClick(null, 0, 3);
        IdeaDialog dialog = (IdeaDialog) ShadowDialog.getLatestDialog();
        dialog.editText.setText("酒要温的");
        dialog.submitIdea();
        // The upload happens in the background, so the test polls the backend until an idea with
        // the new text exists.
        HostTestSupport.waitUntil(() -> IdeaManagerTest.onServer(i -> "酒要温的".equals(i.content)));
    }

    private ChapterNotePanel show() {
        ChapterNotePanel panel = new ChapterNotePanel(activity);
        // The render config is built from the same core that was attached to the book, so panel
        // and book share one layout core.
        panel.showChapterWindow(activity.mControl, book, core, new ConfigChanger(core).getRenderConfig(), 720, 1280, 0);
        return panel;
    }
}
