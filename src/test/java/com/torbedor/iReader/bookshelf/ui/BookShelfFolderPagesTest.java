/*
 * Opens shelf folders and checks the folder pager. There is one page per class, and paging
 * switches the shown class and its books. Renaming through the name field updates the database,
 * back closes the folder, and moving a folder's only book out removes the class. Tests get the
 * shelf either from showShelf in a bare host or from ReaderStartTest.openShelf, whose
 * ActivityBookShelf holds it as its first main tab. Before each tap they wait until the folder
 * view exists and ShelfLoadState.isReady holds, and they reset Util's last click time.
 */
package com.torbedor.iReader.bookshelf.ui;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.addBook;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.idle;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.showShelf;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.viewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;

import backend.StandInServer;

import com.chaozh.iReaderFree.R;
import com.dalralia.ireadersdk.IreaderApi;
import com.seltalia.fairyland.ReaderStartTest;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;

import java.util.Arrays;

import shelfload.ShelfLoadState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 打开分类: 点书架上的分类, 每个分类一页, 翻页看别的分类; 点分类名改名; 返回关上; 分类最后一本书移回书架 */
@RunWith(RobolectricTestRunner.class)
public class BookShelfFolderPagesTest {

    @Before
    public void joinReader() throws Exception {
        StandInServer.start();
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        DBAdapter.getInstance().clearBookShelfTable(); // 库在同一个类的测试之间留着: 每个测试从空书架开始
    }

    /** The shelf's folder of that name, or null */
    static BookImageView folderOf(ViewGridBookShelf grid, String name) {
        // Scans only the grid's current children, so a folder outside them gives null; a folder
        // matches by folderMode and a click path equal to the class name.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View v = grid.getChildAt(i);
            if (v instanceof BookImageView && ((BookImageView) v).folderMode && name.equals(((BookImageView) v).getClickPath())) {
                return (BookImageView) v;
            }
        }
        return null;
    }

    /**
     * Pager pages are looked up by a view id equal to their position, so the current item doubles
     * as the id of its GridView.
     */
    private static int shownBooks(BookShelfFragment shelf) {
        return ((GridView) shelf.folderPager.findViewById(shelf.folderPager.getCurrentItem())).getAdapter().getCount();
    }

    private static String classOf(BookItem b) {
        return DBAdapter.getInstance().queryBook(b.mID).mClass;
    }

    @Test
    public void aTappedFolderOpensOnItsPageAndItsNameCanBeChanged() throws Exception {
        addBook("天龙八部", "武侠");
        addBook("鹿鼎记", "武侠");
        BookItem santi = addBook("三体", "科幻");
        BookShelfFragment shelf = showShelf();
        waitUntil(() -> folderOf(shelf.gridShelf, "科幻") != null && ShelfLoadState.isReady()); // 加载完才响应点书

        Util.resetLastClickTime();
        shelf.bookClickListener.onItemClick(folderOf(shelf.gridShelf, "科幻"), 0);
        idle();
        // The tapped 科幻 opens on page 0 and 武侠 sits on page 1, the same order the class list shows
        // after the rename.
        assertEquals(2, shelf.folderPager.getAdapter().getCount()); // 每个分类一页
        assertEquals("科幻", shelf.folderNameText.getText().toString());
        assertEquals(1, shownBooks(shelf));
        shelf.folderPager.setCurrentItem(1); // 翻到下一个分类
        idle();
        assertEquals("武侠", shelf.folderNameText.getText().toString());
        // 科幻 holds 1 book and 武侠 holds 2, so the shown count follows the page.
        assertEquals(2, shownBooks(shelf));

        shelf.folderPager.setCurrentItem(0);
        idle();
        Util.resetLastClickTime();
        shelf.dragTopName.performClick(); // 点分类名: 改名
        idle();
        shelf.classNameEdit.setText("硬科幻");
        // The Done action commits the rename, changing both the title and the book's class.
        shelf.classNameEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("硬科幻", shelf.folderNameText.getText().toString());
        assertEquals("硬科幻", classOf(santi));
        // The rename keeps the class order, with the renamed class still first.
        assertEquals(Arrays.asList("硬科幻", "武侠"), DBAdapter.getInstance().queryShelfItemAllClass());
        shelf.onBackPress(); // 返回: 分类关上
        waitUntil(() -> shelf.folderFrame.getVisibility() != View.VISIBLE);

        moveLastBookOut(shelf, "硬科幻"); // 把它唯一的书移回书架: 空分类关上, 不再有
        // The moved book's class now counts as the shelf itself for isFolderTypeBookShelf.
        assertTrue(DBAdapter.isFolderTypeBookShelf(classOf(santi)));
        assertEquals(Arrays.asList("武侠"), DBAdapter.getInstance().queryShelfItemAllClass());
    }

    /** 宿主用 jumpToBookShelf 打开的书架 */
    private static BookShelfFragment shelfOf(ActivityBookShelf page) {
        // The shelf is the fragment of tab 0 of the page's main tab fragment.
        return (BookShelfFragment) MainTabFragment.getTabs(page.mainTabFragment)[0].fragment;
    }

    /** 点开这个分类 (书架加载完才响应点书) */
    private static void openFolder(BookShelfFragment shelf, String name) {
        waitUntil(() -> folderOf(shelf.gridShelf, name) != null && ShelfLoadState.isReady());
        Util.resetLastClickTime();
        shelf.bookClickListener.onItemClick(folderOf(shelf.gridShelf, name), 0);
        idle();
    }

    /** 打开分类, 长按它唯一的书, 移动到第一格 (全部分类, 即书架本身); 等分类关上 */
    private static void moveLastBookOut(BookShelfFragment shelf, String folder) {
        openFolder(shelf, folder);
        // The folder holds a single book, so child 0 of its page grid is that book.
        GridView books = (GridView) shelf.folderPager.findViewById(shelf.folderPager.getCurrentItem());
        shelf.longClickListener.onLongClick((BookImageView) books.getChildAt(0), 0);
        idle();
        shelf.bottomBar.findViewById(R.id.tv_move_layout).performClick();
        idle();
        GridView folders = (GridView) shelf.folderOnlyView.findViewById(R.id.floder_only_grid_view);
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        waitUntil(() -> shelf.folderFrame.getVisibility() != View.VISIBLE && !shelf.backHandled); // 移完了, 返回键又管用
    }

    @Test
    public void oneBackClosesAnOpenFolder() throws Exception {
        addBook("天龙八部", "武侠");
        addBook("鹿鼎记", "武侠");
        ActivityBookShelf page = ReaderStartTest.openShelf();
        BookShelfFragment shelf = shelfOf(page);
        openFolder(shelf, "武侠");
        assertEquals(View.VISIBLE, shelf.folderFrame.getVisibility());

        // Back goes to the activity rather than to the fragment; the test checks that it still
        // reaches the open folder.
        page.onBackPressed();
        idle();
        // A closed folder frame is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, shelf.folderFrame.getVisibility());
    }

    @Test
    public void aFoldersLastBookMovedOutStandsOnTheShelf() throws Exception {
        BookItem santi = addBook("三体", "科幻");
        addBook("天龙八部", null);
        BookShelfFragment shelf = shelfOf(ReaderStartTest.openShelf());
        moveLastBookOut(shelf, "科幻");
        viewOf(shelf, "三体");
        // The book's class becomes SHELF_CLASS_DEFAULT rather than the null that addBook gives
        // books outside folders.
        assertEquals(DBAdapter.SHELF_CLASS_DEFAULT, classOf(santi)); // 书架
        viewOf(shelfOf(ReaderStartTest.openShelf()), "三体"); // 重新打开的书架上也在
    }

    @Test
    public void twoLastBookMovesInOneSessionBothCloseTheirFolders() throws Exception {
        addBook("三体", "科幻");
        addBook("天龙八部", "武侠");
        BookShelfFragment shelf = shelfOf(ReaderStartTest.openShelf());
        moveLastBookOut(shelf, "科幻");
        moveLastBookOut(shelf, "武侠");
        // Both classes are gone, so the second move still worked after the first had closed its
        // folder in the same session.
        assertEquals(Arrays.asList(), DBAdapter.getInstance().queryShelfItemAllClass());
    }
}
