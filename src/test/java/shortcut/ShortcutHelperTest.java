/*
 * Pins one online book and one local book to the launcher through ShortcutHelper, then reads them
 * back from Robolectric's ShortcutManager. The online book's shortcut intent must carry the reader
 * address built from the package name, bookid and type. For the local book only the label is
 * checked, and both are indexed in the order they were pinned.
 */
package shortcut;

import static org.junit.Assert.assertEquals;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import book.BookInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 书架长按 "发送到桌面": 在线书的快捷方式打开阅读页 (书号、类型在地址里), 本地书的打开文件 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutHelperTest {

    @Test
    public void booksArePinnedToTheDesktopWithTheirReadAddress() {
        BookInfo online = new BookInfo();
        // The id 9301 and type 24 reappear as bookid=9301&type=24 in the expected address below.
        online.bookId = 9301;
        online.bookType = 24;
        online.bookName = "红楼梦";
        ShortcutHelper.addShortcut(online);
        BookInfo local = new BookInfo();
        local.bookName = "笔记";
        local.bookPath = "/sdcard/books/笔记.txt";
        ShortcutHelper.addShortcut(local);

        List<ShortcutInfo> pinned = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class)
                .getPinnedShortcuts();
        // Two pins are expected, indexed in the order addShortcut was called: online first, local
        // second.
        assertEquals(2, pinned.size());
        assertEquals("红楼梦", pinned.get(0).getShortLabel().toString());
        assertEquals("ireader://" + RuntimeEnvironment.getApplication().getPackageName()
                + "/readbook?from=shortcut_book&bookid=9301&type=24", pinned.get(0).getIntent().getDataString());
        assertEquals("笔记", pinned.get(1).getShortLabel().toString());
    }
}
