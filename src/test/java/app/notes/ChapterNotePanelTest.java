package app.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigChanger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.book.BaseBook;

/** 目录/书签/笔记面板: 导出笔记到 NoteBook 下的文本文件(原文与想法); 没有笔记时提示没有可导出的 */
@RunWith(RobolectricTestRunner.class)
public class ChapterNotePanelTest {

    ActivityBase activity;
    BaseBook book;
    LayoutCore core;

    @Before
    public void openBook() throws Exception {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        APP.initOnBookShelf();
        activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        APP.setCurrActivity(activity);
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "围城.txt");
        Files.write(txt.toPath(), "城外的人想冲进去".getBytes(StandardCharsets.UTF_8));
        book = BaseBook.createBook(txt.getPath());
        core = new LayoutCore();
        book.setLayoutCore(core);
    }

    @Test
    public void notesAreExportedToATextFile() throws Exception {
        BookHighLight note = new BookHighLight();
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
        shadowOf(Looper.getMainLooper()).idle();
        panel.getChapterWindow().mBottomLayout.performClick();
        ListView options = panel.dialogHelper.mDialog.findViewById(R.id.zy_dialog_list);
        options.performItemClick(null, 0, 5);

        File out = new File(PATH.getNoteBook() + "围城-" + activity.getString(R.string.read_bz) + ".txt");
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("城里的人想逃出来"));
        assertTrue(text, text.contains("婚姻也是如此"));
    }

    @Test
    public void noNotesNothingToExport() {
        ChapterNotePanel panel = show();
        panel.bottomListener.onSelect(2);
        shadowOf(Looper.getMainLooper()).idle();
        TextView toast = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(activity.getString(R.string.export_note_null), toast.getText().toString());
    }

    private ChapterNotePanel show() {
        ChapterNotePanel panel = new ChapterNotePanel(activity);
        panel.showChapterWindow(activity.mControl, book, core, new ConfigChanger(core).getRenderConfig(), 720, 1280, 0);
        return panel;
    }
}
