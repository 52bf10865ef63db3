package com.torbedor.iReader.bookshelf.ui;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.addBook;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.idle;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.showShelf;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.viewOf;
import static org.junit.Assert.assertEquals;

import backend.StandInServer;

import com.chaozh.iReaderFree.R;
import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

    private static void pinyin(BookItem b, String py) {
        b.mPinYinAll = py;
        DBAdapter.getInstance().updateBook(b);
    }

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
            shelf.gridShelf.measure(0, 0);
            shelf.gridShelf.layout(0, 0, 1080, 1920);
            System.out.println("ORDER " + order(shelf) + " mode " + ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode); return "白蛇传 镜花缘 儒林外史".equals(order(shelf));
        });
        assertEquals(1, ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode);
    }

    /** 按时间: 最近读的书排最前 (不按拼音) */
    @Test
    public void sortingByTimePutsTheLastReadBookFirst() throws Exception {
        String[][] books = {{"西厢记", "xixiangji"}, {"桃花扇", "taohuashan"}, {"牡丹亭", "mudanting"}};
        long[] readAt = {2000L, 3000L, 1000L};
        for (int i = 0; i < 3; i++) {
            BookItem b = addBook(books[i][0], null);
            b.mReadTime = readAt[i];
            pinyin(b, books[i][1]);
        }
        BookShelfFragment shelf = showShelf();

        shelf.longClickListener.onLongClick(viewOf(shelf, "西厢记"), 0);
        idle();
        shelf.bottomBar.findViewById(R.id.tv_sort).performClick();
        idle();
        shelf.sortDialog.findViewById(R.id.bookshelf_sort_by_time).performClick();
        waitUntil(() -> {
            shelf.gridShelf.measure(0, 0);
            shelf.gridShelf.layout(0, 0, 1080, 1920);
            return order(shelf).startsWith("桃花扇 西厢记 牡丹亭");
        });
        assertEquals(3, ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode);
    }
}
