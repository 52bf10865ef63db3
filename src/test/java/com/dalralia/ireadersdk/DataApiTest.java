/*
 * Robolectric tests for DataApi, the side the host uses to read the reader's shelf. shelve writes
 * BookItem rows straight into DBAdapter, and getAllBooks reads them back as Book objects: net
 * books (type 13) are dropped, and each cover comes from KEY_EXT_TXT2 or from getBookImageUrl. A
 * host whose package name has no matching IreaderProvider authority gets a fixed list of seven
 * default books instead. registerBookDataChangedListener returns the ContentObserver it registers,
 * and the host needs that object to unregister it.
 */
package com.dalralia.ireadersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Looper;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The host reads the reader's shelf through IreaderProvider */
@RunWith(RobolectricTestRunner.class)
public class DataApiTest {

    @Test
    public void shelfBooksComeThroughTheProviderWithoutNetBooks() {
        // The row id returned here is kept so the update below can find this book's row.
        long epub = shelve(98100001, "连载书", 24);
        shelve(98100002, "听书", 26);
        shelve(98100003, "网络书", 13);
        // A value in KEY_EXT_TXT2 becomes the book's bookPic in place of the cover address built
        // from the type.
        ContentValues preset = new ContentValues();
        preset.put(DataApi.KEY_EXT_TXT2, "file:///preset.jpg");
        DBAdapter.getInstance().update("booklist", preset, "id = ?", new String[]{String.valueOf(epub)});

        Map<String, Book> mine = new HashMap<>();
        for (Book b : DataApi.getAllBooks(RuntimeEnvironment.getApplication())) {
            // The database is shared with other tests, so only books with this test's 981000 id
            // prefix are counted.
            if (b.bookId.startsWith("981000")) {
                mine.put(b.bookId, b);
            }
        }
        assertEquals(2, mine.size());
        assertFalse("net books are dropped", mine.containsKey("98100003"));
        assertEquals("file:///preset.jpg", mine.get("98100001").bookPic);
        // Type 26 has no preset cover, so its cover address is URL_VOICE_COVER + id + "&type=2".
        assertEquals(DataApi.URL_VOICE_COVER + "98100002&type=2", mine.get("98100002").bookPic);
        assertEquals("听书", mine.get("98100002").bookName);
    }

    @Test
    public void hostWithoutTheProviderGetsTheDefaultBooksInReverse() {
        // The provider authority is built from the package name (see the shelf Uri below).
        // Changing the package name therefore points the lookup at an authority that no provider
        // serves.
        Context otherHost = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.example.otherhost";
            }
        };
        ArrayList<Book> books = DataApi.getAllBooks(otherHost);
        assertEquals(7, books.size());
        // The defaults come back in reverse order, so the first element is 11662505 and index 5
        // has the download cover for 11164815.
        assertEquals("11662505", books.get(0).bookId);
        assertEquals(DataApi.URL_COVER_DOWNLOAD + "11164815", books.get(5).bookPic);
    }

    @Test
    public void coverAddressFollowsBookType() {
        // The cover follows the book type: 26 maps to &type=2 and 27 maps to &type=1, both on
        // URL_VOICE_COVER. Type 24 uses URL_COVER_DOWNLOAD + id, and type 28 gives an empty
        // string.
        assertEquals(DataApi.URL_VOICE_COVER + "123&type=2", DataApi.getBookImageUrl(26, 123));
        assertEquals(DataApi.URL_VOICE_COVER + "5&type=1", DataApi.getBookImageUrl(27, 5));
        assertEquals(DataApi.URL_COVER_DOWNLOAD + "11761134", DataApi.getBookImageUrl(24, 11761134));
        assertEquals("", DataApi.getBookImageUrl(28, 0));
    }

    @Test
    public void listenerHearsShelfChangesUntilItsObserverIsUnregistered() {
        Context host = RuntimeEnvironment.getApplication();
        // This authority matches the one the listener observes, so notifyChange here reaches the
        // observer.
        Uri shelf = Uri.parse("content://" + host.getPackageName() + ".IreaderProvider");
        // A one-element array lets the anonymous listener increase a count that the test can read.
        final int[] heard = {0};
        ContentObserver observer = DataApi.registerBookDataChangedListener(host, new DataApi.DataChangeListener() {
            @Override
            public void onDataChanged(boolean isDataChange) {
                heard[0]++;
            }
        });
        host.getContentResolver().notifyChange(shelf, null);
        // The change is delivered through the main looper, so it has to be idled before counting.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard[0]);

        // The host must keep the returned observer; unregistering it stops delivery, and the count
        // stays at 1.
        host.getContentResolver().unregisterContentObserver(observer);
        host.getContentResolver().notifyChange(shelf, null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard[0]);
    }

    /**
     * Inserts a BookItem whose path is built from its id and returns the new booklist row id.
     */
    private static long shelve(int bookId, String name, int type) {
        BookItem book = new BookItem("/sdcard/books/" + bookId);
        book.mBookID = bookId;
        book.mName = name;
        book.mType = type;
        return DBAdapter.getInstance().insertBook(book);
    }
}
