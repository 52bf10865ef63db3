/*
 * Builds and shows the reader's "more" pop-up menu and routes a chosen item to the reader's
 * menu-bar listener. Each constructor resolves the book item used for menu flags and stats: from a
 * model, directly, or by a database lookup by ID. The show methods converge on
 * showMoreMenuInternal. That method sizes the list window, fills it from IMenu.initReadMoreMenu
 * and installs a listener. The listener closes the windows and converts the menu item ID into an
 * onMenuBar code.
 */
package reader.pulldown;

import android.app.Activity;
import android.graphics.Bitmap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.window.IWindowControl;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerSite;
import com.torbedor.iReader.ui.window.WindowListSite;

import app.book.BaseBook;
import eventcache.LoginStats;

public class ReadMoreMenu {
    /**
     * Set on each show call; these fields hold the most recent call's arguments.
     */
    public Activity activity;
    public BookItem bookItemData;
    public BaseBook readerModel;
    /**
     * Screenshot passed to showMoreMenuWithBitmap; assigned after the menu is already shown.
     */
    public Bitmap screenshot;
    /**
     * Receiver of menu choices. The click listener reads this field at click time, so a later show
     * call redirects earlier menus too.
     */
    public ListenerMenuBar bookItem;

    public ReadMoreMenu(BaseBook readerModel) {
        this.readerModel = readerModel;
        // With a null model, bookItemData stays null.
        if (this.readerModel != null) {
            bookItemData = readerModel.getBookItem();
        }
    }

    public ReadMoreMenu(BookItem bookItem) {

        this.bookItemData = bookItem;
    }

    public ReadMoreMenu(int bookId) {
        // The book item is looked up in the local database by its ID.
        bookItemData = DBAdapter.getInstance().queryBookID(bookId);
    }

    public void showMoreMenuWithBitmap(Activity activity, IWindowControl windowControl,
                              ListenerMenuBar bookItem, boolean pdf, boolean content, boolean note, boolean showRemark, int titleH, int screenWidth, Bitmap bitmap, boolean showReflow) {
        // The menu is shown before the screenshot is stored, so the screenshot field is updated
        // only after the window is up.
        showMoreMenu(activity, windowControl, bookItem, pdf, content, note, showRemark, titleH, screenWidth, showReflow);
        screenshot = bitmap;
    }

    public void showMoreMenu(Activity activity, IWindowControl windowControl,
                             ListenerMenuBar bookItem, boolean pdf, boolean content, boolean note, boolean showRemark, int titleH, int screenWidth, boolean showReflow) {
        // The public entry always builds the non-TXT layout; only direct callers of the internal
        // method can pass isTxt true.
        showMoreMenuInternal(activity, windowControl, bookItem, pdf, content, note, showRemark, titleH, screenWidth, showReflow, false);
    }

    public void showMoreMenuInternal(final Activity activity, final IWindowControl windowControl,
                                     ListenerMenuBar bookItem, boolean pdf, boolean content, boolean note, boolean showRemark, int titleH, int screenWidth, final boolean showReflow, final boolean isTxt) {
        this.bookItem = bookItem;
        this.activity = activity;
        // Width, TXT flag and top margin are set before items, so the list is laid out below a
        // title of height titleH.
        final WindowListSite site = new WindowListSite(APP.getAppContext());
        site.setWidth(screenWidth);
        site.setIsTXT(isTxt);
        site.setTopMargin(titleH);
        // The remark item is enabled only for books with a positive ID when showRemark is set. The
        // next flag depends only on a positive ID. The circle count is -1 when the feature is off.
        site.setItems(IMenu.initReadMoreMenu(pdf, content, note, bookItemData.mBookID > 0 && showRemark, bookItemData
                .mBookID > 0, false, showReflow,getCircleRecentCount(bookItemData.mBookID)));
        site.setListenerSite(new ListenerSite() {
            @Override
            public void onSite(MenuItem item) {
                // Both windows are dismissed before acting, so the menu never stays open behind
                // the chosen action; the first ID is the one this method shows the site under.
                windowControl.dissmiss(900000001);
                windowControl.dissmiss(900000000);
                // Closing without animation keeps the list from fading over whatever the chosen
                // action opens.
                site.closeWithoutAnimation();

                // Each handled item ID maps to a different onMenuBar code. Any other ID just
                // closes the menu.
                switch (item.mId) {
                    case 19:
                        // Only the share item logs a stats event, and only when a book item is
                        // known.
                        if (bookItemData != null) {
                            LoginStats.onEvent("reading", bookItemData.mName, bookItemData.mBookID + "", "share", "分享", "window", "查看更多弹窗", null);
                        }
                        ReadMoreMenu.this.bookItem.onMenuBar(0, 11, 0, 0);
                        break;
                    case 20:
                        ReadMoreMenu.this.bookItem.onMenuBar(0, 2, 0, 0);
                        break;
                    case 21:
                        ReadMoreMenu.this.bookItem.onMenuBar(0, 3, 0, 0);
                        break;
                    case 24:
                        ReadMoreMenu.this.bookItem.onMenuBar(0, 21, 0, 0);
                        break;
                    case 25:
                        ReadMoreMenu.this.bookItem.onMenuBar(0, 12, 0, 0);
                        break;
                    case 26:
                        ReadMoreMenu.this.bookItem.onMenuBar(0, 14, 0, 0);
                        break;
                    case 27:
                        ReadMoreMenu.this.bookItem.onMenuBar(0, 15, 0, 0);
                        break;
                    case 28:
                        ReadMoreMenu.this.bookItem.onMenuBar(0, 16, 0, 0);
                        break;
                    case 29:
                        ReadMoreMenu.this.bookItem.onMenuBar(0, 17, 0, 0);
                        break;
                    case 30:
                        ReadMoreMenu.this.bookItem.onMenuBar(0, 22, 0, 0);
                        break;
                    case 32:
                        ReadMoreMenu.this.bookItem.onMenuBar(0, 8, 0, 0);
                        break;
                    default:
                        break;
                }
            }
        });
        windowControl.show(900000001, site);
    }

    /**
     * Returns the stored recent count for a book, or -1 when the book ID is 0 or the UGC switch is
     * off. For example, book 123 reads the key "circle_recent_count123" and gets 0 if nothing was
     * stored.
     */
    public static int getCircleRecentCount(int bookId){
        if(bookId!=0&& PluginRely.getUGCSwitch()){
            return SPHelper.getInstance().getInt("circle_recent_count"+bookId,0);
        }
        return -1;
    }
}
