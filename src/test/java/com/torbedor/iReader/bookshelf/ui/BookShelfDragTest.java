/*
 * Simulates a drag on the shelf grid with synthetic touch events and checks that dropping one book
 * on another files both under a new class in the database. drag sends a down event, a long click
 * through the grid's listener, twelve moves and an up event, idling the main looper after each
 * step so posted work runs. The test then reads each book's mClass back with classOf.
 */
package com.torbedor.iReader.bookshelf.ui;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.addBook;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.idle;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.showShelf;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.viewOf;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.bookshelf.MainTabConfig;

import backend.StandInServer;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 拖书: 按住一本书拖到另一本书上停一会儿松手, 两本书成了新分类 "分类1" */
@RunWith(RobolectricTestRunner.class)
public class BookShelfDragTest {

    @Before
    public void joinReader() throws Exception {
        StandInServer.start();
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
    }

    /** 手指按下 from, 长按, 移到 to 上停 600 ms, 松手 */
    static void drag(ViewGridBookShelf grid, View from, View to) {
        // Every event shares down time t; twelve moves at 50 ms steps give the 600 ms hold, and
        // the up event comes 100 ms later at t + 700.
        long t = SystemClock.uptimeMillis();
        // Moves and the up event land on the centre of the target, its left and top plus half its
        // width and height.
        float x = to.getLeft() + to.getWidth() / 2f, y = to.getTop() + to.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                from.getLeft() + from.getWidth() / 2f, from.getTop() + from.getHeight() / 2f, 0));
        // indexOfChild counts only visible children, so the first visible position is added to get
        // the adapter position the listener takes.
        int position = grid.indexOfChild(from) + grid.getFirstVisiblePosition();
        // The long click is called directly on the listener instead of waiting for the grid's own
        // long-press timeout after the down event.
        grid.getOnItemLongClickListener().onItemLongClick(grid, from, position, 0);
        idle();
        for (int i = 1; i <= 12; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y, 0));
            idle();
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static String classOf(BookItem b) {
        return DBAdapter.getInstance().queryBook(b.mID).mClass;
    }

    @Test
    public void aBookDroppedOnABookMakesAFolderOfBoth() throws Exception {
        BookItem hong = addBook("红楼梦", null);
        BookItem shui = addBook("水浒传", null);
        BookItem xi = addBook("西厢记", null);
        BookShelfFragment shelf = showShelf();
        MainTabConfig.currentTab = MainTabConfig.TAB_BOOKSHELF; // 书架 tab 在前台: 才能拖

        drag(shelf.gridShelf, viewOf(shelf, "红楼梦"), viewOf(shelf, "水浒传"));
        waitUntil(() -> "分类1".equals(classOf(hong)) && "分类1".equals(classOf(shui)));
        // The third book was never dragged and keeps its null class.
        assertEquals(null, classOf(xi));

        // Exactly one class exists after the drop, so the drop made no extra folder.
        assertEquals(1, DBAdapter.getInstance().queryShelfItemAllClass().size());
    }
}
