/*
 * Holds the helpers that the other shelf tests import statically (showShelf, idle, addBook and
 * viewOf) and one test that deletes a selected book. showShelf adds the fragment from
 * IreaderApi.getNovelBookShelfFragment to a bare ActivityBase and takes out its BookShelfFragment.
 * addBook writes both an empty file and a database row, and viewOf polls the grid until the named
 * book has a view. The delete test goes through a long press, the bottom bar's delete button and
 * the confirm dialog, idling the looper between steps. It then checks the row, the file and the
 * bookmarks.
 */
package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import androidx.fragment.app.Fragment;

import backend.StandInServer;

import com.chaozh.iReaderFree.R;
import com.dalralia.ireadersdk.IreaderApi;
import com.seltalia.fairyland.HostTestSupport;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.ui.fragment.NovelFragment;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** 书架编辑: 长按进入编辑, 选中, 删除 (确定后书、书签、划线、文件都没了) */
@RunWith(RobolectricTestRunner.class)
public class BookShelfEditTest {

    @Before
    public void joinReader() throws Exception {
        StandInServer.start();
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
    }

    static BookShelfFragment showShelf() {
        // Storage and phone-state permissions are granted before the activity starts, so the shelf
        // is created with them in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        ActivityBase host = Robolectric.buildActivity(ActivityBase.class).setup().get();
        Fragment novel = IreaderApi.getNovelBookShelfFragment();
        // commitNow attaches the fragment synchronously, and the idle after it lets posted work
        // run before the content fragment is read.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, novel).commitNow();
        idle();
        // The shelf is the contentFragment of the NovelFragment the API returns; both casts fail
        // if the API returns another kind of fragment.
        return (BookShelfFragment) ((NovelFragment) novel).contentFragment;
    }

    static void idle() {
        // Advances the main looper's clock by 500 ms, which also runs delayed messages that fall
        // due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static BookItem addBook(String name, String folder) throws Exception {
        // The file is placed in the app's files dir so a delete test can check that it disappears;
        // createNewFile leaves an existing file as it is.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".txt");
        f.createNewFile();
        BookItem b = new BookItem();
        b.mName = name;
        b.mFile = f.getPath();
        b.mType = 1;
        b.mClass = folder;
        // insertBook returns the new row id, which is stored back in mID so tests can query the
        // book later.
        b.mID = DBAdapter.getInstance().insertBook(b);
        return b;
    }

    /** The shelf's view of the book named so (the shelf loads in the background: waits for it) */
    public static BookImageView viewOf(BookShelfFragment shelf, String name) {
        // A one-slot array carries the match out of the lambda, which can only capture effectively
        // final locals.
        BookImageView[] found = new BookImageView[1];
        HostTestSupport.waitUntil(() -> {
            for (int i = 0; i < shelf.gridShelf.getChildCount(); i++) {
                if (shelf.gridShelf.getChildAt(i) instanceof BookImageView) {
                    BookImageView v = (BookImageView) shelf.gridShelf.getChildAt(i);
                    // Only getBookAt(0) of each view is compared by bookName; when two children
                    // match, the later one wins because the loop keeps overwriting.
                    if (v.getBookAt(0) != null && name.equals(v.getBookAt(0).bookName)) {
                        found[0] = v;
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void deletingTheSelectedBookRemovesItWithItsFileAndMarks() throws Exception {
        BookItem gone = addBook("聊斋", null);
        addBook("西游记", null);
        BookMark mark = new BookMark();
        mark.mBookID = gone.mID;
        mark.mPositon = "p";
        // The mark is tied to gone.mID, so the delete has a bookmark row to remove.
        DBAdapter.getInstance().insertBookMark(mark);
        BookShelfFragment shelf = showShelf();

        shelf.longClickListener.onLongClick(viewOf(shelf, "聊斋"), 0); // 长按书 (抬起后) 进入编辑并选中它
        idle();
        shelf.bottomBar.findViewById(R.id.tv_delete_layout).performClick();
        idle();
        // The latest dialog is the confirmation that the delete button opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.zy_alert_btn_right).performClick(); // 确定
        idle();

        assertNull(DBAdapter.getInstance().queryBook(gone.mID));
        // Deleting the book also removes its file, not only its row.
        assertFalse(new File(gone.mFile).exists());
        assertEquals(0, DBAdapter.getInstance().queryBookMarksA(gone.mID).size());
        // The remaining book must still reach the shelf after the delete.
        viewOf(shelf, "西游记");
        HostTestSupport.waitUntil(() -> shelf.gridShelf.getAdapter().getCount() == 1); // 书架在后台重新加载
    }
}
