package com.torbedor.iReader.bookshelf.ui;

import android.database.Cursor;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.BookShelfMenuHelper;
import com.torbedor.iReader.ui.window.WindowControl;

import banner.BannerHelper;
import book.BookInfo;
import book.BookState;
import cloud.CloudDownloadManager;
import digest.DigestManager;
import app.bookshelf.sign.ReadTimeView;
import app.download2.BookDownloadManager;
import play.BookPlayHelper;
import app.presenter.BookShelfPresenter;
import app.bookshelf.ShelfDataManager;
import shelfdata.ShelfDataTask;
import app.bookshelf2.BookshelfManager;
import app.bookshelf2.FolderMoveAdapter;
import app.download.DownloadTask;
import app.util2.StorageUtils;
import app.util2.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements ReadTimeView
{
    public static final Object lock = new Object();
    public static HashSet<PluginRely.IPluginShelfLongClickListener> pluginLongClickListeners = new HashSet<>();
    public String mClassName;
    public Point firstPoint;
    public FrameLayout mContentLayout;
    public boolean mDraging;
    public BottomRelativeLayout mBottomLayout;
    public boolean mFolderOpend;
    public LinearLayout mBottomLayout_edit;
    public LinearLayout mBottomLayout2;
    public RelativeLayout mFolderLayout;
    public BookShelfFrameLayout mMoveFolderLayout;
    public BookShelfFrameLayout mFolderFrame;
    public TextView mMoveFolderSelected;
    public DigestLayout mDigestLayout;
    public ViewShelfHeadParent mHeadViewParent;
    public ViewGridBookShelf mGallery;
    public ImageView mMoveFolderBack;
    public FolderViewPager mFolderViewPager;
    public OpenBookView mOpenBookView;
    public ProgressDialogHelper mProgressDialog;
    public TitleBar mTitleBar;
    public ImageView mTitleIcon;
    public BannerHelper mBannerHelper;
    public TextView mMoveFolderName;
    public TextView mDeleteButton;
    public TextView mEdit_TitleBar;
    public BookShelfMenuHelper mMenuHelper;
    public WindowControl mWindowControl;
    public BookPlayHelper mBookSHelper;
    public View myView;
    public View mTipView;
    public BookState mBookOpenTask;
    public ShelfDataTask mClassifyDataTask;
    public DigestManager mDigestManager;
    public AdProxy mAdProxy;
    public ShelfMode mEditMode = ShelfMode.Normal;
    public BookInfo mSelectedItem = null;
    public boolean mBookOpening = false;
    public boolean mSorting = false;
    public ArrayList<MenuItem> sortMenuItems = null;

    public interface AnimCallback
    {
        void onConfirm();

        void onCancel2();
    }

    public enum BookOpenMode
    {
        NONE,
        Animation
    }

    public enum ShelfMode
    {
        Normal,
        Edit_Normal,
        Eidt_Drag
    }

    public boolean isHeadViewActive()
    {
        // This check has a side effect. When the head is fully pulled out, it is animated back and
        // false is returned. True is returned only when scrollY is exactly 0.
        if (mHeadViewParent.getScrollY() == -ViewShelfHeadParent.headHeight)
        {
            mHeadViewParent.animateScrollTo(0);
            return false;
        }
        return mHeadViewParent.getScrollY() == 0;
    }

    public void updateSelectionTitle()
    {
        if (mBottomLayout == null)
        {
            return;
        }

        int num = BookshelfManager.getInstance().getBookCount();
        int total = ShelfDataManager.getInstance().getBookCount();

        // On an empty shelf both counts are 0, so select-all shows as fully selected.
        updateSelectAllTitle(num == total);

        BookshelfManager.getInstance().allSpecialOrUnread();

        updateEditTitle(num);

        updateSelectedCount(num);

        mBottomLayout.hideDeleteCount(num);

        if (mDeleteButton != null)
        {
            mDeleteButton.setText(num > 0 ? getResources().getString(R.string.fold_selected_num, Integer.valueOf(num)) : getResources().getString(R.string.selected_book));
        }
        // Every bottom action except sort is disabled while nothing is selected.
        mBottomLayout.setEnabledExceptSort(mBottomLayout, num <= 0 ? false : true);
    }

    /**
     * Re-orders the shelf items and the books inside every folder on a worker thread.
     * Sort types: 1 by name, 2 folders first, 3 by last read time, 4 by name with local books first.
     */
    private void sortBookListOrShelf(final int sortType)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String sql = "";
                // Items are numbered upward from this base. Sort type 4 starts from
                // getShelfStartOrder() instead. Any sort type outside 1 to 4 leaves sql empty.
                int startOrder = 1000000;
                if (sortType != 1)
                {
                    if (sortType != 2)
                    {
                        if (sortType != 3)
                        {
                            if (sortType == 4)
                            {
                                startOrder = getShelfStartOrder();
                                // Books with bookid 0 are filtered out here, so their stored order
                                // is not rewritten by this pass. Only books with a non-zero bookid
                                // and folders are renumbered.
                                sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin  from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id where  case when shelfItemType = 1 then bookid != 0 else shelfItemType == 2 end  order by  sortpinyin ";
                            }
                        }
                        else
                        {
                            // A folder's time is the latest readlasttime among its books. Ties
                            // fall back to sortpinyin.
                            sql = " select shelfItemId , shelfItemType , shelfItemClass , id ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin , case when shelfItemType = 1 then  b.readlasttime else ( select readlasttime from booklist where class = shelfItemClass order by readlasttime desc  limit 1 offset 0 ) end as time  from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id order by  time desc , sortpinyin";
                        }
                    }
                    else
                    {
                        // shelfItemType desc places type 2 rows (folders) ahead of type 1 rows
                        // (books), with each group ordered by name.
                        sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin  from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id order by shelfItemType desc  ,  sortpinyin ";
                    }
                }
                else
                {
                    // sortpinyin is the book's ext_txt3 for type 1 rows and the shelf item's
                    // item_ext_txt1 for folders.
                    sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin  from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id order by  sortpinyin ";
                }
                // The shelf order and every folder's book order are rewritten inside one
                // transaction while holding the DBAdapter monitor, so other code locking the same
                // adapter never sees a half-sorted shelf.
                synchronized (DBAdapter.getInstance())
                {
                    DBAdapter.getInstance().beginTransaction();
                    updateShelfItemOrder(sql, startOrder);
                    sortFolderBooks(sortType);
                    DBAdapter.getInstance().setTransactionSuccessful();
                    DBAdapter.getInstance().endTransaction();
                }
                // UI state may only change on the main thread. mSorting is cleared only after the
                // dialog is dismissed and the grid is scrolled to the top.
                BookShelfFragment.this.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BookShelfFragment.onSortFinished(BookShelfFragment.this);
                        BookShelfFragment.getProgressDialog(BookShelfFragment.this).dismissDialog();
                        mGallery.smoothScrollToPosition(0);
                        mSorting = false;
                    }
                });
            }
        }).start();
    }

    public void reloadShelf()
    {
        this.onCursorChanged(false);
    }

    public void scrollToLastItem()
    {
        mGallery.animateRestore(mGallery.getChildCount() - 1, 0);
    }

    public int computeScrollOffset()
    {
        // Example: first visible position 8 with 4 columns gives row 2. With viewHeightPx 300 and
        // the first child's top at -50, the result is 2*300 + 50 + paddingTop = 650 + paddingTop.
        int row = mGallery.getFirstVisiblePosition() / mGallery.getNumColumns();
        View v = mGallery.getChildAt(0);
        int offset = v != null ? 0 - v.getTop() : 0;

        return row * BookImageView.viewHeightPx + offset + mGallery.getPaddingTop();
    }

    private void showMoveToFolder(int count)
    {
        closeMenus();
        resetFolderPanel();
        String currentFolder = getCurrentOpenFolder();
        // No folder open lists all folders. In a bookshelf-type folder, three fixed class names
        // are excluded. Otherwise the open folder itself is excluded, and its name's single quotes
        // are doubled so the name stays inside the SQL string literal.
        String sql = TextUtils.isEmpty(currentFolder) ? "select * from shelfitem where shelfItemType == 2 order by shelfItemOrder"
                : DBAdapter.isFolderTypeBookShelf(currentFolder)
                ? "select * from shelfitem where shelfItemType == 2 and shelfItemClass != '\u5168\u90e8\u5206\u7c7b' and shelfItemClass != '\u5168\u90e8\u56fe\u4e66' and shelfItemClass != '\u4e66\u67b6' order by shelfItemOrder"
                : "select * from shelfitem where shelfItemType == 2 and shelfItemClass != '" + currentFolder.replace("'", "''")
                + "' order by shelfItemOrder";
        Cursor cs = DBAdapter.getInstance().execRawQuery(sql);
        // With no cursor, the panel is not shown at all.
        if (cs == null)
        {
            return;
        }
        ViewGridMoveToFolder moveToFolderGrid = (ViewGridMoveToFolder) mFolderLayout.findViewById(R.id.floder_only_grid_view);
        boolean animationFolder;
        // Only the bookshelf-type folder case opens the panel without the folder animation.
        if (!TextUtils.isEmpty(currentFolder) && DBAdapter.isFolderTypeBookShelf(currentFolder))
        {
            animationFolder = false;
        }
        else
        {
            animationFolder = true;
        }
        moveToFolderGrid.setAdapter(new FolderMoveAdapter(APP.getAppContext(), moveToFolderGrid, cs, animationFolder));
        // The frame is attached only once. It uses MATCH_PARENT in both directions with gravity
        // 80, which is Gravity.BOTTOM.
        if (mFolderFrame.getParent() == null)
        {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1, 80);
            ViewGroup v = getRootGroup();
            if (v == null)
            {
                return;
            }
            if (mBottomLayout != null && mBottomLayout.isShown() && v.indexOfChild(mBottomLayout) >= 0)
            {
                // Inserting at the bottom bar's index puts the frame beneath the bar in drawing
                // order, so the bar stays on top.
                v.addView(mFolderFrame, v.indexOfChild(mBottomLayout), lp);
            }
            else
            {
                v.addView(mFolderFrame, lp);
            }
        }
        moveToFolderGrid.setOnItemClickListener(mFolderItemClickListener);
        setMoveFolderPanelVisible(animationFolder, cs.getCount());
    }

    private void unselectBook(BookInfo bookInfo)
    {
        BookshelfManager.getInstance().removeSelected(bookInfo);
    }

    private void updateSelectedCount(int count)
    {
        FrameLayout folderFrame = mFolderFrame;
        if (folderFrame != null && folderFrame.getVisibility() == View.VISIBLE)
        {
            TextView selected = mMoveFolderSelected;
            if (selected != null)
            {
                selected.setText(count <= 0 ? getResources().getString(R.string.selected_book)
                        : getResources().getString(R.string.fold_selected_num, Integer.valueOf(count)));
            }
        }
    }

    private void sortFolderBooks(int sortType)
    {
        String sql = "";
        String bookSql;
        // Types 1 and 2 order folder books by name, then newest read. Type 3 orders by newest
        // read, then name. Type 4 runs two passes: bookid 0 rows other than type 13 first, then
        // bookid non-zero rows. Other types get empty queries.
        if (sortType != 1 && sortType != 2)
        {
            if (sortType != 3)
            {
                if (sortType != 4)
                {
                    bookSql = "";
                }
                else
                {
                    sql = "select id , name , bookid from booklist where class == ?  and bookid == 0  and type != 13 order by ext_txt3";
                    bookSql = "select id , name , bookid from booklist where class == ?  and bookid != 0  order by ext_txt3";
                }
            }
            else
            {
                sql = "select id , name , readlasttime from booklist where class == ?  order by readlasttime desc  , ext_txt3";
                bookSql = "";
            }
        }
        else
        {
            sql = "select id , name , ext_txt3 from booklist where class == ?  order by ext_txt3 , readlasttime desc ";
            bookSql = "";
        }
        ArrayList<String> folders = DBAdapter.getInstance().queryShelfItemAllClass();
        if (folders != null && !folders.isEmpty())
        {
            for (String folder : folders)
            {
                // Every folder restarts numbering at 1000000. For type 4, the second pass
                // continues from the order returned by the first pass, so the second group follows
                // the first.
                int order = updateFolderBookOrder(sql, folder, 1000000);
                if (sortType == 4)
                {
                    updateFolderBookOrder(bookSql, folder, order);
                }
            }
        }
    }

    private void updateEditTitle(int count)
    {
        TextView editTitle = this.mEdit_TitleBar;
        if (editTitle != null)
        {
            if (mEditMode == ShelfMode.Normal)
            {
                editTitle.setVisibility(View.GONE);
            }
            else
            {
                editTitle.setVisibility(View.VISIBLE);
                this.mEdit_TitleBar.setText(count <= 0 ? getResources().getString(R.string.selected_book)
                        : getResources().getString(R.string.fold_selected_num, Integer.valueOf(count)));
            }
        }
        updateBottomBarState();
    }

    private void deleteEmptyFolder(BookInfo bookInfo)
    {
        if (bookInfo != null)
        {
            DBAdapter.getInstance().deleteFolderIfIsEmpty(bookInfo.className);
            reloadShelf();
            final ViewTreeObserver observer = mGallery.getViewTreeObserver();
            // A one-shot listener. It removes itself so it runs only on the first draw after the
            // reload, then clears isDeleting and reports state 2. Returning true lets that frame
            // draw.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    observer.removeOnPreDrawListener(this);
                    mGallery.isDeleting = false;
                    if (BookShelfFragment.getShelfStateListener(BookShelfFragment.this) != null)
                    {
                        BookShelfFragment.getShelfStateListener(BookShelfFragment.this).onStateChanged(2);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Finds where the opened book is shown on the shelf, so the opening animation starts there;
     * a book outside the visible rows starts from below or above the screen.
     */
    private void handleOpenBookMessage(Message msg)
    {
        mBookOpenTask = (BookState) msg.obj;
        hideLoading();
        // The start point is only computed when the shelf is not sorted by time, and only for open
        // type 1 books that need the animation.
        if (!BookSHUtil.isTimeSort())
        {
            BookState bookState = mBookOpenTask;
            if (bookState.openType == 1 && bookState.needAnimation)
            {
                GridView gallery = mGallery;
                if (gallery != null && gallery.getChildCount() > 0)
                {
                    firstPoint = new Point();
                    int found = 0;
                    // Each child is matched by the file path of its first book. There is no break,
                    // so if several children match, the last one wins.
                    for (int i = 0; i < mGallery.getChildCount(); i++)
                    {
                        BookImageView child = (BookImageView) mGallery.getChildAt(i);
                        ArrayList<BookInfo> books = child.bookList;
                        if (books != null && books.get(0) != null)
                        {
                            String path = mBookOpenTask.filePath;
                            if (path != null && path.equals(child.bookList.get(0).filePath))
                            {
                                int[] location = getViewLocation(child);
                                Point point = firstPoint;
                                point.x = location[0];
                                point.y = location[1];
                                mOpenBookView.setFirstPoint(point);
                                found = 1;
                            }
                        }
                    }
                    // When the book is not among the visible children, the DB order against the
                    // first visible child's first book decides the start point. A returned path
                    // equal to the opened book puts the start point below the screen; any other
                    // path puts it above. An empty result leaves mOpenBookView without a new
                    // point.
                    if (found == 0)
                    {
                        String firstPath = DBAdapter.getInstance()
                                .compareOrderByBookId(mBookOpenTask.filePath, ((BookImageView) mGallery.getChildAt(0)).bookList.get(0).filePath);
                        if (!TextUtils.isEmpty(firstPath))
                        {
                            if (firstPath.equals(mBookOpenTask.filePath))
                            {
                                firstPoint.y = DeviceInfor.DisplayHeight() + BookImageView.bookHeightPx;
                            }
                            else
                            {
                                firstPoint.y = -BookImageView.bookHeightPx;
                            }
                            // The start point is centred horizontally. Example: width 1080 and
                            // bookWidthPx 200 give x = 440.
                            firstPoint.x = (DeviceInfor.DisplayWidth() - BookImageView.bookWidthPx) / 2;
                            mOpenBookView.setFirstPoint(firstPoint);
                        }
                    }
                }
            }
        }
    }

    private void handleAlreBexMessage(Message msg)
    {
        if (msg.getData() != null)
        {
            // The temporary download task is finished whenever its path is present, even when
            // msg.obj is empty and no refresh follows.
            String tmpPath = msg.getData().getString("alreBexPathTmp");
            if (tmpPath != null)
            {
                DownloadTask task = CloudDownloadManager.getInstance().getTask(tmpPath);
                if (task != null)
                {
                    task.finish();
                }
            }
        }
        if (StringUtil.isEmpty((String) msg.obj))
        {
            return;
        }
        refreshBookshelf();
        if (isFolderOpen())
        {
            loadFloderBooks(mClassName, true);
        }
    }

    private void setBookshelfEditing(boolean editing)
    {
        openReader(editing, true);
    }

    private void selectBookView(BookImageView view)
    {
        if (view != null)
        {
            boolean isFolder = view.isFolder;
            int i = 0;
            // Selecting a folder view selects every book in that folder. A null folder list
            // selects nothing.
            if (isFolder)
            {
                CopyOnWriteArrayList<BookInfo> books = ShelfDataManager.getInstance().getFolderBooks(view.folderName);
                int size = books == null ? 0 : books.size();
                for (; i < size; i++)
                {
                    BookInfo bookInfo = books.get(i);
                    if (bookInfo != null)
                    {
                        BookshelfManager.getInstance().addSelected(bookInfo);
                    }
                }
            }
            else
            {
                BookInfo bookInfo = view.getBook(0);
                if (bookInfo != null)
                {
                    BookshelfManager.getInstance().addSelected(bookInfo);
                }
            }
        }
    }

    private void startShelfDataTask(boolean needSdcard)
    {
        // When an SD card is required but absent, only a tip is shown and no task starts.
        if (!StorageUtils.hasSdcard() && needSdcard)
        {
            showTipDialog(APP.getString(R.string.no_sdcard), APP.getString(R.string.tip_sdcard_file_not_can), null);
            return;
        }
        // All book downloads are stopped before scanning while the shelf manager is busy or
        // loading.
        if (BookshelfManager.getInstance().isBusy() || BookshelfManager.getInstance().isLoading())
        {
            BookDownloadManager.getInstance().stopAll();
        }
        mProgressDialog.setDialogListener(new APP.DialogListener()
        {
            @Override
            public void onCancel(Object tag)
            {
                // The task is cancelled only for this dialog's tag, but the field is cleared on
                // any cancel.
                if (tag.equals(BookShelfFragment.getDialogTag()) && BookShelfFragment.getDataTask(BookShelfFragment.this) != null)
                {
                    BookShelfFragment.getDataTask(BookShelfFragment.this).cancel();
                }
                mClassifyDataTask = null;
            }
        }, lock);
        (mClassifyDataTask = new ShelfDataTask(getHandler(), needSdcard)).start();
    }

    public static void addPluginLongClickListener(PluginRely.IPluginShelfLongClickListener listener)
    {
        // Null listeners are ignored. The static set keeps each listener once for all fragment
        // instances.
        if (listener != null)
        {
            pluginLongClickListeners.add(listener);
        }
    }

    private void hideTipView(Message msg)
    {
        Object obj = msg.obj;
        int count;
        if (obj instanceof Integer)
        {
            // A non-Integer obj, including null, counts as zero.
            count = (Integer) obj;
        }
        else
        {
            count = 0;
        }
        View view = myView;
        if (view != null && view.getParent() != null)
        {
            Animation animation = new AlphaAnimation(1.0F, 0.0F);
            animation.setAnimationListener(new TipFadeOutListener(this, count));
            animation.setDuration(300L);
            // The tip fades out over 300 ms, and the view is removed 2000 ms later. Without a
            // fragment handler, a new Handler on the current thread's looper is used.
            mTipView.startAnimation(animation);
            Handler handler = getHandler();
            (handler == null ? new Handler() : handler).postDelayed(removeViewRunnable, 2000L);
        }
        else if (count > 0)
        {
            // When the tip is not attached, the shelf is refreshed only if the count is positive.
            refreshBookshelf();
        }
    }

    private boolean isFolderNameExist(String folderName)
    {
        String noCategory = getResources().getString(R.string.bookshelf__general__without_category);
        // Bookshelf-type names and the no-category label always count as taken. A toast is shown
        // whenever true is returned.
        if (!DBAdapter.isFolderTypeBookShelf(folderName) && !folderName.equals(noCategory))
        {
            LinkedList<String> list = DBAdapter.getInstance().queryAllClassfy();
            for (int i = 0; i < list.size(); i++)
            {
                if (folderName.equals(list.get(i)))
                {
                    APP.showToast(getResources().getString(R.string.bookshelf__general__file_name_exist));
                    return true;
                }
            }
            return false;
        }
        APP.showToast(getResources().getString(R.string.bookshelf__general__file_name_exist));
        return true;
    }

    private void runAnimCallback(AnimCallback callback, boolean animate)
    {
        // Both animations receive the same callback.
        animateFolderOut(callback, animate);
        animateShelfIn(callback, animate);
    }

    private void onDigestClick(View view)
    {
        if (view != mDigestLayout.getTitleView() && view != mDigestLayout.getSummaryView())
        {
            if (view == mDigestLayout.getRightArrow() || view == mDigestLayout.getSwitchButton() || view == mDigestLayout.getLeftArrow())
            {
                // A true tag moves forward with direction 0 and refreshes the head. A false tag
                // moves back with direction 1, but only to a non-null, non-default digest.
                if ((Boolean) view.getTag())
                {
                    DigestData current = DigestManager.getInstance().getCurrent();
                    switchDigest(DigestManager.getInstance().getNext(1), current, 0);
                    refreshDigestHead();
                }
                else
                {
                    DigestData previous = DigestManager.getInstance().getPrevious();
                    if (previous != null && !previous.isDefault)
                    {
                        switchDigest(previous, DigestManager.getInstance().getCurrent(), 1);
                        updateDigest(previous);
                    }
                }
            }
        }
        else if (mHeadViewParent.getScrollY() < 0)
        {
            // Tapping the title or summary refreshes only while the head is pulled down, which is
            // when scrollY is negative.
            mDigestManager.requestRefresh();
        }
    }
}
