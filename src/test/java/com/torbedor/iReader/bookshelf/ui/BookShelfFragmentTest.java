/*
 * Puts the novel shelf fragment from IreaderApi into a bare ActivityBase and checks that books
 * inserted into the database appear on it. The loaded list is read through CloudSyncManager and
 * its length is compared with the grid adapter's count, so both views of the shelf must agree. The
 * helpers repeat those in BookShelfEditTest. The difference is that addBook here stores a path
 * whose file is never created and returns only the row id.
 */
package com.torbedor.iReader.bookshelf.ui;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import androidx.fragment.app.Fragment;

import app.bookshelf.CloudSyncManager;
import backend.StandInServer;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.ui.fragment.NovelFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shelf as the host shows it (IreaderApi.getNovelBookShelfFragment): the books of the database */
@RunWith(RobolectricTestRunner.class)
public class BookShelfFragmentTest {

    /** 宿主接入阅读器 */
    @Before
    public void joinReader() throws Exception {
        StandInServer.start();
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
    }

    private BookShelfFragment showShelf() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        ActivityBase host = Robolectric.buildActivity(ActivityBase.class).setup().get();
        Fragment novel = IreaderApi.getNovelBookShelfFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, novel).commitNow();
        idle();
        return (BookShelfFragment) ((NovelFragment) novel).contentFragment;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static long addBook(String name, String folder) {
        BookItem b = new BookItem();
        b.mName = name;
        b.mFile = "/sdcard/books/" + name + ".txt";
        b.mType = 1;
        b.mClass = folder;
        // Only the row is written and no file exists at the path; the test still expects the book
        // on the shelf.
        return DBAdapter.getInstance().insertBook(b);
    }

    private static List<String> shelfNames() {
        List<String> names = new ArrayList<>();
        CloudSyncManager m = CloudSyncManager.getInstance();
        // getLocalCount bounds the loop; an entry with a book gives its bookName, and any other
        // entry appears as its item in brackets.
        for (int i = 0; i < m.getLocalCount(); i++) {
            CloudSyncManager.SyncItem item = m.getItem(i);
            names.add(item.book != null ? item.book.bookName : "[" + item.item + "]");
        }
        return names;
    }

    @Test
    public void shelfShowsTheBooksOfTheDatabase() throws Exception {
        addBook("山海经", null);
        addBook("水浒传", null);
        BookShelfFragment shelf = showShelf();
        waitUntil(() -> shelfNames().contains("水浒传")); // 书架在后台加载
        List<String> names = shelfNames();
        // Every entry CloudSyncManager holds, book or not, needs a grid cell, so the two counts
        // must match.
        assertEquals(names.size(), shelf.gridShelf.getAdapter().getCount());
        // The list is the assertion message, so a failure prints what the shelf held.
        assertTrue(names.toString(), names.contains("山海经") && names.contains("水浒传"));
    }
}
