/*
 * Checks that local search finds shelf books by their stored pinyin, case-insensitively, by full
 * spelling and by initials. The books reach the shelf three ways: a row inserted directly with its
 * pinyin, a cartoon added through CartoonUtils, and a text file that only becomes searchable after
 * the TXT browser has opened and closed it. The test starts StandInServer and attaches the
 * application context through IreaderApi before it touches the database or PluginRely.
 */
package com.torbedor.iReader.bookshelf.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import backend.StandInServer;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.plugin.search.LocalSearchBookInfo;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXTTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.cartoon.CartoonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 本地搜索: 书名的拼音(存入书库)按关键字不分大小写匹配; 用户自己的书(阅读器里打开即上架)与漫画, 全拼与首字母都能搜到 */
@RunWith(RobolectricTestRunner.class)
public class SearchLocalBookTest {

    @Test
    public void searchMatchesStoredPinyin() throws Exception {
        StandInServer.start();
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        BookItem b = new BookItem();
        b.mName = "白蛇传";
        b.mFile = RuntimeEnvironment.getApplication().getFilesDir() + "/白蛇传.txt";
        b.mType = 1;
        // The stored pinyin is whatever getPinYin makes of this spaced, mixed-case spelling; the
        // upper-case search for "BAISHE" below must match it with exactly one hit.
        b.mPinYinAll = SearchLocalBookUtil.getPinYin("Bai She Zhuan");
        DBAdapter.getInstance().insertBook(b);
        CartoonUtils.updateBookInfo(CartoonUtils.addBookWithDefaults("7302", 1, 1, "牡丹亭")); // 漫画上架, 阅读时记下拼音
        File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "桃花扇.txt");
        // The file exists on disk but has no database row yet, so the search just below finds
        // nothing.
        Files.write(own.toPath(), "第一出 听稗".getBytes(StandardCharsets.UTF_8));
        assertNull(PluginRely.searchLocalBook("taohua")); // 还没上架
        // The whole open, pause, stop, destroy cycle runs before the searches, so they see the
        // book as the reader left it.
        Activity_BookBrowser_TXTTest.open(own.getPath(), -1).pause().stop().destroy();

        assertEquals("桃花扇", PluginRely.searchLocalBook("taohua")[0].mBookName);
        // THS are the initials of the full pinyin, in upper case, so initials match as well as the
        // full spelling.
        assertEquals("桃花扇", PluginRely.searchLocalBook("THS")[0].mBookName);
        assertEquals("牡丹亭", PluginRely.searchLocalBook("mdt")[0].mBookName);
        LocalSearchBookInfo[] found = PluginRely.searchLocalBook("BAISHE");
        assertEquals(1, found.length);
        assertEquals("白蛇传", found[0].mBookName);
        // A keyword that matches no book gives null, not an empty array.
        assertNull(PluginRely.searchLocalBook("xiyou"));
    }
}
