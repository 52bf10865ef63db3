package com.torbedor.iReader.bookshelf.ui;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailPagerAdapter;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TextMenu;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.BookShelfMenuHelper;
import com.torbedor.iReader.ui.window.WindowControl;

import book.BookInfo;
import book.BookState;

import app.animation.ViewAnimations;

import app.bookshelf.CloudSyncManager;

import app.bookshelf.sign.ReadTimeView;

import app.bookshelf2.BookImageFolderAdapter;
import app.bookshelf2.BookshelfManager;

import app.presenter.BookShelfPresenter;

import app.util2.DrawableUtils;

import bookplay.BookPlayHelper;

import bookdetail.BookDetailGallery;

import eventcache.ClickStatHelper;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;
import reader.callback.TextListener;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements ReadTimeView {
    public static final Object lock = new Object();
    public static final int GRID_HORIZONTAL_PADDING = Util.dipToPixel2(APP.getAppContext(), 8);
    public static HashSet<PluginRely.IPluginShelfLongClickListener> pluginLongClickListeners
            = new HashSet<PluginRely.IPluginShelfLongClickListener>();
    public IAdView adView;
    public String className;
    public FrameLayout rootLayout;
    public boolean shelfLoaded;
    public FrameLayout backgroundLayout;
    public LinearLayout bottomBar;
    public LinearLayout editBar;
    public LinearLayout searchLayout;
    public RelativeLayout emptyLayout;
    public int firstVisibleIndex;
    public RelativeLayout classBarLayout;
    public int editBarHeight;
    public BookShelfFrameLayout shelfFrame;
    public BookShelfFrameLayout folderShelfFrame;
    public DigestLayout digestLayout;
    public ViewShelfHeadParent headParent;
    public ViewGridBookShelf gridShelf;
    public ImageView coverImage;
    public FolderViewPager folderPager;
    public OpenBookView openBookView;
    public ProgressDialogHelper progressDialog;
    public TitleBar titleBar;
    public EditText classNameEdit;
    public ImageView backIcon;
    public ImageView backIcon2;
    public PlayTrendsView playTrendsView;
    public TextView deleteButton;
    public TextView selectAllText;
    public TextView selectedCountText;
    public View headerView;
    public View emptyView;
    public View editShadowView;
    public BookImageView animatingView;
    public BookShelfMenuHelper menuHelper;
    public WindowControl mWindowControl;
    public ZYDialog zydDeleteDetail;
    public BookPlayHelper bookShelfHelper;
    public View bottomView;
    public View decorationView;
    public BookState bookState;
    public AdProxy adProxy;
    public long animDuration = 150L;
    public ShelfMode editMode = ShelfMode.Normal;
    public boolean backHandled = false;
    public boolean animating2 = false;
    public boolean pendingRefresh = false;
    public boolean firstEnter = false;
    public TextListener folderListener = new TextListener() {
        @Override
        public void onText(String s) {
            BookShelfFragment.onFolderNameChanged(BookShelfFragment.this, s);
        }
    };
    public BookDetailGallery detailDialogHelper = null;
    public Dialog currentDialog = null;
    public BookImageFolderAdapter.AdapterListener adapterListener = new BookImageFolderAdapter.AdapterListener() {
        @Override
        public void onItemSelected(int selectedCount, boolean scrolltoposition) {
            BookShelfFragment.onFolderItemSelected(BookShelfFragment.this, selectedCount, scrolltoposition);
        }
    };

    public enum ShelfMode {
        Normal,
        Edit_Normal,
        Eidt_Drag
    }

    private void updateEditBar() {
        if (editMode != ShelfMode.Normal && titleBar != null) {
            int itemCount = CloudSyncManager.getInstance().getItemCount();
            if (itemCount == 0) {
                if (titleBar.getTitleView() != null) {
                    titleBar.getTitleView().setEnabled(false);
                }
            } else if (titleBar.getTitleView() != null) {
                titleBar.getTitleView().setEnabled(true);
            }

            boolean isSelectAll = BookshelfManager.getInstance()
                    .countBooks() == itemCount;
            // 拖动模式下可多出一本正在拖动的书
            if (editMode == ShelfMode.Eidt_Drag && !isSelectAll) {
                isSelectAll = BookshelfManager.getInstance()
                        .countBooks() == itemCount + 1;
            }
            // itemCount 0 forces the unselected title even though countBooks() == 0 would make
            // isSelectAll true on an empty shelf. Example in Eidt_Drag: countBooks() 5 with
            // itemCount 4 still counts as all selected.
            if (itemCount == 0 || !isSelectAll) {
                updateSelectAllTitle(false);
            } else {
                updateSelectAllTitle(true);
            }
        }
    }

    public static void accessScrollProgress(BookShelfFragment fragment, float progress) {
        fragment.setScrollProgress(progress);
    }

    private void updateJumpToStoreVisibility() {
        // The button shows only for an empty shelf with no ad view. getAdView() calls refreshAd()
        // as a side effect.
        if (CloudSyncManager.getInstance().getItemCount() <= 0 && getAdView() == null) {
            Util.showViews(findViewById(R.id.id_jump_to_bookstore));
        } else {
            Util.hideView(findViewById(R.id.id_jump_to_bookstore));
        }
    }

    public static int getViewPosition(BookShelfFragment fragment, View source) {
        return fragment.positionOf(source);
    }

    private void updateShelfBackground() {
        if (APP.getResources().getBoolean(R.bool.theme_window_background_gradient)) {
            ThemeUtil.setViewBackground(backgroundLayout);
            rootLayout.setBackgroundColor(getResources().getColor(R.color.theme_window_background_color));
            if (backgroundLayout.getParent() == null) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                if (isTransparentStatusBarAble()) {
                    // Starts below the status bar when the status bar is transparent.
                    lp.topMargin = Util.getStatusBarHeight();
                }
                // Index 0 keeps the background behind every other child. It is added only when it
                // has no parent, so repeated calls do not add it twice.
                rootLayout.addView(backgroundLayout, 0, lp);
            }
        } else {
            rootLayout.setBackgroundColor(Color.TRANSPARENT);
            rootLayout.removeView(backgroundLayout);
        }
    }

    public static boolean setPendingRefresh(BookShelfFragment fragment, boolean value) {
        fragment.pendingRefresh = value;
        return value;
    }

    private void bindListeners() {
        headerView.setOnClickListener(shelfClickListener);

        classNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && BookShelfFragment.getSearchContainer(BookShelfFragment.this) != null
                        && BookShelfFragment.getSearchContainer(BookShelfFragment.this).isShown()) {
                    // Losing focus while the search container is visible hides the keyboard, saves
                    // the class name and exits search, in that order.
                    UiUtil.hideVirtualKeyboard(BookShelfFragment.this.getActivity(),
                            BookShelfFragment.getClassNameEdit(BookShelfFragment.this));
                    BookShelfFragment.saveClassName(BookShelfFragment.this);
                    BookShelfFragment.this.exitSearch();
                }
                if (BookShelfFragment.getOverlayFrame(BookShelfFragment.this) != null) {
                    BookShelfFragment.getOverlayFrame(BookShelfFragment.this).onSearchFocusChanged(hasFocus);
                }
            }
        });

        classNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the Enter key from a hardware keyboard. All three actions submit
                // the search.
                if (actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_NULL) {
                    BookShelfFragment.submitSearch(BookShelfFragment.this);
                }
                // Returns true for every action id, so the default IME handling never runs here.
                return true;
            }
        });

    }

    public static void accessRefreshShelf(BookShelfFragment fragment, boolean animOnly) {
        fragment.refreshShelf(animOnly);
    }

    private void refreshFolder() {
        ViewGridFolder gridView = getCurrentFolderView();
        if (gridView != null) {
            className = gridView.getClassName();
            gridView.setTextListener(folderListener);
            gridView.setDragEndListener(dragEndListener);
            gridView.setLongPressListener(longPressListener);
            gridView.setBookClickListener(bookClickListener);
            // Assumes the folder grid's adapter is a BookImageFolderAdapter. The listeners are
            // rebound on every refresh.
            BookImageFolderAdapter adapter = (BookImageFolderAdapter) gridView.getAdapter();
            adapter.setAdapterListener(adapterListener);
            // The adapter is refreshed only when entering edit mode so item views redraw with
            // their edit state.
            if (BookshelfManager.getInstance().getViewMode() == ShelfMode.Edit_Normal) {
                gridView.setEditMode(true);
                adapter.notifyDataSetChanged();
            } else {
                gridView.setEditMode(false);
            }
        }
        // Runs even when no folder view is open.
        refreshSelectAllState();
    }

    public static boolean setShelfLoaded(BookShelfFragment fragment, boolean value) {
        fragment.shelfLoaded = value;
        return value;
    }

    private void addJumpToStoreView() {
        digestLayout.setVisibility(View.VISIBLE);

        TextView headRightTxt = new TextView(getContext()) {
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                // Dims to 0.8 alpha while pressed and restores full alpha on release.
                if (isPressed())
                    setAlpha(0.8f);
                else
                    setAlpha(1f);
            }
        };
        headRightTxt.setId(R.id.id_jump_to_bookstore);
        headRightTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookShelfFragment fragment = BookShelfFragment.this;
                // Leaves edit mode before jumping to the store.
                if (fragment.editMode != ShelfMode.Normal) {
                    fragment.setEditState(ShelfMode.Normal, null, null);
                }
                BookShelfFragment.jumpToBookStore(BookShelfFragment.this);
            }
        });
        headRightTxt.setText(R.string.jump_to_book_store);
        headRightTxt.setBackgroundColor(Color.RED);
        int hPadding = Util.dipToPixel(getContext(), 21);
        int vPadding = Util.dipToPixel(getContext(), 7.67f);
        headRightTxt.setPadding(hPadding, vPadding, hPadding, vPadding);
        headRightTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        headRightTxt.setTextColor(getResources().getColor(R.color.fcfcfc));
        headRightTxt.setIncludeFontPadding(false);
        headRightTxt.setGravity(Gravity.CENTER);
        headRightTxt.setBackgroundDrawable(DrawableUtils.createRoundedRectDrawable(0, 0,
                Util.dipToPixel(getContext(), 22.33f), getResources().getColor(R.color.color_common_accent)));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.topMargin = firstVisibleIndex;
        headParent.addView(headRightTxt, lp);
        // Added hidden, then shown or kept hidden by the shelf and ad state just below.
        Util.hideView(headRightTxt);
        updateJumpToStoreVisibility();
    }

    public static void forwardBookViewAction(BookShelfFragment fragment, BookInfo info) {
        fragment.onBookClick(info);
    }

    private void updateBackground() {
        updateShelfBackground();
    }

    public static void accessToggleEditPanel(BookShelfFragment fragment, boolean show) {
        fragment.toggleEditPanel(show);
    }

    /*过滤广告的所有条件*/
    private boolean tryShowAdBook() {
        // Adds the ad book only when ads are allowed for BOOKSHELF. Otherwise it returns false
        // without touching the shelf.
        if (AdUtil.isShowAd(adProxy, "BOOKSHELF")) {
            return ensureAdBook();
        }
        return false;
    }

    public static boolean setAnimating(BookShelfFragment fragment, boolean value) {
        fragment.animating2 = value;
        return value;
    }

    private boolean tryRemoveAdBook() {
        // The mirror of tryShowAdBook. It removes the ad book only when ads are not allowed, and
        // returns false otherwise.
        if (!AdUtil.isShowAd(adProxy, "BOOKSHELF")) {
            return removeAdBook();
        }
        return false;
    }

    public static void accessToggleBottomPanel(BookShelfFragment fragment, boolean show) {
        fragment.toggleBottomPanel(show);
    }

    private void sendRefreshMessage() {
        Message msg = Message.obtain();
        msg.what = 1028756;
        msg.arg1 = 1;
        getHandler().sendMessage(msg);
    }

    public static boolean setFirstEnter(BookShelfFragment fragment, boolean firstEnter) {
        fragment.firstEnter = firstEnter;
        return firstEnter;
    }

    private void loadAd() {
        if (adView != null) {
            adView.loadAd();
        }
    }

    /**
     * 下拉后的书架头部分步回弹，每次移动一步，直到归位
     */
    private void scrollHeadBack() {
        int scrollY = headParent.getScrollY();
        if (scrollY < 0) {
            int step = GRID_HORIZONTAL_PADDING;
            // When the remaining pull is within one step, the header snaps to 0 rather than
            // overshooting. Example with a 16 px step: -20 moves to -4, then the next call snaps
            // to 0 and clears backHandled and pulling.
            if (scrollY >= -step) {
                headParent.scrollTo(0, 0);
                backHandled = false;
                headParent.setPulling(false);
            } else {
                headParent.scrollBy(0, step);
                // Each call moves one step only, then queues message 70100 with a 10 ms delay for
                // the next step.
                getHandler().sendEmptyMessageDelayed(70100, 10L);
            }
        }
    }

    private void finishAndScrollTop() {
        exitSearch();
        reloadBooks(true, null);
        // Without a fragment handler, a new Handler bound to the calling thread's Looper is used,
        // so this must run on a thread that has one.
        Handler handler = getHandler();
        (handler == null ? new Handler() : handler).postDelayed(new Runnable() {
            @Override
            public void run() {
                BookShelfFragment.getGridShelf(BookShelfFragment.this).smoothScrollToPosition(0);
            }
        }, 300L);
    }

    private void openEditPanel() {
        toggleEditPanel(true);
    }

    private void closeTopPanel() {
        toggleTopPanel(false);
    }

    /**
     * 处理菜单键点击事件
     */
    private void onMenuKeyClick() {
        // Menu key presses are ignored while the header is pulled down or while the pull-back is
        // still in progress.
        if (isOverscrolled()) {
            return;
        }
        if (backHandled) {
            return;
        }
        ClickStatHelper.report("add", "", "", "", "", "");
        onMenuOpened();
    }

    private void releaseOpenBookView() {
        // Cleared immediately, before the deferred release below runs.
        animating2 = false;
        if (openBookView != null) {
            openBookView.clearCache();
        }
        IreaderApplication.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                if (BookShelfFragment.getOpenBookView(BookShelfFragment.this) != null) {
                    BookSHUtil.release(BookShelfFragment.getOpenBookView(BookShelfFragment.this));
                    BookShelfFragment.setOpenBookView(BookShelfFragment.this, null);
                }
            }
        });
    }

    /**
     * 进入编辑模式
     */
    private void enterDragMode() {
        setMode(ShelfMode.Eidt_Drag);
    }

    private void toggleSelectAll() {
        // Ignored while a drag view inside the open folder is showing.
        if (isOverlayShown()) {
            return;
        }

        String text = selectAllText.getText().toString();
        CopyOnWriteArrayList<BookInfo> items = CloudSyncManager.getInstance().getFolder(className);
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        // The current label text is the select-all state. Matching public_select_all means "select
        // everything"; any other text means "clear everything".
        if (getResources().getString(R.string.public_select_all).equals(text)) {
            // tg is 1 when selecting all and 2 when clearing.
            params.put("tg", "1");
            int count = 0;
            if (items != null) {
                count = items.size();
                for (int i = 0; i < items.size(); i++) {
                    BookInfo info = items.get(i);
                    if (info != null)
                        selectBook(info);
                }
            }

            BookImageView view = gridShelf.findFolderView(className);
            if (view != null) {
                view.setBadgeCount(count);
                view.invalidate();
            }
            selectAllText.setText(R.string.public_cancel_select_all);
        } else {
            params.put("tg", "2");
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    BookInfo info = items.get(i);
                    if (info != null)
                        unselectBook(info);
                }
            }

            BookImageView view = gridShelf.findFolderView(className);
            if (view != null) {
                view.setBadgeCount(0);
                view.invalidate();
            }
            selectAllText.setText(R.string.public_select_all);
        }
        BEvent.event("selectAll", params);
        BaseAdapter adapter = getFolderAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void reportNewUserShelf() {
        // Reported at most once. The stored flag is set only after the event has been sent.
        if (!Account.getInstance().l() && !SPHelper.getInstance().getBoolean("newuser_first_loadshelf", false)) {
            BEvent.event("newuser_bkshelf");
            SPHelper.getInstance().setBoolean("newuser_first_loadshelf", true);
        }
    }

    public static Object getLock() {
        return lock;
    }

    public static HashSet<PluginRely.IPluginShelfLongClickListener> getPluginLongClickListeners() {
        return pluginLongClickListeners;
    }

    public int getHeaderHeight() {
        return headParent.getHeadHeight();
    }

    public IAdView getAdView() {
        // refreshAd() runs on every call before the field is returned.
        refreshAd();
        return adView;
    }

    public void applyTheme() {
        gridShelf.onThemeChanged();
        headParent.onThemeChanged();
        if (APP.getResources().getBoolean(R.bool.has_shelf_decoration)) {
            // The decoration is created only when it is missing or detached, so repeated theme
            // changes do not stack copies in rootLayout.
            if (decorationView == null || decorationView.getParent() == null) {
                decorationView = new View(getContext());
                decorationView.setBackgroundDrawable(
                        APP.getResources().getDrawable(R.drawable.theme_shelf_header_decoration));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(APP.getResources()
                        .getDimensionPixelSize(R.dimen.theme_shelf_decoration_width),
                        APP.getResources().getDimensionPixelSize(R.dimen.theme_shelf_decoration_height));
                lp.gravity = Gravity.LEFT;
                lp.leftMargin = Util.dipToPixel(getResources(), 100);
                if (isTransparentStatusBarAble()) {
                    lp.topMargin = Util.getStatusBarHeight();
                }
                rootLayout.addView(decorationView, lp);
                GridView view = gridShelf;
                if (view != null) {
                    // 装饰随书架当前滚动位置偏移
                    int offset = -(view.getChildAt(0) == null ? 0 : gridShelf.getChildAt(0).getTop())
                            + gridShelf.getFirstVisiblePosition() * BookImageView.rowHeight
                            + gridShelf.getHeaderOffset();
                    // Negative offsets clamp to 0, so the decoration never moves down. Example:
                    // first child top -40, first visible position 2, rowHeight 200 and header
                    // offset 0 give 40 + 400 + 0 = 440, so translationY becomes -440.
                    int translation = offset >= 0 ? offset : 0;
                    decorationView.setTranslationY(-translation);
                }
            }
        } else {
            if (decorationView != null && decorationView.getParent() != null) {
                rootLayout.removeView(decorationView);
                // Cleared after removal so that re-enabling the decoration builds a fresh view.
                decorationView = null;
            }
        }
        if (headParent.getShelfHeader() != null) {
            headParent.getShelfHeader().onThemeChanged();
        }
    }

    public boolean isDragging() {
        AbsViewGridBookShelf shelf = gridShelf;
        if (shelf != null) {
            ImageView view = shelf.dragView;
            if (view != null && view.isShown()) {
                return true;
            }
        }
        AbsViewGridBookShelf folderShelf = getCurrentFolderView();
        if (folderShelf != null) {
            ImageView view = folderShelf.dragView;
            if (view != null && view.isShown()) {
                return true;
            }
        }
        return false;
    }

    public boolean isSearchLayoutShown() {
        return searchLayout != null && searchLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isOverlayShown() {
        // Unlike isDragging, this looks only at the open folder's drag view and not at the main
        // shelf.
        AbsViewGridBookShelf folderShelf = getCurrentFolderView();
        if (folderShelf != null) {
            ImageView view = folderShelf.dragView;
            if (view != null && view.isShown()) {
                return true;
            }
        }
        return false;
    }

    public boolean isFrameShown() {
        return shelfFrame != null && shelfFrame.isShown();
    }

    public boolean isOverscrolled() {
        int scrollY = headParent.getScrollY();
        // Exactly -headHeight does not count as overscrolled. With headHeight 300, scrollY -300
        // gives false, -100 gives true and 0 gives false.
        return scrollY < 0 && scrollY != -ViewShelfHeadParent.headHeight;
    }

    public void showMenuDialog() {
        // A new gallery and dialog are built on every call, so isShowing is checked on the newly
        // created dialog.
        detailDialogHelper = new BookDetailGallery(getActivity());
        currentDialog = ZYDialog.newDialog(getActivity())
                .setGravity(Gravity.BOTTOM).setContent(detailDialogHelper.getRootView())
                .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                    @Override
                    public boolean onKeyCallback(ZYDialog dlg, int keyCode, KeyEvent event) {
                        // Consumes MENU key-up so the key does not reach the default handling. All
                        // other keys return false.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
                                && KeyEvent.ACTION_UP == event.getAction()) {
                            return true;
                        }
                        return false;
                    }
                }).create();
        detailDialogHelper.setDismissListener(new BookDetailPagerAdapter.DismissListener() {
            @Override
            public void onDismiss() {
                // Dismisses through the dialog currently stored in currentDialog.
                BookShelfFragment.getCurrentDialog(BookShelfFragment.this).dismiss();
            }
        });
        if (!currentDialog.isShowing())
            currentDialog.show();
    }

    /**
     * 将文件夹外的书按 ext_txt3 排序，重写其在书架中的顺序
     *
     * @return 下一个可用的序号
     */
    public int resetBookOrder() {
        Cursor cursor = DBAdapter.getInstance()
                .execRawQuery(" select shelfItemId , shelfItemType , shelfItemClass , id , name , ext_txt3 from  (select * from shelfitem where shelfItemType == 1 )  a  left join booklist b  on shelfItemId == id where bookid == 0 order by ext_txt3");
        // Shelf orders start at 1000000 and rise by one per row in ext_txt3 order. Three rows get
        // 1000000, 1000001 and 1000002, and 1003 is not reached: the method returns 1000003. A
        // null or empty cursor returns 1000000.
        int order = 1000000;
        if (cursor != null && cursor.getCount() > 0) {
            int idIndex = -1;
            while (cursor.moveToNext()) {
                // The column index is looked up once, on the first row, and reused for every later
                // row.
                if (idIndex == -1) {
                    idIndex = cursor.getColumnIndex("shelfItemId");
                }
                int shelfItemId = cursor.getInt(idIndex);
                DBAdapter.getInstance().updateShelfOrderById(shelfItemId, order);
                order++;
            }
        }
        // Runs on every path, including the empty-result path, so the cursor is closed before
        // returning.
        Util.close(cursor);
        return order;
    }

    public void showEditBar() {
        LinearLayout bar = editBar;
        Boolean hideAfter = true;
        // The first call builds and attaches the edit bar. Later calls only re-show it when it is
        // INVISIBLE, so a VISIBLE or GONE bar gets no animation.
        if (bar == null) {
            editBar = new LinearLayout(APP.getAppContext());
            editBar.setOrientation(LinearLayout.VERTICAL);
            titleBar = new TitleBar(APP.getAppContext());
            // editBarHeight is assigned here only for a transparent status bar, where it includes
            // the status bar height. Otherwise it keeps its current field value.
            if (isTransparentStatusBarAble()) {
                editBarHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_editbar_height)
                        + Util.getStatusBarHeight();
                titleBar.setPadding(titleBar.getPaddingLeft(), Util.getStatusBarHeight(),
                        titleBar.getPaddingRight(), titleBar.getPaddingBottom());
            }
            // 编辑栏拦截所有触摸事件
            editBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            titleBar.setTitlePadding(Util.dipToPixel(APP.getAppContext(), 10));
            titleBar.setTitle(R.string.public_select_all);
            titleBar.setTitleSize(16.0f);
            titleBar.setTitleColor(getResources().getColorStateList(R.color.bookshelf_icon_selector));
            titleBar.setContentInsetLeft(Util.dipToPixel(APP.getAppContext(), 10));
            titleBar.setTitleOnClickListenerWithoutWaterWave(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BookShelfFragment.accessSelectAll(BookShelfFragment.this);
                }
            });
            TextMenu menu = new TextMenu.Builder().setText(APP.getString(R.string.plugin_finish))
                    .setPadding(Util.dipToPixel(APP.getAppContext(), 10)).setTextSize(16.0f)
                    .setTextColor(getResources().getColorStateList(R.color.bookshelf_select_all_selector))
                    .setOnMenuClickListener(new Menu.OnMenuClickListener() {
                        @Override
                        public void onClick(View v) {
                            BookShelfFragment.accessFinishEditing(BookShelfFragment.this);
                        }
                    }).build();
            titleBar.addMenu(menu);
            ThemeUtil.setViewBackground(titleBar);
            selectedCountText = new TextView(APP.getAppContext());
            selectedCountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
            selectedCountText.setSingleLine();
            selectedCountText.setTextColor(getResources().getColor(R.color.color_FF4A4A4A));
            selectedCountText.setGravity(Gravity.CENTER);
            int selectedCount = BookshelfManager.getInstance().getSelectedCount();
            // With nothing selected it shows the generic label instead of a count.
            selectedCountText.setText(selectedCount > 0
                    ? getResources().getString(R.string.fold_selected_num, Integer.valueOf(selectedCount))
                    : getResources().getString(R.string.selected_book));
            updateSelectedCount(selectedCount);
            titleBar.addView(selectedCountText, new TitleBar.LayoutParams(Gravity.CENTER));
            editBar.addView(titleBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, editBarHeight));
            editShadowView = new View(APP.getAppContext());
            editShadowView.setBackgroundDrawable(APP.getResources().getDrawable(R.drawable.cloud_slid_bar_layer));
            editBar.addView(editShadowView,
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            APP.getResources().getDimensionPixelSize(R.dimen.theme_shadow_up_height)));
            // Inserted directly above classBarLayout in z-order. If classBarLayout is not a child,
            // indexOfChild gives -1 and the bar goes in at index 0, behind everything else.
            int index = rootLayout.indexOfChild(classBarLayout);
            // The container is 6 dp taller than the title bar row.
            rootLayout.addView(editBar, index + 1,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            editBarHeight + Util.dipToPixel2(APP.getAppContext(), 6)));
            // Slides in from one full bar height above its final place over animDuration (150 ms
            // by default).
            ViewAnimations.translate(editBar, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, animDuration,
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {}

                        @Override
                        public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationStart(Animation animation) {}
                    });
            // Fades only when the gradient background is attached to rootLayout, which
            // updateShelfBackground does only for gradient themes.
            if (backgroundLayout != null && backgroundLayout.getParent() == rootLayout) {
                ViewAnimations.fade(backgroundLayout, 1.0f, 0.0f, animDuration, hideAfter, null);
            }
        } else if (bar.getVisibility() == View.INVISIBLE) {
            editBar.setVisibility(View.VISIBLE);
            ViewAnimations.translate(editBar, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, animDuration,
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {}

                        @Override
                        public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationStart(Animation animation) {}
                    });
            if (backgroundLayout != null && backgroundLayout.getParent() == rootLayout) {
                ViewAnimations.fade(backgroundLayout, 1.0f, 0.0f, animDuration, hideAfter, null);
            }
        }
        if (decorationView != null) {
            decorationView.setVisibility(View.GONE);
        }
    }
}
