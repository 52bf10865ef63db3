/*
 * Exercises the shelf's sort dialog. Sorting by name must order books by their stored pinyin, and
 * sorting by time must put the most recently read book first; in both cases the chosen mode is
 * saved in the read config. Books are added and given pinyin in the database, the shelf is shown,
 * and a long press opens edit mode, whose bottom bar offers sort. Order is read from the grid's
 * laid-out children, so each check first measures and lays out the grid.
 */
package com.torbedor.iReader.bookshelf.ui;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.addBook;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.idle;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.showShelf;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.viewOf;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import backend.StandInServer;

import com.chaozh.iReaderFree.R;
import com.dalralia.ireadersdk.IreaderApi;
import com.seltalia.fairyland.HostTestSupport;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import shelfload.ShelfLoadState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 排序: 编辑底栏的排序, 按书名: 书架按拼音排好, 排序方式记下 */
@RunWith(RobolectricTestRunner.class)
public class BookShelfSortTest {

    @Before
    public void joinReader() throws Exception {
        StandInServer.start();
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes pinyin to the database row because name sorting compares this field, not the Chinese
     * title. baishezhuan < jinghuayuan < rulinwaishi gives the expected order.
     */
    private static void pinyin(BookItem b, String py) {
        b.mPinYinAll = py;
        DBAdapter.getInstance().updateBook(b);
    }

    /**
     * Joins the name of the first book in each grid child, in child order, separated by single
     * spaces. Only cells that exist as children count, so the result is the on-screen order.
     */
    private static String order(BookShelfFragment shelf) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < shelf.gridShelf.getChildCount(); i++) {
            names.append(((BookImageView) shelf.gridShelf.getChildAt(i)).getBookAt(0).bookName).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void sortingByNameOrdersTheShelfAndIsSaved() throws Exception {
        pinyin(addBook("镜花缘", null), "jinghuayuan");
        pinyin(addBook("白蛇传", null), "baishezhuan");
        pinyin(addBook("儒林外史", null), "rulinwaishi");
        BookShelfFragment shelf = showShelf();

        shelf.longClickListener.onLongClick(viewOf(shelf, "儒林外史"), 0);
        idle();
        shelf.bottomBar.findViewById(R.id.tv_sort).performClick();
        idle();
        shelf.sortDialog.findViewById(R.id.bookshelf_sort_by_name).performClick();
        waitUntil(() -> {
            // Forces a measure and layout pass so the grid's children reflect the adapter's new
            // order before they are read.
            shelf.gridShelf.measure(0, 0);
            shelf.gridShelf.layout(0, 0, 1080, 1920);
            return "白蛇传 镜花缘 儒林外史".equals(order(shelf));
        });
        // 1 is the mode value the test expects to be stored after choosing sort by name.
        assertEquals(1, ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode);
    }

    /** 按时间: 最近读过(从书架打开读)的书排最前 (不按拼音); 再读一本, 它回到最前 */
    @Test
    public void sortingByTimePutsTheLastReadBookFirst() throws Exception {
        String[][] books = {{"西厢记", "xixiangji"}, {"桃花扇", "taohuashan"}, {"牡丹亭", "mudanting"}};
        for (String[] book : books) {
            BookItem b = addBook(book[0], null);
            // Each book gets a real text file with a chapter heading so the TXT reader can open it
            // in read().
            Files.write(new File(b.mFile).toPath(), ("第一回\n" + book[0]).getBytes(StandardCharsets.UTF_8));
            pinyin(b, book[1]);
        }
        BookShelfFragment shelf = showShelf();
        // 牡丹亭 is read first and 西厢记 second, so 西厢记 is the latest. 桃花扇 stays unread.
        read(shelf, "牡丹亭");
        read(shelf, "西厢记");

        shelf.longClickListener.onLongClick(viewOf(shelf, "西厢记"), 0);
        idle();
        shelf.bottomBar.findViewById(R.id.tv_sort).performClick();
        idle();
        shelf.sortDialog.findViewById(R.id.bookshelf_sort_by_time).performClick();
        // startsWith checks only the order of the read books. The trailing space makes 牡丹亭 match
        // as a whole name.
        waitFor(shelf, "西厢记 牡丹亭 "); // 没读过的书在后
        assertEquals(3, ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode);
        // Back leaves edit mode, so the next tap opens the book instead of selecting it.
        shelf.onBackPress();
        idle();
        read(shelf, "桃花扇");
        // Reading 桃花扇 last moves it ahead of 西厢记, which shows that time order keeps updating after
        // the mode is chosen.
        waitFor(shelf, "桃花扇 西厢记 牡丹亭");
    }

    /** 点书进阅读页, 翻开读过后返回书架 */
    private static void read(BookShelfFragment shelf, String name) {
        Util.resetLastClickTime();
        waitUntil(ShelfLoadState::isReady); // 书架加载完才响应点书
        shelf.bookClickListener.onItemClick(viewOf(shelf, name), 0);
        idle();
        // Takes the intent the shelf click started and runs the TXT reader through setup, pause,
        // stop and destroy: opening the book and leaving it.
        Intent intent = HostTestSupport.nextStarted();
        Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup().pause().stop().destroy();
        // Hands the reader's cancelled result back to the shelf with request code 4 and then
        // resumes the shelf, as happens when the user returns from reading.
        shelf.onActivityResult(4, Activity.RESULT_CANCELED, null);
        shelf.onResume(); // 书架页回到前台
        idle();
    }

    /**
     * Uses the same layout-then-read polling as the name test, but compares only the leading
     * names, so books placed after them do not matter.
     */
    private static void waitFor(BookShelfFragment shelf, String names) {
        waitUntil(() -> {
            shelf.gridShelf.measure(0, 0);
            shelf.gridShelf.layout(0, 0, 1080, 1920);
            return order(shelf).startsWith(names);
        });
    }
}
