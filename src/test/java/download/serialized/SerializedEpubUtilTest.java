/*
 * Runs SerializedEpubUtil against the server and the app database. The first test downloads a book
 * package, unpacks it, imports it in place of an older record and opens it. The second asks
 * ReadOrderManager for a chapter token as the front task, and the third checks a shelf record
 * whose file is missing. The first two start StandInServer, all three call APP.init, and the tests
 * that open books register an ActivityBase as the current activity so the activities they start
 * can be observed.
 */
package download.serialized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import backend.DownloadBackend;
import backend.StandInServer;

import com.seltalia.fairyland.HostTestSupport;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.BookBrowserFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ebook.DrmAuthRequest;
import app.ebook.ReadOrderManager;

/** 连载 epub: 书包下载后解开, 换掉它替换的旧书记录, 从订购的那一章打开 */
@RunWith(RobolectricTestRunner.class)
public class SerializedEpubUtilTest {

    @Test
    public void packageIsUnpackedReplacesTheOldBookAndOpens() throws Exception {
        StandInServer.start();
        APP.init();
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        APP.setCurrActivity(activity);
        // Each test uses its own fixed ids, from 32020 to 32023, so the records the tests insert
        // do not collide.
        int bid = 32021;
        int oldId = 32020;
        DownloadBackend.addChapterBook(bid, "星河连载", 6, true);
        BookItem old = new BookItem();
        old.mFile = PATH.getBookDir() + "星河.ebk3";
        old.mName = "星河";
        old.mBookID = oldId;
        old.mType = 10;
        // The older record, with its own id and type 10, is placed in the database so the import
        // below has something to replace.
        DBAdapter.getInstance().insertBook(old);

        String zip = PATH.getCacheDir() + bid + ".zip";
        SerializedEpubDownloadTask task = new SerializedEpubDownloadTask(true);
        task.init(URL.appendURLParam(URL.URL_EPUB_HEADER_DOWNLOAD + bid), zip, 0, true);
        // The download is started through ReadOrderManager's tracker under the zip path, and the
        // test waits for status 4 before touching the zip.
        ReadOrderManager.getInstance().getTracker().startTask(zip, task);
        HostTestSupport.waitUntil(() -> task.mDownloadInfo.status == 4);

        String zybook = PATH.getSerializedEpubBookDir(bid) + PATH.getRealSerializedepubBookName("星河连载");
        // The book file's path combines the book's serialized folder with its real name. After
        // unpacking, the chapter list, the resources and the book files all exist, so no further
        // download is called for.
        assertTrue(SerializedEpubUtil.unzipBook(bid, zip, zybook));
        assertTrue(new File(zybook).isFile());
        assertTrue(SerializedEpubUtil.hasChapList(bid) && SerializedEpubUtil.hasResourceFiles(bid)
                && SerializedEpubUtil.hasSerializedBookFiles(bid));
        assertFalse(SerializedEpubUtil.shouldDownloadSerializedEpub("星河连载", bid));

        BookCatalog catalog = new BookCatalog();
        catalog.bookId = bid;
        catalog.relBookId = oldId;
        DownloadInfo info = new DownloadInfo();
        info.bookId = bid;
        info.bookName = "星河连载";
        info.chapterId = 3;
        // relBookId names the older book. Importing with null as the last argument removes that
        // record and adds a row of type 24 for the unpacked file.
        assertTrue(SerializedEpubUtil.importDownloadedBook(catalog, info, null));
        assertNull(DBAdapter.getInstance().queryBookID(oldId));
        BookItem row = DBAdapter.getInstance().queryBook(zybook);
        assertEquals(24, row.mType);
        // chapterId 3 is stored as chapter index 2 in the read position, and the same 2 is
        // expected in the reader intent below.
        assertEquals(2, core.getPositionChapIndex(row.mReadPosition));

        SerializedEpubUtil.openBookAtChapter(zybook, bid, info.chapterId, true);
        // Idling the main looper lets the start of the reader complete, so the intent can be read
        // from the activity's shadow.
        shadowOf(Looper.getMainLooper()).idle();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(zybook, reader.getStringExtra(BookBrowserFragment.KEY_FILE_PATH));
        assertEquals(2, reader.getIntExtra(BookBrowserFragment.KEY_GOTO_CHAPTER, -1));
    }

    /** The chapter's DRM token, asked for as the front task: the server refuses, the slot is freed */
    @Test
    public void chapterTokenIsRefusedAndTheFrontSlotFreed() throws Exception {
        StandInServer.start();
        APP.init();
        int bid = 32022;
        // Chapter 2's token for bid is requested, as the server's request log confirms at the end.
        DrmAuthRequest auth = new DrmAuthRequest(bid, 2, false);
        // A one-element array lets the lambda store the failure flag; null means the observer has
        // not run yet.
        Boolean[] failed = {null};
        ReadOrderManager.getInstance().setFrontTaskWithObserver(auth, (task, fail, arg) -> failed[0] = fail);

        // The test waits for both the callback and the key's removal from ReadOrderManager, since
        // the slot must be freed as well as the failure reported.
        HostTestSupport.waitUntil(() -> failed[0] != null && !ReadOrderManager.getInstance().hasTask(auth.getKey()));
        assertTrue(failed[0]);
        assertTrue(DownloadBackend.DRM_REQUESTS.contains("token/chapter|" + bid + "|2"));
        // A refused token leaves no file at the token path.
        assertFalse(new File(auth.getTokenPath()).exists());
    }

    /** The shelf row of an already downloaded book whose file is gone: no download is toggled */
    @Test
    public void finishedBookWithoutFileIsNotDownloadedAgain() throws Exception {
        APP.init();
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        APP.setCurrActivity(activity);
        int bid = 32023;
        BookItem book = new BookItem();
        // No file is ever created at mFile, so the record points at nothing on disk.
        book.mFile = PATH.getBookDir() + "远山.ebk3";
        book.mName = "远山";
        book.mBookID = bid;
        book.mType = 10;
        book.mDownStatus = 0;
        DBAdapter.getInstance().insertBook(book);

        // openSerializedEpubIfReady returns false for this record, so nothing is opened.
        assertFalse(SerializedEpubUtil.openSerializedEpubIfReady(1, 0, "远山.ebk3", bid));
    }
}
