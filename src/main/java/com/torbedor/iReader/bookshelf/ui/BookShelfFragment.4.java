package com.torbedor.iReader.bookshelf.ui;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import app.animation.ViewAnimations;

import banner.BannerHelper;

import book.BookInfo;

import cache.BookCacheManager;

import app.cartoon.CartoonUtils;
import app.cartoon.OpenModeCache;

import app.ebook.ChapterDownloadManager;

import cloud.CloudSyncHelper;
import app.bookshelf.CloudSyncManager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.widget.ImageBlur;

import bookdetail.BookDetailGallery;

import ui.fragment.dialog.DialogQueue;

import app.bookshelf.sign.BookshelfSignManager;
import app.bookshelf.sign.ReadTimeView;

import app.download2.BookDownloadManager;
import app.download2.CapDownloadManager;

import java.util.Map;

import listener.OnGridRefreshListener;

import player.PlayTrendsHelper;

import app.store.TmpBookPrefs;

import app.presenter.BookShelfPresenter;

import shelf.BookAdapter;
import app.bookshelf2.BookshelfManager;
import shelf.FolderAdapter;
import app.bookshelf2.HiddenBookQuery;

import stat.ClickStat;

import app.stats.AudioPlayerBase;
import app.stats.VoicePlayer;

/**
 * Bookshelf screen: a book grid under a scrollable head, a folder drawer, an ad placeholder book
 * and edit modes.
 */
public class BookShelfFragment extends BaseFragment<BookShelfPresenter>  implements ReadTimeView {

    public static final Object lock = new Object();
    public IAdView adView;
    public String className;
    public FrameLayout rootLayout;
    public FrameLayout shelfContainer;
    public boolean folderAnimating;
    public BottomRelativeLayout moveToBar;
    public LinearLayout dragLayout;
    public LinearLayout footerLayout;
    public LinearLayout bottomBar2;
    public LinearLayout llFolderContainer;
    public RelativeLayout folderOnlyLayout;
    public RelativeLayout classBarLayout;
    public RelativeLayout emptyLayout;
    public int editBarHeight;
    public BookShelfFrameLayout bookshelfFolderLayout;// 抽屉的FrameLayout
    public int folderWidth;
    public BookShelfFrameLayout folderOnlyView;// 管理分类的FrameLayout
    public TextView moveToBarTitle;
    public DigestLayout digestLayout;
    public ViewShelfHeadParent headParent;
    public ViewGridBookShelf gridShelf;// 书架
    public ImageView coverImage;
    public FolderViewPager folderPager;
    public OpenBookView openBookView;
    public AudioPlayerBase shelfListener;
    public ProgressDialogHelper progressDialog;
    public TitleBar titleBar;
    public EditText classNameEdit;
    public Bitmap coverBitmap;
    public ImageView folderCoverImage;
    public PlayTrendsView playTrendsView;
    public BannerHelper bannerHelper;
    public TextView dragTopName;
    public TextView selectAllBtnDrag;
    public TextView selectedBooksTitle;
    public View headerView;
    public View bgView;
    public View folderCoverView;
    public View emptyView;
    public View animatedView;
    public View bottomView;
    public BookAdapter adapter;// 书架的adapter
    public CloudSyncHelper cloudSyncHelper;
    public BookshelfSignManager digestController;
    public AdProxy adProxy;
    public long animationDuration = 250L;
    public long animDuration = 150L;
    public ShelfMode editMode = ShelfMode.Normal;
    public boolean folderOpened = false;
    public boolean isAnimating = false;
    public boolean isEditing = false;// 编辑动画是否完成的标记
    public int lastSortType = 0;//上一次书架的排序类型
    public boolean firstCreate = true;
    public ViewGridBookShelf.OnDrawCompleteListener drawListener = new ViewGridBookShelf.OnDrawCompleteListener() {
        @Override
        public void onDrawComplete() {
            // 只回调一次，回调后即移除
            getGridShelf(BookShelfFragment.this).setOnDrawCompleteListener((ViewGridBookShelf.OnDrawCompleteListener) null);
        }
    };
    public BookDetailGallery detailDialogHelper = null;
    public Dialog currentDialog = null;

    public interface AnimCallback {
        void onConfirm();

        void onCancel2();
    }

    /**
     * Edit_Normal and Eidt_Drag both count as editing in finishEdit and resetEditMode.
     */
    public enum ShelfMode {
        Normal, Edit_Normal, Eidt_Drag
    }


    @Override
    public void onDestroy() {
        // Listeners and receivers are released before super.onDestroy().
        digestController.destroy(getActivity());
        //卸载AudioPlayer监听
        VoicePlayer.getInstance().removeListener(shelfListener);
        unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        PlayTrendsHelper.unbind(playTrendsView);
        super.onDestroyView();
    }


    @Override
    public boolean onMenuOpened() {
        // Any shown overlay consumes the menu key with no other effect. This method always returns
        // true.
        if (folderOnlyView != null && folderOnlyView.isShown())
            return true;
        if (bookshelfFolderLayout != null && bookshelfFolderLayout.isShown())
            return true;
        if (moveToBar != null && moveToBar.isShown())
            return true;

        // The head is fully pulled down when its scroll equals -headHeight; the menu key then
        // scrolls it back.
        if (headParent.getScrollY() == -ViewShelfHeadParent.headHeight) {
            headParent.animateScrollTo(0);
        }
        return true;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Both layouts depend on multi-window mode, so they are recomputed when it changes.
        updateFolderLayout();
        updateContentMargin();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bannerHelper != null) {
            bannerHelper.pause();
        }
        // On pause the empty view is torn down. Its animation is cleared and the pending removal
        // runnable is cancelled before the view is removed here.
        if (emptyView != null && emptyView.getParent() != null && emptyLayout != null) {
            if (animatedView != null)
                animatedView.clearAnimation();
            if (removeViewRunnable != null)
                getHandler().removeCallbacks(removeViewRunnable);
            isEditing = false;
            emptyLayout.removeView(emptyView);
            emptyView = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (headParent != null) {
            if (headParent.isHeadShown() && BookshelfSignManager.getInstance().hasDigestChanged()) {
                if (digestLayout == null) return;
                //如果日历改变，重新绘制日历块
                digestLayout.refresh(1);
            }
        }

        // The DB is opened before refreshAd, which queries and inserts the ad placeholder row.
        DBAdapter.getInstance().open();
        refreshAd();
        loadAd();

        LOG.time("changeCursor");
        reloadShelf();
        LOG.time("changeCursor2");
        if (bookshelfFolderLayout != null && bookshelfFolderLayout.getVisibility() == View.VISIBLE) {
            loadFolderBooks(className, true);
        }

        // Open and animation flags and the last sort type are reset on every resume.
        folderOpened = false;
        isAnimating = false;
        stopCurrentPlay();
        lastSortType = 0;
        digestController.refresh();
        if (bannerHelper != null) {
            bannerHelper.resume();
        }
        // selectAll is a one-shot flag. It is cleared before use, so each time it is set the menu
        // is reopened at most once.
        if (BookshelfManager.getInstance().selectAll == true) {
            BookshelfManager.getInstance().selectAll = false;
            if (detailDialogHelper != null && currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
                // 若没有书籍不弹出菜单
                if (BookshelfManager.getInstance().getBookCount() > 0) {
                    showMenuDialog();
                }
            }
        }
        ChapterDownloadManager.getInstance().setPaused(false);
        Map<String, String> args = new ArrayMap<>();
        args.put("page_type", "bookshelf");
        args.put("page_name", "书架页");//页面名称
        args.put("cli_res_type", "show");
        BEvent.showEvent(args, true, null);
        // The status bar layout is applied only on the first resume.
        if (firstCreate) {
            applyStatusBarLayout();
            firstCreate = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The open-book animation is stopped and its view hidden when the fragment stops.
        if (openBookView != null) {
            openBookView.clearAnimation();
            openBookView.setVisibility(View.INVISIBLE);
        }
    }

    private void ensureImageView() {
        if (null == coverImage) {
            coverImage = new ImageView(getActivity());
            coverImage.setScaleType(ImageView.ScaleType.FIT_START);
            coverImage.setVisibility(View.GONE);
        }
        // The image view is created once but added to the root again whenever it has no parent.
        if (coverImage.getParent() == null) {
            rootLayout.addView(coverImage, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * 初始化Ad
     */
    private boolean ensureAdBook() {
        // Returns true when the ad view was just created or the placeholder book row was just
        // inserted.
        boolean changed = false;
        if (null == adView) {
            adView = adProxy.getAdView("BOOKSHELF",
                    getActivity(), getHandler());
            changed = true;
        }
        // The placeholder row is inserted only when no row with this path exists, so repeated
        // calls do not duplicate it.
        if (adView != null
                && DBAdapter.getInstance().queryBook("Ad_Book_Path") == null) {
            BookItem adBook = new BookItem();
            adBook.mFile = "Ad_Book_Path";
            adBook.mType = 30;
            adBook.mShelfOrderWeight = -1000;
            adBook.mShelfHide = false;
            adBook.mBookID = 0;
            DBAdapter.getInstance().insertBookFirst(adBook, 50000, 6);
            changed = true;
        }
        // The adapter gets the ad view only if it has none yet; an existing one is kept.
        if (adapter != null && adapter.getAdView() == null && adView != null) {
            adapter.setAdView(adView);
        }
        return changed;
    }

    /**
     * 初始化可左右翻转的文件夹说在的view
     */
    private void initFolderView() {
        // Returns without building the drawer when there is no activity or root group, leaving
        // bookshelfFolderLayout unchanged.
        if (getActivity() == null) {
            return;
        }
        ViewGroup rootView = getRootGroup();
        if (rootView == null) {
            return;
        }
        //初始化可以翻转的folderView
        bookshelfFolderLayout = (BookShelfFrameLayout) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.bookshelf_folder_layout, null);
        bookshelfFolderLayout.setClipToPadding(false);
        selectAllBtnDrag = (TextView) bookshelfFolderLayout.findViewById(R.id.tv_folder_select_all);
        selectAllBtnDrag.setOnClickListener(shelfClickListener);
        selectAllBtnDrag.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.white_selector)));
        dragTopName = (TextView) bookshelfFolderLayout.findViewById(R.id.tv_folder_name);
        dragTopName.setOnClickListener(shelfClickListener);
        classNameEdit = (EditText) bookshelfFolderLayout.findViewById(R.id.etv_folder_name);
        classNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        //抽屉顶部右侧展开的分类名称的输入框
        bottomBar2 = (LinearLayout) bookshelfFolderLayout.findViewById(R.id.ll_folder_name);
        headerView = bookshelfFolderLayout.findViewById(R.id.iv_folder_name);
        bookshelfFolderLayout.setTouchOutsideListener(dismissClickListener);
        selectedBooksTitle = (TextView) bookshelfFolderLayout.findViewById(R.id.title_selected_books);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, editBarHeight);
        selectedBooksTitle.setLayoutParams(lp);
        // With a transparent status bar, the title is padded down by the status bar height.
        if (isTransparentStatusBarAble()) {
            selectedBooksTitle.setPadding(selectedBooksTitle.getPaddingLeft(),
                    Util.getStatusBarHeight(), selectedBooksTitle.getPaddingRight(),
                    selectedBooksTitle.getPaddingBottom());
        }
        dragLayout = (LinearLayout) bookshelfFolderLayout.findViewById(R.id.bookshelf_folder_ll);
        //重置抽屉的边距
        updateFolderLayout();
        // While the move bar is visible, the drawer is inserted at the bar's index so the bar is
        // drawn above it.
        if (moveToBar != null && moveToBar.getVisibility() == View.VISIBLE && rootView.indexOfChild(moveToBar) >= 0) {
            rootView.addView(bookshelfFolderLayout, rootView.indexOfChild(moveToBar));
        } else {
            rootView.addView(bookshelfFolderLayout);
        }
        //初始化数目
        updateEditTitle(BookshelfManager.getInstance().getBookCount());
    }

    private void setScrollListener() {
        APP.setPauseOnScrollListener(gridShelf, new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                int scrollTop = view.getChildAt(0) == null ? 0 : view.getChildAt(0).getTop();
                if (getDragView(BookShelfFragment.this) != null) {
                    // Vertical distance the grid has scrolled. For example, first visible position
                    // 2, row height 300, first child top -40 and extra height 100 give 40 + 600 +
                    // 100 = 740, so the drag view moves up by 740. Negative results clamp to 0, so
                    // it never moves down.
                    int dragviewY = -scrollTop
                            + view.getFirstVisiblePosition()
                            * BookImageView.cachedHeight
                            + getGridShelf(BookShelfFragment.this).getExtraHeight();
                    if (dragviewY < 0) {
                        dragviewY = 0;
                    }
                    getDragView(BookShelfFragment.this).setTranslationY(-dragviewY);
                }
                // Only a positive child top counts; a child scrolled above the grid top counts as
                // 0.
                int scrollY2 = scrollTop >= 0 ? scrollTop : 0;
                // A negative head scroll means the head is pulled open, and then the header offset
                // is reset to 0.
                if (getShelfHeadParent(BookShelfFragment.this).getScrollY() >= 0) {
                    if (firstVisibleItem == 0) {//第一项
                        // The header follows the grid only while the first item is visible. For
                        // example, padding top 150, first child top 30, edit bar 120 and title bar
                        // 90 give toTop 1.0 and a limit of 0.75, so the header moves up by 90 px,
                        // never more than the title bar height.
                        float toTop = (getGridShelf(BookShelfFragment.this).getPaddingTop() - scrollY2) * 1.0f
                                / getEditBarHeight(BookShelfFragment.this);
                        float defaultToTop = (1.0f * getTitleBarHeight(BookShelfFragment.this))
                                / (1.0f * getEditBarHeight(BookShelfFragment.this));
                        float f = Math.max(0, Math.min(toTop, defaultToTop));
                        setHeaderOffset(BookShelfFragment.this, -f * getEditBarHeight(BookShelfFragment.this));
                    }
                } else {
                    setHeaderOffset(BookShelfFragment.this, 0);
                }
                if (getContentLayout(BookShelfFragment.this) != null) {
                    // The forwarded offset is clamped to the range 0 to the content height, so the
                    // content layout never moves further than its own height.
                    int currentAlpha = Math.max(0, computeScrollOffset());
                    int contentHeight = getContentLayout(BookShelfFragment.this).getHeight();
                    currentAlpha = Math.min(currentAlpha, contentHeight);
                    forwardHeadOffset(BookShelfFragment.this, (float) -currentAlpha);
                }
            }
        });
    }


    /**
     * 初始化书架GridView
     */
    private void initGridView() {

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        gridShelf = new ViewGridBookShelf(getActivity());
        gridShelf.setLayoutParams(params);

        gridShelf.setCacheColorHint(0);
        // Children and padding are not clipped, so items may draw outside their cells and over the
        // padding.
        gridShelf.setClipChildren(false);
        gridShelf.setClipToPadding(false);

        gridShelf.setColumnWidth(IreaderApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_item_with));
        gridShelf.setFadingEdgeLength(0);
        gridShelf.setHorizontalSpacing(IreaderApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.bookshelf_gridview_item_horizontalSpacing));
        gridShelf.setSelector(R.color.transparent);

        // -1 is GridView.AUTO_FIT: as many columns as fit the fixed column width, stretched to
        // fill the row.
        gridShelf.setNumColumns(-1);

        gridShelf.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridShelf.setFastScrollEnabled(false);
        gridShelf.setOverScrollMode(View.OVER_SCROLL_NEVER);
        gridShelf.setFragment(this);
        gridShelf.setOnDrawCompleteListener(drawListener);
        gridShelf.setBookClickListener(gridItemClickListener);
        gridShelf.setBookLongClickListener(gridItemLongClickListener);
        gridShelf.setScrollingCacheEnabled(false);
        gridShelf.setVerticalScrollBarEnabled(false);
        gridShelf.setHorizontalScrollBarEnabled(false);
        gridShelf.setHeadParent(headParent);
        adapter = new BookAdapter(getActivity(), this);
        gridShelf.setAdapter(adapter);
        // Pull to refresh reloads the cursor through changeCursor(true).
        gridShelf.setOnRefreshListener(new OnGridRefreshListener() {
            @Override
            public void onRefresh() {
                changeCursor(true);
            }
        });
        headParent.addView(gridShelf, params);
    }

    private void trackCalendarClick() {
        EventMapData data = new EventMapData();
        data.page_type = "digest";
        data.page_name = "日历";
        data.page_key = "";
        data.cli_res_type = "calendar";
        data.cli_res_name = "日历";
        Util.clickEvent(data);
    }

    /**
     * 多窗口下重新设置抽屉的布局
     */
    private void updateFolderLayout() {
        if (dragLayout != null) {
            // Anchored to the bottom with a 60 dp top margin in multi-window mode and 120 dp
            // otherwise.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            lp.topMargin = Util.dipToPixel(APP.getAppContext(), APP.isInMultiWindowMode ? 60 : 120);
            dragLayout.setLayoutParams(lp);
        }
    }

    /**
     * 收起分类名称输入框并刷新书架
     */
    private void resetEditMode() {
        // The name input is closed before renameClass runs. Select all is shown again in either
        // edit mode.
        hideFolderNameLayout();
        renameClass();
        if (editMode == ShelfMode.Edit_Normal || editMode == ShelfMode.Eidt_Drag) {
            selectAllBtnDrag.setVisibility(View.VISIBLE);
        }
        reloadShelf();
    }

    private void updateHeadScrollable() {
        // The head is dimmed only in Normal mode.
        if (editMode != ShelfMode.Normal) {
            headParent.setHeadDimmed(false);
        } else {
            headParent.setHeadDimmed(true);
        }
    }

    // 显示打开动画
    private void showOpenBookView() {
        // The view is created and attached once; later calls only make it visible again.
        if (openBookView == null) {
            openBookView = new OpenBookView(APP.getAppContext());
            ViewGroup rootView = getRootGroup();
            if (rootView == null) {
                return;
            }
            rootView.addView(openBookView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else if (openBookView.getVisibility() != View.VISIBLE) {
            openBookView.setVisibility(View.VISIBLE);
        }
    }

    private void updateFolderPosition() {
        if (rootLayout == null) {
            return;
        }
        if (DialogQueue.getInstance().isShowing()) return;
        // Runs 800 ms later. The dialog check is repeated because a dialog may have appeared
        // during the delay.
        rootLayout.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (DialogQueue.getInstance().isShowing()) return;
                int[] pos = forwardItemPosition(BookShelfFragment.this, getBookCover(BookShelfFragment.this));
                // Under time sort the position comes from the first book view: x from that view, y
                // from grid top, grid padding, head top and book insets, minus the head scroll.
                if (BookSHUtil.isTimeSort()
                        && getGridShelf(BookShelfFragment.this) != null
                        && getGridShelf(BookShelfFragment.this).getChildCount() > 0) {
                    BookImageView bookImageView = getBookImageView(BookShelfFragment.this);
                    if (bookImageView != null) {
                        pos[0] = getViewPosition(BookShelfFragment.this, bookImageView);
                        pos[1] = getGridShelf(BookShelfFragment.this).getTop()
                                + getGridShelf(BookShelfFragment.this).getPaddingTop()
                                + getShelfHeadParent(BookShelfFragment.this).getTop()
                                + BookImageView.topPadding
                                + BookImageView.topOffset
                                - getShelfHeadParent(BookShelfFragment.this).getScrollY();
                    }
                }
                // Without a transparent status bar, y is shifted down by the status bar height.
                pos[1] = isTransparentStatusBarAble() ? pos[1] : pos[1] + Util.getStatusBarHeight();

            }
        }, 800L);
    }

    /**
     * 删除文件已不存在的书籍及其缓存
     */
    private void removeInvalidBooks() {
        try {
            Cursor currentCursor = new HiddenBookQuery().queryHiddenBooks();
            // Downloaded cartoons (by their downtotalsize status) and types 26 and 27 are skipped,
            // so they are never deleted here.
            while (currentCursor != null && currentCursor.moveToNext()) {
                int downStatus = currentCursor.getInt(currentCursor.getColumnIndex("downtotalsize"));
                int type = currentCursor.getInt(currentCursor.getColumnIndex("type"));
                if (CartoonUtils.isStatusDownloaded(downStatus) || type == 26 ||
                        type == 27) {
                    continue;
                }
                String bookPath = currentCursor.getString(currentCursor.getColumnIndex("path"));
                // 无文件 无下载书籍 则删除
                if (!FILE.isExist(bookPath) && !bookPath.equals("Net_Book_Path") && !(BookDownloadManager.getInstance().isDownloading(bookPath) || CapDownloadManager.getInstance().isDownloading(bookPath))) {
                    BookCacheManager.getInstance().remove(bookPath);
                    String coverPath = currentCursor.getString(currentCursor.getColumnIndex("coverpath"));
                    int bookId = currentCursor.getInt(currentCursor.getColumnIndex("bookid"));
                    // Removal covers the DB row, the book file, the cover, the chapter list, the
                    // chapter cache, the open mode cache and the temp prefs, keyed by path or book
                    // ID.
                    DBAdapter.getInstance().deleteBook(bookPath);
                    FILE.delete(bookPath);
                    FILE.delete(coverPath);
                    FILE.delete(PATH.getChapListPathName_New(bookId));
                    FILE.clearChapCache(bookId);
                    OpenModeCache.getInstance().remove(String.valueOf(bookId));
                    TmpBookPrefs.getInstance().remove(String.valueOf(bookId));
                }
            }
            // Edit state returns to Normal only after the whole cursor has been walked. Any
            // throwable, such as one from a null path, skips this and is only logged.
            setEditState(ShelfMode.Normal, null, null);

        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * 删除AdBook
     */
    private boolean removeAdBook() {
        boolean isDelSuc = DBAdapter.getInstance().deleteBook("Ad_Book_Path");
        // The marked cloud item is removed only when a row was actually deleted.
        if (isDelSuc) {
            CloudSyncManager.getInstance().removeMarkedItem();
        }
        return isDelSuc;
    }

    private void hideFolderNameLayout() {
        // Does nothing unless the name bar is visible. The click listener and text watcher are
        // removed first, so the drag layout no longer closes the bar and edits no longer reach the
        // watcher.
        if (bottomBar2 != null && bottomBar2.getVisibility() == View.VISIBLE) {
            dragLayout.setOnClickListener(null);// 取消关闭事件
            classNameEdit.removeTextChangedListener(searchTextWatcher);
            dragTopName.setVisibility(View.VISIBLE);
            bottomBar2.setVisibility(View.INVISIBLE);
            // Scales X from 1 to 0 over 200 ms. The keyboard is hidden only after the animation
            // ends, posted to the edit view's queue.
            ViewAnimations.animateScale(bottomBar2, 1f, 0f, 1f, 1f, 200L, false, new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    getClassNameEdit(BookShelfFragment.this).post(new Runnable() {

                        @Override
                        public void run() {
                            UiUtil.hideVirtualKeyboard(getActivity(), getClassNameEdit(BookShelfFragment.this));
                        }
                    });
                }
            });
        }
    }



    private void dismissLoadingDialog() {
        // Dismissal is posted to the handler, so it runs on the handler's thread whichever thread
        // calls this.
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                getProgressHelper(BookShelfFragment.this).dismissDialog();
            }
        });
    }

    /**
     * 退出编辑模式
     */
    private void finishEdit() {
        // Does nothing outside the edit modes or while the top panel is shown.
        if (editMode == ShelfMode.Edit_Normal || editMode == ShelfMode.Eidt_Drag) {
            if (isTopPanelShown()) {
                return;
            }
            notifyListeners((AnimCallback) null, false);
            ClickStat.report("finish", "", "", "", "", "edit");
            BEvent.event("edit_finish");
        }
    }

    private void captureBlurBackground() {
        if (rootLayout == null || gridShelf == null) {
            return;
        }
        final int w = rootLayout.getMeasuredWidth();
        // Only the top third is captured. For a 1080x1920 root that is a 1080x640 ARGB_8888
        // bitmap, about 2.7 MB before blurring.
        final int h = rootLayout.getMeasuredHeight() / 3;
        // The previous blurred bitmap is released before a new one is made.
        releaseCoverBitmap();
        // Drawing caches of at most the first two rows are dropped before the root is drawn into
        // the bitmap.
        int count = Math.min(gridShelf.getChildCount(), gridShelf.getNumColumns() * 2);
        for (int i = 0; i < count; i++) {
            View childAt = gridShelf.getChildAt(i);
            if (childAt != null) {
                childAt.destroyDrawingCache();
            }
        }
        Bitmap cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cacheBitmap);
        rootLayout.draw(canvas);
        coverBitmap = ImageBlur.blur(getActivity(), cacheBitmap, 20);

    }

    private BookImageView firstBookView() {
        View child = gridShelf.getChildAt(0);
        // Falls back to the second child when the first is not a book view. Returns null when
        // there are fewer than two children.
        if (child instanceof BookImageView) {
            return (BookImageView) child;
        }

        if (gridShelf.getChildCount() > 1) {
            child = gridShelf.getChildAt(1);
            return (BookImageView) child;
        }
        return null;
    }

    private FolderAdapter getFolderAdapter() {
        GridView view = getCurrentFolderView();
        if (view != null) {
            return (FolderAdapter) view.getAdapter();
        }
        return null;
    }

    private ViewGridFolder getCurrentFolderView() {
        if (folderPager != null) {
            int index = folderPager.getCurrentItem();
            // Pages are found by a view ID equal to the current page index, and the found page is
            // given this fragment each time.
            ViewGridFolder result = (ViewGridFolder) folderPager.findViewById(index);
            if (result != null) {
                result.setFragment(this);
            }
            return result;
        }
        return null;

    }

    /**
     * 当前分类中文件夹的"类型"
     *
     * @return null 混合分类 否则为分类类型
     */
    private String getCommonFolderType() {
        // An empty book map leaves type null, the same result as a mixed shelf.
        String type = null;
        for (BookInfo book : BookshelfManager.getInstance().getBookMap().values()) {
            if (type == null) {
                type = book.extra;
            } else if (DBAdapter.isFolderTypeBookShelf(type)) {
                if (!DBAdapter.isFolderTypeBookShelf(book.extra)) {
                    return null;
                }
            } else if (DBAdapter.isFolderTypeBookShelf(book.extra)) {
                return null;
            } else if (!type.equals(book.extra)) {
                return null;
            }
        }
        return type;
    }


    /**
     * 根据模式 获取rootView
     */
    private ViewGroup getRootGroup() {
        // Delegate activities use the window's android.R.id.content, and ActivityBookShelf uses
        // its own content group. Any other activity gives null, which callers must check.
        ViewGroup vg = null;
        if (getActivity() instanceof ActivityBase && ((ActivityBase) getActivity()).isDelegateActivity()
                && getActivity().getWindow() != null
                && getActivity().getWindow().getDecorView().getRootView() instanceof ViewGroup) {
            vg = (ViewGroup) getActivity().getWindow().getDecorView().getRootView().findViewById(android.R.id.content);
        } else if (getActivity() instanceof ActivityBookShelf) {
            vg = ((ActivityBookShelf) getActivity()).getContentGroup();
        }
        return vg;
    }

    private void ensureAdProxy() {
        if (adProxy == null) {
            // Falls back to a plain AdProxy, so adProxy is never null once this returns.
            adProxy = ProxyFactory.createProxy(AdProxy.class);
            if (adProxy == null) {
                adProxy = new AdProxy();
            }
        }
    }

    /**
     * 根据是否展示广告，添加或删除AdBook
     */
    private void refreshAd() {
        // Adds the ad placeholder when ads are shown and deletes it otherwise, so the row follows
        // the current ad state on every resume.
        boolean isShowAd = AdUtil.isShowAd(adProxy, "BOOKSHELF");
        if (isShowAd) {
            ensureAdBook();
        } else {
            removeAdBook();
        }
    }

    /**
     * 初始化管理分类的视图
     */
    private void initFolderOnlyView() {
        // Inflated only once and not attached to any parent here.
        if (folderOnlyView != null)
            return;
        folderOnlyView = (BookShelfFrameLayout) ((LayoutInflater) APP
                .getAppContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.bookshelf_folder_only, null, false);
        folderOnlyLayout = (RelativeLayout) folderOnlyView.findViewById(R.id.bookshelf_folder_only_ll);
        folderCoverView = folderOnlyView.findViewById(R.id.move_to_folder_view_bg);
        moveToBarTitle = (TextView) folderOnlyView.findViewById(R.id.title_selected_books);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, editBarHeight);
        moveToBarTitle.setLayoutParams(lp);
        if (isTransparentStatusBarAble()) {
            moveToBarTitle.setPadding(moveToBarTitle.getPaddingLeft(), Util.getStatusBarHeight()
                    , moveToBarTitle.getPaddingRight(), moveToBarTitle.getPaddingBottom());
        }
        folderOnlyView.setTouchOutsideListener(dismissClickListener);
        classBarLayout = (RelativeLayout) folderOnlyLayout.findViewById(R.id.folder_only_top_bar);
        classBarLayout.setOnClickListener(shelfClickListener);

    }

}
