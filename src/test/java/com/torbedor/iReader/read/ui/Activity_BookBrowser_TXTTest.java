package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;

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
import app.book.EpubChapterPatch;
import app.book.LocalBookHandler;

/**
 * 阅读页开书: 书按格式建(BaseBook.createBook), 新书在书单里得到一行(同一文件再开不再加行).
 * 排版引擎是替身, 打不开任何书: 阅读页提示 book_open_error 并关闭. 文件不在时不建行.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_BookBrowser_TXTTest {

    @Before
    public void joinReader() {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void openingABookAddsItsRowOnceAndTheStandInEngineClosesTheReader() throws Exception {
        File txt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "围城.txt");
        Files.write(txt.toPath(), "第一章\n方鸿渐".getBytes(StandardCharsets.UTF_8));

        Activity_BookBrowser_TXT activity = open(txt.getPath());
        BookItem row = DBAdapter.getInstance().queryBook(txt.getPath());
        assertNotNull(row);
        assertEquals(1, row.mType);
        assertTrue(activity.mBrowserFragment.curBook instanceof LocalBookHandler);
        assertTrue(activity.mBrowserFragment.curBook.isNewBook());
        shadowOf(Looper.getMainLooper()).idle();
        TextView toast = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(activity.getString(R.string.book_open_error), toast.getText().toString());
        assertTrue(activity.isFinishing());

        Activity_BookBrowser_TXT again = open(txt.getPath());
        assertEquals(row.mID, again.mBrowserFragment.curBook.getBookItem().mID);
        assertTrue(!again.mBrowserFragment.curBook.isNewBook());
    }

    @Test
    public void formatDecidesTheBookAndAMissingFileNothing() throws Exception {
        File epub = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.epub");
        Files.write(epub.toPath(), new byte[]{'P', 'K'});
        assertTrue(BaseBook.createBook(epub.getPath()) instanceof EpubChapterPatch);

        String missing = new File(epub.getParent(), "none.txt").getPath();
        assertNull(BaseBook.createBook(missing));
        Activity_BookBrowser_TXT activity = open(missing);
        assertNull(activity.mBrowserFragment);
        assertNull(DBAdapter.getInstance().queryBook(missing));
        assertTrue(activity.isFinishing());
    }

    private static Activity_BookBrowser_TXT open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_BookBrowser_TXT.class);
        intent.putExtra(BookBrowserFragment.KEY_FILE_PATH, path);
        return Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup().get();
    }
}
