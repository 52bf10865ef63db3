/*
 * Opens a one-line UTF-8 text file as a book and runs a highlight through creation, a remark edit
 * and deletion. After each step it reads the book's highlight list.
 */
package app.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.idea.IdeaManager;

/** 选中文字划线写想法(createHighlight)、改想法(updateRemark)、删除(deleteHighlight): 都落在书的划线表里 */
@RunWith(RobolectricTestRunner.class)
public class BaseBookHandlerTest {

    @Test
    public void highlightIsSavedEditedAndDeleted() throws Exception {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        APP.initOnBookShelf();
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "围城.txt");
        Files.write(txt.toPath(), "城外的人想冲进去".getBytes(StandardCharsets.UTF_8));
        // A .txt path yields a BaseBookHandler, and the cast relies on that.
        BaseBookHandler book = (BaseBookHandler) BaseBook.createBook(txt.getPath());
        book.setLayoutCore(new LayoutCore());
        IdeaManager ideas = new IdeaManager(book.getBookItem());
        // The local ideas variable holds the only strong reference, which keeps the weakly held
        // callback alive for the whole test.
        book.setCallback(new WeakReference<>(ideas));

        // 0xFFE8554D is an opaque ARGB color; the new highlight gets a positive id, and at first
        // its remark equals the selected text.
        BookHighLight h = book.createHighlight("围城", 0xFFE8554D, true);
        assertTrue(h.id > 0);
        assertEquals(1, book.getHighLights().size());
        assertEquals("围城", book.getHighLights().get(0).remark);

        book.updateRemark(h, "人生也是");
        assertEquals("人生也是", book.getHighLights().get(0).remark);

        book.deleteHighlight(h);
        assertEquals(0, book.getHighLights().size());
    }
}
