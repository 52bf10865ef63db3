/*
 * Runs a three-tab pager of book lists, where each tab's data comes from a CloudPresenter that
 * calls back onLocalBooksLoaded, onCloudBooksLoaded or onHeaderLoadedForPage, and showPageResult
 * switches that tab between its loading, error, empty and list views. A long press on any row puts
 * the current tab's adapter into multi-select mode: a top bar and a bottom action bar are laid
 * over rootLayout and pager swiping is locked until exitEditMode removes them. Tapping a first-tab
 * row either opens the book behind a cover-zoom OpenBookView animation or hands it to
 * BookKeyHelper.joinBookshelf, and handler messages and activity results later update that row's
 * state or run the animation back. The title bar's sort icon opens a per-tab menu whose choice is
 * stored in a filter field and reloads the current tab, while each edit of the search box reruns
 * the presenter's search. Most user actions also send a key/value map to BEvent.
 */
package com.torbedor.iReader.cloud3.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.viewpager.widget.ViewPager;

import app.animation.ViewAnimations;
import app.cartoon.CartoonUtils;
import app.cloud.sync.BookKeyHelper;
import app.cloud.sync.AlreBexManager;
import app.download.DownloadInfo2;
import app.download2.BookDownloadManager;
import app.presenter.CloudPresenter;
import app.reader.BookOpener;
import app.ui.menu.SortMenu;
import adapter.BaseCloudAdapter;
import cloud.rallazo.CloudAlbumAdapter;
import cloud.rallazo.AlreBexAdapter;
import adapter.CloudReserveAdapter;
import alrebex.cache.AlreBexDb;
import sync.model.BookEntry;
import sync.model.FilterOption;
import model.ItemActionCallback;
import sync.model.LocalBook;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.iReader.ui.view.widget.titlebar.ImageMenu;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.widget.BottomNavigationLayout;
import com.torbedor.iReader.widget.CloudTopEditLayout;
import com.torbedor.iReader.widget.SmoothProgressArc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * 云书架页面
 */
public class CloudFragment extends BaseFragment<CloudPresenter> {

    /**
     * Argument key read in initView to choose the starting tab; a missing key means tab 0.
     */
    public static final String VIEWPAGER_POSITION_TAG = "viewpager_position_tag";
    /**
     * These four values match the statusFilter values that the first tab's menu writes (0 to 3),
     * though the code compares statusFilter with plain literals.
     */
    public static final int STATUS_ALL = 0;
    public static final int STATUS_BOUGHT = 1;
    public static final int STATUS_NOT_BOUGHT = 2;
    public static final int STATUS_NOT_ON_SHELF = 3;

    /**
     * These match the shelfFilter values written by the third tab's menu: 0, 1 and 2.
     */
    public static final int SHELF_ALL = 0;
    public static final int SHELF_ON = 1;
    public static final int SHELF_OFF = 2;

    /**
     * 按时间排序
     */
    public static final int SORT_BY_TIME = 0;
    /**
     * 按书名排序
     */
    public static final int SORT_BY_NAME = 1;
    /**
     * The third value the second tab's menu can write into sortType.
     */
    public static final int SORT_NOT_ON_SHELF = 2;

    /**
     * Preference key that becomes true once the reserve header's close button is tapped; after
     * that, initPages never adds the header and onHeaderLoaded never shows it.
     */
    public static final String RESERVE_HEADER_SHOW_TAG = "reserve_header_show_tag";
    /**
     * Duration in milliseconds of the slide-and-fade used when the edit-mode bars appear and
     * leave.
     */
    public static final long ANIM_DURATION = 200L;

    /**
     * 当前选择的筛选状态, 筛选为上架未上架还是全部
     */
    public int shelfFilter;
    /**
     * 当前选择的筛选状态, 筛选为已购买未购买还是全部
     */
    public int statusFilter;
    /**
     * 第二页当前选择的排序方式
     */
    public int sortType;
    /**
     * Returned by getLastSortType; nothing in this class writes it.
     */
    public int lastSortType;
    /**
     * Request id that onCloudBooksLoaded must see before it applies a second-tab result; a result
     * carrying any other id is dropped as stale.
     */
    public int cloudPageIndex = 0;
    /**
     * Request id checked in onHeaderLoadedForPage before a third-tab result is applied.
     */
    public int shelfPageIndex = 0;
    public int fourthPageRequestId = 0;

    // 书籍状态筛选
    public SortMenu statusMenuPopup;
    // 排序筛选
    public SortMenu sortMenuPopup;
    // 上架状态筛选
    public SortMenu shelfMenuPopup;
    public SortMenu filterMenuPopup;

    public View firstPageView;
    public ListView firstListView;
    public View secondPageView;
    public ListView secondListView;
    public View thirdPageView;
    public ListView thirdListView;

    /**
     * Created only while RESERVE_HEADER_SHOW_TAG is false, and stays null otherwise, which
     * onHeaderLoaded checks before touching it.
     */
    public View reserveHeaderView; // 预售头
    public TextView reserveHeaderText;

    public TitleBar titleBar;
    /**
     * Exists only during edit mode: the long-press listener creates it and exitEditMode's
     * end-of-animation task removes it and sets it back to null.
     */
    public CloudTopEditLayout topEditLayout;
    public BottomNavigationLayout bottomNavigationLayout;
    /**
     * Made in the long-press listener but added to rootLayout only after the bottom bar's entry
     * animation ends, so it sits just above that bar.
     */
    public View shadowView;

    public CloudAdapterViewPager pagerAdapter;

    public SlidingTabStrip tabStrip;
    public ZYViewPager viewPager;
    public AlreBexAdapter bookListAdapter;
    public CloudAlbumAdapter secondAdapter;
    public CloudReserveAdapter thirdAdapter;
    public RelativeLayout rootLayout;
    public View headerLayout;

    public View searchLayout;

    /**
     * Set back to null by its dismiss listener, so onMenuOpened can tell whether a menu is showing
     * and close it on a second press.
     */
    public ZYDialog menuDialog;

    /**
     * Holds the sort menu's icon view, which slides sideways while the search box is open.
     */
    public View searchMenuView;
    /**
     * Holds the search icon view, hidden while search is open and shown again in hideSearch.
     */
    public View searchMenuButton;

    public EditText searchEdit;
    public View searchTextView;

    /**
     * Assigned only in showSoftInput, so hideSoftInput does nothing until the search box has been
     * opened once.
     */
    public InputMethodManager inputMethodManager;
    /**
     * Set by openBook when the "not bought" filter (2) is active; onResume passes it once to the
     * presenter's checkBookExists and then clears it.
     */
    public BookEntry pendingBook;

    public View searchClearButton;

    public ArrayList<View> pageViews;

    /**
     * Request id checked in onLocalBooksLoaded before a first-tab result is applied.
     */
    public int localPageIndex = 0;

    /**
     * Becomes false when openBook starts opening a book, so further item taps are ignored;
     * onResume and message 920045 set it back to true.
     */
    public boolean canResume = true;
    /**
     * Three dp converted to pixels in onViewCreated, used to inset the cover rectangle for the
     * open and close animations.
     */
    public int dipOffset;
    /**
     * Both counts come from the adapter callback; updateEditState enables "add to shelf" only when
     * selectedCount is larger than shelfSelectedCount, that is, when some selected book is not
     * already on the shelf.
     */
    public int selectedCount;
    public int shelfSelectedCount;

    /**
     * All three adapters share this callback, so its handlers always act on whichever tab is
     * current.
     */
    public BaseCloudAdapter.Callback selectCallback = new BaseCloudAdapter.Callback() {
        // Stores the adapter's new counts and redraws the bottom bar buttons and the select-all
        // label from them.
        @Override
        public void onSelectCountChanged(int count, int shelfCount) {
            selectedCount = count;
            shelfSelectedCount = shelfCount;
            updateEditState();
        }

        // Leaves edit mode on the current tab; when updateUI is true the page is redrawn through
        // showPageResult with both success and the empty flag true, so it shows its no-result
        // view.
        @Override
        public void onEditFinished(boolean updateUI) {
            exitEditMode(getCurrentAdapter());
            if (updateUI) {
                showPageResult(getCurrentPage(), getCurrentPageView(), true, updateUI);
            }
        }

        @Override
        public void onItemClicked(View view_) {
            hideSoftInput();
        }
    };

    /**
     * Entering edit mode: the pressed row is selected, both bars are built and animated in, the
     * list gets bottom padding once the bar has a height, and a bulk_edit event is reported.
     */
    public View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View view) {
            hideSoftInput();
            final BaseCloudAdapter adapter = getCurrentAdapter();
            // 避免重复出
            if (adapter.isEditMode) {
                // A second long press during edit mode returns false without acting, so another
                // pair of bars is never stacked on the first.
                return false;
            }
            // The pressed book is marked and counted before the bars exist so it is already
            // selected when the bars appear; the shelf count rises only if that book is already on
            // the shelf.
            adapter.isEditMode = true;
            final BookEntry book = (BookEntry) view.getTag();
            book.mSelect = true;
            adapter.checkedCount++;
            adapter.checkedShelfCount += book.mIsInBookShelf ? 1 : 0;
            adapter.notifyDataSetChanged();
            // Locks the pager so the selection stays on one tab; exitEditMode unlocks it.
            viewPager.setCanScroll(false);
            // 顶部菜单
            topEditLayout = new CloudTopEditLayout(getActivity());
            // 全选 / 取消全选
            topEditLayout.setOnButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Top bar buttons carry tag 1 for select-all and tag 2 for cancel; a view with
                    // no tag reads as -1 and does nothing.
                    int type = (v.getTag() == null) ? -1 : (Integer) v.getTag();
                    if (type == 1) {
                        // Acts as a toggle: with 10 rows and 10 selected it clears the selection,
                        // otherwise it selects every row and reports a select_all event.
                        if (adapter.getCount() == selectedCount) {
                            adapter.clearSelection();
                        } else {
                            adapter.selectAll();
                            ArrayMap<String, String> pageArgs = new ArrayMap<>();
                            pageArgs.put("page_type", "my_book");
                            pageArgs.put("page_name", "我的书籍");
                            pageArgs.put("page_key", "");
                            pageArgs.put("cli_res_type", "select_all");
                            pageArgs.put("block_type", "tab");
                            pageArgs.put("block_name", pagerAdapter.getPageTitle(getCurrentPage()).toString());
                            pageArgs.put("block_id", "");
                            pageArgs.put("block_pos", String.valueOf(getCurrentPage() + 1));
                            BEvent.clickEvent(pageArgs, true, null);
                        }
                    } else if (type == 2) {
                        exitEditMode(adapter);
                    }
                }
            });
            topEditLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
            // The top bar covers the header below the status bar: with a 200 px header and a 60 px
            // status bar in immersive mode it is 140 px tall with a 60 px top margin; without
            // immersive mode it takes the full header height at the top.
            int statusBarHeight = 0;
            if (getIsImmersive()) {
                statusBarHeight = Util.getStatusBarHeight();
            }
            RelativeLayout.LayoutParams topEditLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    headerLayout.getHeight() - statusBarHeight);
            topEditLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // 全面屏沉浸式开启需要留出状态栏
            topEditLP.topMargin = statusBarHeight;
            rootLayout.addView(topEditLayout, topEditLP);

            // 底部菜单
            RelativeLayout.LayoutParams bottomEditLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height));
            bottomEditLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomNavigationLayout = new BottomNavigationLayout(getActivity());
            bottomNavigationLayout.getLeftButton().setVisibility(View.INVISIBLE);
            // The bottom bar differs by tab: on the second tab delete is hidden and only add
            // remains, on the third and fourth the add button is removed and delete is pinned to
            // the right edge.
            if (getCurrentPage() == 1) {
                bottomNavigationLayout.getDeleteButton().setVisibility(View.INVISIBLE);
            } else if (getCurrentPage() == 2 || getCurrentPage() == 3) {
                bottomNavigationLayout.getAddButton().setVisibility(View.GONE);
                RelativeLayout.LayoutParams deleteLP = (RelativeLayout.LayoutParams) bottomNavigationLayout.getDeleteButton().getLayoutParams();
                deleteLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            rootLayout.addView(bottomNavigationLayout, bottomEditLP);

            // Both bars fade in while sliding: the top bar from one header height above, the
            // bottom bar from its own height below.
            ViewAnimations.animateAlphaTranslationY(topEditLayout, 0, 1, -headerLayout.getHeight(), 0, ANIM_DURATION, null);
            ViewAnimations.animateAlphaTranslationY(bottomNavigationLayout, 0, 1, bottomEditLP.height, 0, ANIM_DURATION, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // Runs after the slide ends, when the bottom bar has a measured height; the
                    // padding keeps the last rows from sitting under the bar, and the shadow is
                    // placed with a bottom margin equal to the bar height.
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // 列表底部留出底部菜单的高度
                            getCurrentListView().setPadding(0, 0, 0, bottomNavigationLayout.getHeight());
                            // 底部阴影
                            RelativeLayout.LayoutParams shadowViewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                    APP.getResources().getDimensionPixelSize(R.dimen.theme_shadow_up_height));
                            shadowViewLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            shadowViewLp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height);
                            rootLayout.addView(shadowView, shadowViewLp);
                        }
                    });
                }
            });

            // 底部菜单点击
            bottomNavigationLayout.setOnItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Bottom bar buttons carry tag 2 for add-to-shelf, which reports back through
                    // selectActionListener, and tag 3 for delete; the cast requires every
                    // clickable item to carry an Integer tag.
                    int tag = (Integer) v.getTag();
                    if (tag == 2) {
                        // 加入书架
                        adapter.addSelectedToBookshelf(selectActionListener);
                        ArrayMap<String, String> pageArgs = new ArrayMap<>();
                        pageArgs.put("page_type", "my_book");
                        pageArgs.put("page_name", "我的书籍");
                        pageArgs.put("page_key", "");
                        pageArgs.put("cli_res_type", "join_bookshelf");
                        pageArgs.put("block_type", "tab");
                        pageArgs.put("block_name", pagerAdapter.getPageTitle(getCurrentPage()).toString());
                        pageArgs.put("block_id", "");
                        pageArgs.put("block_pos", String.valueOf(getCurrentPage() + 1));
                        BEvent.clickEvent(pageArgs, true, null);
                    } else if (tag == 3) {
                        // 删除
                        adapter.deleteSelected();
                        ArrayMap<String, String> pageArgs = new ArrayMap<>();
                        pageArgs.put("page_type", "my_book");
                        pageArgs.put("page_name", "我的书籍");
                        pageArgs.put("page_key", "");
                        pageArgs.put("cli_res_type", "delete");
                        pageArgs.put("block_type", "tab");
                        pageArgs.put("block_name", pagerAdapter.getPageTitle(getCurrentPage()).toString());
                        pageArgs.put("block_id", "");
                        pageArgs.put("block_pos", String.valueOf(getCurrentPage() + 1));
                        BEvent.clickEvent(pageArgs, true, null);
                    }
                }
            });
            // Created here, synchronously, so it already exists when the bottom bar's
            // end-of-animation task adds it to rootLayout.
            shadowView = new View(getActivity());
            shadowView.setBackgroundDrawable(APP.getResources().getDrawable(R.drawable.local_book_bottom_layer));
            adapter.refreshSelectCount();
            ArrayMap<String, String> pageArgs = new ArrayMap<>();
            pageArgs.put("page_type", "my_book");
            pageArgs.put("page_name", "我的书籍");
            pageArgs.put("page_key", "");
            pageArgs.put("cli_res_type", "bulk_edit");
            pageArgs.put("cli_res_name", book.getBookName());
            pageArgs.put("cli_res_id", book.getBookId());
            // The row's list position is read from the view's cloud_item_position tag and may be
            // reported as the text "null" if the tag is absent.
            pageArgs.put("cli_res_pos", String.valueOf(view.getTag(R.id.cloud_item_position)));
            pageArgs.put("block_type", "tab");
            pageArgs.put("block_name", pagerAdapter.getPageTitle(getCurrentPage()).toString());
            pageArgs.put("block_id", "");
            pageArgs.put("block_pos", String.valueOf(getCurrentPage() + 1));
            BEvent.clickEvent(pageArgs, true, null);
            return true;
        }
    };

    /**
     * 多选的一些回调
     */
    public SelectActionListener selectActionListener = new SelectActionListener() {
        // Action 1 hides the progress dialog and refreshes the current list; action 2 also shows a
        // success toast and leaves edit mode; both UI steps are posted to the application handler
        // instead of running inline.
        @Override
        public void onActionSelected(int action) {
            if (action == 1) {
                // 刷新列表
                APP.hideProgressDialog();
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        getCurrentAdapter().notifyDataSetChanged();
                    }
                });
            } else if (action == 2) {
                // 加入书架成功, 退出编辑模式
                APP.hideProgressDialog();
                APP.showToast(R.string.cloud_add_bookshelf_success);
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        exitEditMode(getCurrentAdapter());
                    }
                });
            }
        }
    };

    /**
     * Used only by the first tab's adapter; decides whether a tapped book opens at once, is put
     * onto the shelf, or is handed to BookKeyHelper to be joined to the shelf and fetched.
     */
    public ItemActionCallback<View> itemClickListener = new ItemActionCallback<View>() {
        @Override
        public void onAction(View view) {
            // Ignores taps while a book is being opened.
            if (!canResume) {
                return;
            }
            LocalBook book = (LocalBook) view.getTag();
            // The cover image is found three parents up from the tapped view, so this depends on
            // the row layout keeping that nesting depth.
            View parentView = (View) view.getParent().getParent().getParent();
            ImageView alreBexCover = parentView.findViewById(R.id.alreBexCover);
            // Cartoon-format books open only when already on the shelf; otherwise the first tap
            // only writes a shelf record and returns, so a later tap opens them.
            if (CartoonUtils.isCartoonFormat(book.formatType)) {
                if (book.mIsInBookShelf) {
                    openBook(book, alreBexCover);
                } else {
                    // 如果本地没有在书架要添加到书架
                    BookItem item = new BookItem();
                    // Builds a minimal shelf row for the database, with a fresh random UUID as its
                    // file value so each inserted row is distinct.
                    item.mBookID = book.bookId;
                    item.mName = book.getBookName();
                    item.mFile = UUID.randomUUID().toString();
                    item.mDownTotalSize = 4369;
                    item.mType = 5;
                    DBAdapter.getInstance().insertBook(item);
                    // The book object is marked as shelved in place, so the next tap takes the
                    // open branch; under the "not on shelf" filter (3) the row is also removed
                    // from the list.
                    book.mIsInBookShelf = true;
                    // 非书架筛选下, 上架后需要从列表移除
                    if (statusFilter == 3) {
                        bookListAdapter.removeItem(book);
                    }
                }
                return;
            }
            // sortIndex 4 is the value updateItemState records after a successful download; such a
            // book opens directly only if it is on the shelf, is not treated as an epub, and its
            // file exists.
            if (book.sortIndex == 4) {
                boolean isEpubBook = false;
                // formatType 0 counts as epub outright; otherwise a path ending in ".epub" is
                // probed through LayoutCore, and the book counts as epub when the returned
                // property's isZYEpubTrail is true.
                if (book.formatType == 0) {
                    isEpubBook = true;
                }
                if (isEpubBook == false && book.getFilePath().endsWith(".epub")) {
                    Book_Property file_pro = LayoutCore.getFileBookProperty(book.getFilePath());
                    if (file_pro != null) {
                        isEpubBook = file_pro.isZYEpubTrail();
                    }
                }
                // Any failed condition sends the book through joinBookshelf, which calls
                // coverOpenListener back to open it or to update its row.
                if (book.mIsInBookShelf && !isEpubBook && FILE.isExist(book.getFilePath())) {
                    openBook(book, alreBexCover);
                } else {
                    BookKeyHelper.joinBookshelf(book, getHandler(), alreBexCover, coverOpenListener);
                    ArrayMap<String, String> pageArgs = new ArrayMap<>();
                    pageArgs.put("page_type", "my_book");
                    pageArgs.put("page_name", "我的书籍");
                    pageArgs.put("page_key", "");
                    pageArgs.put("cli_res_type", "join_bookshelf");
                    pageArgs.put("cli_res_name", book.getBookName());
                    pageArgs.put("cli_res_id", book.getBookId());
                    pageArgs.put("cli_res_pos", String.valueOf(view.getTag(R.id.cloud_item_position)));
                    pageArgs.put("block_type", "tab");
                    pageArgs.put("block_name", "书籍");
                    pageArgs.put("block_id", "");
                    pageArgs.put("block_pos", "1");
                    BEvent.clickEvent(pageArgs, true, null);
                }
            } else if (book.sortIndex != 1) {
                // Any sortIndex other than 4 or 1 also goes through joinBookshelf; a book with
                // sortIndex 1, the value updateItemState records after a failed whole-book
                // download, gets no action at all.
                BookKeyHelper.joinBookshelf(book, getHandler(), alreBexCover, coverOpenListener);
                ArrayMap<String, String> pageArgs = new ArrayMap<>();
                pageArgs.put("page_type", "my_book");
                pageArgs.put("page_name", "我的书籍");
                pageArgs.put("page_key", "");
                pageArgs.put("cli_res_type", "join_bookshelf");
                pageArgs.put("cli_res_name", book.getBookName());
                pageArgs.put("cli_res_id", book.getBookId());
                pageArgs.put("cli_res_pos", String.valueOf(view.getTag(R.id.cloud_item_position)));
                pageArgs.put("block_type", "tab");
                pageArgs.put("block_name", "书籍");
                pageArgs.put("block_id", "");
                pageArgs.put("block_pos", "1");
                BEvent.clickEvent(pageArgs, true, null);
            }
        }
    };
    /**
     * Receives results from BookKeyHelper.joinBookshelf: onOpen runs the same open path as a
     * direct tap, and onStateChanged updates the matching first-tab row; the other two callbacks
     * do nothing.
     */
    public BookKeyHelper.OpenListener coverOpenListener = new BookKeyHelper.OpenListener() {
        @Override
        public void onOpen(LocalBook book, ImageView bookCoverImage) {
            openBook(book, bookCoverImage);
        }

        @Override
        public void onStateChanged(String filePath, boolean isToast) {
            updateItemState(filePath, isToast);
        }

        @Override
        public void onMessage(int index, String msg) {

        }

        @Override
        public void onItemChanged(int index, LocalBook book) {

        }
    };
    /**
     * The cover's top-left corner plus dipOffset, saved when a book opens so that reloadOpenBook
     * can shrink the animation back to the same place.
     */
    public Point touchPoint = new Point();
    public OpenBookView openBookView = null;

    /**
     * The presenter is attached in the constructor so it is ready before onViewCreated, where
     * initPages hands it to the second and third adapters.
     */
    public CloudFragment() {
        setPresenter(new CloudPresenter(this));
    }

    /**
     * Codes 122, 124 and 920001 update a first-tab row's state, 70000 reloads after a deletion,
     * 920045 ends the open animation, and 920016 updates a purchased or reserved item; messages
     * not handled here go to the base fragment.
     */
    @Override
    public boolean handleMessage(final Message msg) {
        boolean handled = false;
        switch (msg.what) {
            // Code 122 marks success and 124 marks failure for the file path carried in msg.obj.
            case 122:
                updateItemState((String) msg.obj, true);
                handled = true;
                break;
            case 124:
                updateItemState((String) msg.obj, false);
                handled = true;
                break;
            case 70000:
                // A null path becomes an empty string before deleteBook is called.
                deleteBook(msg.obj != null ? (String) msg.obj : "");
                handled = true;
                break;
            case 920001:
                // Here success is taken from arg1, where only the value 1 counts as success.
                updateItemState((String) msg.obj, msg.arg1 == 1);
                handled = true;
                break;
            case 920045:
                // Clears the tap block that openBook set and runs the cover animation in reverse.
                canResume = true;
                reloadOpenBook();
                handled = true;
                break;
            // A LocalBook gets status 1 and is saved through AlreBexDb, and under the "not bought"
            // filter (2) its row is removed first; a FilterListener gets its reserve texts cleared
            // and the third list is redrawn.
            case 920016:
                Object object = msg.obj;
                if (object != null && object instanceof BookEntry) {
                    if (object instanceof LocalBook) {
                        LocalBook bookEntry = (LocalBook) object;
                        // 未购买筛选下从列表移除
                        if (statusFilter == 2) {
                            bookListAdapter.removeItem(bookEntry);
                        }
                        List<LocalBook> bookEntries = new ArrayList<>();
                        bookEntry.status = 1;
                        bookEntries.add(bookEntry);
                        AlreBexDb.getInstance().saveBooks(bookEntries);
                    } else if (object instanceof FilterOption.FilterListener) {
                        FilterOption.FilterListener filter = (FilterOption.FilterListener) object;
                        filter.reserveTip = "";
                        filter.reserveDesc = "";
                        thirdAdapter.notifyDataSetChanged();
                    }
                }
                handled = true;
                break;
            default:
                break;
        }
        // The base fragment sees only the messages this switch left unhandled.
        return handled || super.handleMessage(msg);
    }

    /**
     * Request code 4 is the one passed to BookOpener.openBook in this class; on return from that
     * screen, or from request 37120, the open animation is run in reverse.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4 || requestCode == 37120) {
            reloadOpenBook();
        }
    }

    /**
     * Reports a show event each time the view is created, then inflates the layout without a
     * parent container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Map<String, String> pageArgs = new ArrayMap<>();
        pageArgs.put("page_type", "my_book");
        pageArgs.put("page_name", "我的书籍");
        pageArgs.put("page_key", "");
        pageArgs.put("cli_res_type", "show");
        BEvent.showEvent(pageArgs, true, null);
        return inflater.inflate(R.layout.cloud_browser_list, null);
    }

    @Override
    public boolean onBackPress() {
        // 打开书籍动画显示时拦截，不退出界面
        if (openBookView != null && openBookView.isShown()) {
            return true;
        }
        // Edit mode is checked before search, so a single back press leaves only the innermost
        // mode.
        if (getCurrentAdapter().isEditMode) {
            exitEditMode(getCurrentAdapter());
            return true;
        }
        if (searchLayout != null && searchLayout.isShown()) {
            hideSearch();
            return true;
        }
        // Only with no overlay, edit mode or search open does back reach the base fragment.
        return super.onBackPress();
    }

    /**
     * Hides the keyboard while the search box and its window token still exist.
     */
    @Override
    public void onDestroy() {
        hideSoftInput();
        super.onDestroy();
    }

    /**
     * Toggles a per-tab popup menu: a second call while it is showing just dismisses it; otherwise
     * the current tab's menu is built once, cached, set to the current value and shown top-right,
     * and a select event is reported.
     */
    @Override
    public boolean onMenuOpened() {
        // Closing counts as handled, so a menu-key press never opens a new popup over the old one.
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.dismiss();
            return true;
        }
        // Each tab keeps its own field: statusFilter for tab 0, sortType for tab 1 and shelfFilter
        // for tab 2; every item handler writes that field, reloads the current tab with it, closes
        // the dialog and reports the choice.
        SortMenu menu = null;
        switch (viewPager.getCurrentItem()) {
            case 0:
                if (statusMenuPopup == null) {
                    statusMenuPopup = new SortMenu(getActivity(), statusFilter);
                    String[] items = new String[]{"全部", "已购买", "未购买", "非书架"};
                    statusMenuPopup.setItems(items);
                    // Items map in order to values 0 to 3, with the fourth item ("非书架") setting
                    // statusFilter to 3.
                    statusMenuPopup.setOnSortMenuListener(new SortMenu.SortMenuListener() {
                        @Override
                        public void onFourthItemClick() {
                            // 非书架
                            statusFilter = 3;
                            mPresenter.loadPageData(viewPager.getCurrentItem(), statusFilter);
                            if (menuDialog != null) {
                                menuDialog.dismiss();
                            }
                            reportSelectItem();
                        }

                        @Override
                        public void onSecondItemClick() {
                            // 已购买
                            statusFilter = 1;
                            mPresenter.loadPageData(viewPager.getCurrentItem(), statusFilter);
                            if (menuDialog != null) {
                                menuDialog.dismiss();
                            }
                            reportSelectItem();
                        }

                        @Override
                        public void onFirstItemClick() {
                            // 全部
                            statusFilter = 0;
                            mPresenter.loadPageData(viewPager.getCurrentItem(), statusFilter);
                            if (menuDialog != null) {
                                menuDialog.dismiss();
                            }
                            reportSelectItem();
                        }

                        @Override
                        public void onThirdItemClick() {
                            // 未购买
                            statusFilter = 2;
                            mPresenter.loadPageData(viewPager.getCurrentItem(), statusFilter);
                            if (menuDialog != null) {
                                menuDialog.dismiss();
                            }
                            reportSelectItem();
                        }
                    });
                }
                // The cached menu is built only once, so its highlighted item is synced with the
                // field every time it opens.
                statusMenuPopup.setSelected(statusFilter);
                menu = statusMenuPopup;
                break;
            case 1:
                // Three items map to sortType 0, 1 and 2; the fourth-item handler is empty since
                // this menu has no fourth item.
                if (sortMenuPopup == null) {
                    sortMenuPopup = new SortMenu(getActivity(), sortType);
                    String[] items = new String[]{"按时间排序", "按书名排序", "非书架"};
                    sortMenuPopup.setItems(items);
                    sortMenuPopup.setOnSortMenuListener(new SortMenu.SortMenuListener() {

                        @Override
                        public void onFourthItemClick() {
                        }

                        @Override
                        public void onSecondItemClick() {
                            // 按书名排序
                            sortType = 1;
                            mPresenter.loadPageData(viewPager.getCurrentItem(), sortType);
                            if (menuDialog != null) {
                                menuDialog.dismiss();
                            }
                            reportSelectItem();
                        }

                        @Override
                        public void onFirstItemClick() {
                            // 按时间排序
                            sortType = 0;
                            mPresenter.loadPageData(viewPager.getCurrentItem(), sortType);
                            if (menuDialog != null) {
                                menuDialog.dismiss();
                            }
                            reportSelectItem();
                        }

                        @Override
                        public void onThirdItemClick() {
                            // 非书架
                            sortType = 2;
                            mPresenter.loadPageData(viewPager.getCurrentItem(), sortType);
                            if (menuDialog != null) {
                                menuDialog.dismiss();
                            }
                            reportSelectItem();
                        }

                    });
                }
                sortMenuPopup.setSelected(sortType);
                menu = sortMenuPopup;
                break;
            case 2:
                // Three items map to shelfFilter 0, 1 and 2.
                if (shelfMenuPopup == null) {
                    shelfMenuPopup = new SortMenu(getActivity(), shelfFilter);
                    String[] items = new String[]{"全部", "已上架", "未上架"};
                    shelfMenuPopup.setItems(items);
                    shelfMenuPopup.setOnSortMenuListener(new SortMenu.SortMenuListener() {

                        @Override
                        public void onFourthItemClick() {
                        }

                        @Override
                        public void onSecondItemClick() {
                            // 已上架
                            shelfFilter = 1;
                            mPresenter.loadPageData(viewPager.getCurrentItem(), shelfFilter);
                            if (menuDialog != null) {
                                menuDialog.dismiss();
                            }
                            reportSelectItem();
                        }

                        @Override
                        public void onFirstItemClick() {
                            // 全部
                            shelfFilter = 0;
                            mPresenter.loadPageData(viewPager.getCurrentItem(), shelfFilter);
                            if (menuDialog != null) {
                                menuDialog.dismiss();
                            }
                            reportSelectItem();
                        }

                        @Override
                        public void onThirdItemClick() {
                            // 未上架
                            shelfFilter = 2;
                            mPresenter.loadPageData(viewPager.getCurrentItem(), shelfFilter);
                            if (menuDialog != null) {
                                menuDialog.dismiss();
                            }
                            reportSelectItem();
                        }

                    });
                }
                shelfMenuPopup.setSelected(shelfFilter);
                menu = shelfMenuPopup;
                break;
            default:
                break;
        }
        // Tabs without a menu report the menu key as not handled.
        if (menu == null) {
            return false;
        }
        // The dialog sits at the top-right, offset 3 dp by 6 dp, 140 dp wide, with no dim behind
        // it.
        menuDialog = ZYDialog.newDialog(getActivity()).setTheme(R.style.search_Dialog).setWindowFormat(PixelFormat.TRANSLUCENT)
                .setAnimationId(R.style.Animation_bookshelfAddAnim).setGravity(Gravity.TOP | Gravity.RIGHT).setRootView(menu.getContentView()).setTransparent(true)
                .setDimAmount(0.0f).setOffsetX(Util.dipToPixel2(getActivity(), 3))
                .setOffsetY(Util.dipToPixel2(getActivity(), 6))
                .setWindowWidth(Util.dipToPixel(getContext(), 140))
                .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                    @Override
                    public boolean onKeyCallback(ZYDialog mZYDialog, int keyCode, KeyEvent event) {
                        // A menu-key release inside the dialog closes it, so the same key both
                        // opens and closes the menu.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && KeyEvent.ACTION_UP == event.getAction()) {
                            if (menuDialog != null) {
                                menuDialog.dismiss();
                            }
                            return true;
                        }
                        return false;
                    }
                }).create();
        // Clearing the field on dismiss is what lets the next onMenuOpened call build a fresh
        // dialog.
        menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                menuDialog = null;
            }
        });
        if (!menuDialog.isShowing()) {
            menuDialog.show();
        }
        ArrayMap<String, String> pageArgs = new ArrayMap<>();
        pageArgs.put("page_type", "my_book");
        pageArgs.put("page_name", "我的书籍");
        pageArgs.put("page_key", "");
        pageArgs.put("cli_res_type", "select");
        pageArgs.put("block_type", "tab");
        pageArgs.put("block_name", pagerAdapter.getPageTitle(getCurrentPage()).toString());
        pageArgs.put("block_id", "");
        pageArgs.put("block_pos", String.valueOf(getCurrentPage() + 1));
        BEvent.clickEvent(pageArgs, true, null);
        return true;
    }

    /**
     * Reports which menu item was picked, using the current tab and the value stored in that tab's
     * field.
     */
    private void reportSelectItem() {
        ArrayMap<String, String> pageArgs = new ArrayMap<>();
        pageArgs.put("page_type", "my_book");
        pageArgs.put("page_name", "我的书籍");
        pageArgs.put("page_key", "");
        pageArgs.put("cli_res_type", "select_item");
        // Stays empty when the field holds a value with no label, and is reported that way.
        String cliResName = "";
        switch (viewPager.getCurrentItem()) {
            case 0:
                switch (statusFilter) {
                    case 0:
                        cliResName = "全部";
                        break;
                    case 1:
                        cliResName = "已购买";
                        break;
                    case 2:
                        cliResName = "未购买";
                        break;
                    case 3:
                        cliResName = "非书架";
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (sortType) {
                    case 0:
                        cliResName = "按时间排序";
                        break;
                    case 1:
                        cliResName = "按名称排序";
                        break;
                    case 2:
                        cliResName = "非书架";
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (shelfFilter) {
                    case 0:
                        cliResName = "全部";
                        break;
                    case 1:
                        cliResName = "已上架";
                        break;
                    case 2:
                        cliResName = "未上架";
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // For example, tab 2 with shelfFilter 1 reports "已上架" with block_pos "3".
        pageArgs.put("cli_res_name", cliResName);
        pageArgs.put("cli_res_id", "");
        pageArgs.put("cli_res_pos", "");
        pageArgs.put("block_type", "tab");
        pageArgs.put("block_name", pagerAdapter.getPageTitle(getCurrentPage()).toString());
        pageArgs.put("block_id", "");
        pageArgs.put("block_pos", String.valueOf(getCurrentPage() + 1));
        BEvent.clickEvent(pageArgs, true, null);
    }

    /**
     * canResume is reset before the base fragment resumes, so taps work again after returning from
     * a book.
     */
    @Override
    public void onResume() {
        canResume = true;
        super.onResume();
        // The book is checked only once after coming back; clearing it keeps later resumes from
        // checking it again.
        if (pendingBook != null) {
            mPresenter.checkBookExists(pendingBook);
            pendingBook = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Three dp in pixels, e.g. 9 px at a density of 3.
        dipOffset = Util.dipToPixel(APP.getAppContext(), 3);
        initView();
    }

    /**
     * 当前页对应的“非书架”筛选值
     *
     * @return
     */
    public int getNotOnShelfType() {
        // updateItemState compares this with statusFilter: on tab 0 it is 3, the "not on shelf"
        // status value, so with that filter active a changed row is removed instead of updated.
        if (viewPager.getCurrentItem() == 0) {
            return 3;
        } else if (viewPager.getCurrentItem() == 1 || viewPager.getCurrentItem() == 3) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Positions outside 0 to 2 fall back to the first page; the adapter and list-view getters
     * below use the same mapping.
     */
    public View getCurrentPageView() {
        int pos = getCurrentPage();
        if (pos == 0) {
            return firstPageView;
        } else if (pos == 1) {
            return secondPageView;
        } else if (pos == 2) {
            return thirdPageView;
        }
        return firstPageView;
    }

    /**
     * Returns 0 before the pager is bound, so the getters below then resolve to the first tab.
     */
    public int getCurrentPage() {
        if (viewPager != null) {
            return viewPager.getCurrentItem();
        }
        return 0;
    }

    public BaseCloudAdapter getCurrentAdapter() {
        int pos = getCurrentPage();
        if (pos == 0) {
            return bookListAdapter;
        } else if (pos == 1) {
            return secondAdapter;
        } else if (pos == 2) {
            return thirdAdapter;
        }
        return bookListAdapter;
    }

    public ListView getCurrentListView() {
        int pos = getCurrentPage();
        if (pos == 0) {
            return firstListView;
        } else if (pos == 1) {
            return secondListView;
        } else if (pos == 2) {
            return thirdListView;
        }
        return firstListView;
    }

    /**
     * 获取第二页的排序方式
     *
     * @return
     */
    public int getSortType() {
        return sortType;
    }

    public int getStatusFilter() {
        return statusFilter;
    }

    public int getLastSortType() {
        return lastSortType;
    }

    public int getShelfFilter() {
        return shelfFilter;
    }

    /**
     * Needs the manager from showSoftInput; focus is cleared only when the box is visible and
     * focused.
     */
    public void hideSoftInput() {
        if (inputMethodManager != null && searchEdit != null) {
            inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            if (searchEdit.getVisibility() == View.VISIBLE && searchEdit.isFocused()) {
                searchEdit.clearFocus();
            }
        }
    }

    /**
     * Requires initSearch to have run, since searchLayout is otherwise null.
     */
    public boolean isSearchVisible() {
        return searchLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * 输入框获取焦点
     */
    public void showSoftInput() {
        // The box must take focus before showSoftInput is called; the manager is kept so
        // hideSoftInput can reuse it.
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(searchEdit, 0);
    }

    private float randomProgress() {
        Random random = new Random();
        // 初始进度在0.95到0.99
        int progress = random.nextInt(5) + 95;
        // nextInt(5) gives 0 to 4, so the result is 0.95 to 0.99, e.g. 2 + 95 = 97 gives 0.97.
        return progress / 100f;
    }

    // 按关键字搜索
    private void searchBooks(final String edit_text) {
        // All three lists go back to the top because the search result reloads every tab.
        scrollToTop(0);
        scrollToTop(1);
        scrollToTop(2);
        // The query is posted so the scroll resets go first; the text is trimmed before it reaches
        // the presenter.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                mPresenter.search(edit_text.trim());
            }
        });
    }

    /**
     * Index 0, 1 or 2 picks a page and anything else uses the first; the progress animation starts
     * only if the bar was not already visible, so repeated calls don't restart it.
     */
    public void showLoading(int index) {
        View pageView = firstPageView;
        switch (index) {
            case 0:
                pageView = firstPageView;
                break;
            case 1:
                pageView = secondPageView;
                break;
            case 2:
                pageView = thirdPageView;
                break;
            default:
                break;
        }
        if (pageView == null) {
            return;
        }
        MaterialProgressBar bar = pageView.findViewById(R.id.loading_progressBar);
        if (bar.getVisibility() != View.VISIBLE) {
            bar.setVisibility(View.VISIBLE);
            bar.startProgressAnim();
        }
        // Every other state view is hidden so that only the spinner shows.
        pageView.findViewById(R.id.error).setVisibility(View.GONE);
        pageView.findViewById(R.id.list).setVisibility(View.GONE);
        pageView.findViewById(R.id.llNotResult).setVisibility(View.GONE);
        pageView.findViewById(R.id.cloud_data_loading).setVisibility(View.GONE);
    }

    private void hideSearch() {
        // Does nothing when search is not on screen.
        if (searchLayout == null || !searchLayout.isShown()) {
            return;
        }

        ObjectAnimator editAnim = ObjectAnimator.ofFloat(searchEdit, "scaleX", 1, 0);
        // The pivot at the right edge makes the box shrink toward the right, the reverse of
        // showSearch.
        searchEdit.setPivotX(searchEdit.getWidth());
        searchEdit.setPivotY(0);

        editAnim.setDuration(300);
        editAnim.setInterpolator(new DecelerateInterpolator());
        editAnim.start();

        ObjectAnimator menuAnim = ObjectAnimator.ofFloat(searchMenuView, "translationX", Util.dipToPixel(getContext(), 50), 0);
        menuAnim.setDuration(240);
        menuAnim.start();

        ObjectAnimator searchAnim = ObjectAnimator.ofFloat(searchLayout, "alpha", 1, 0);
        searchAnim.setDuration(300);
        searchAnim.start();

        searchMenuButton.setVisibility(View.VISIBLE);

        // After 300 ms, when the animations end, the text is cleared (only if non-empty, since
        // clearing fires the text watcher and a new search), then the bar and keyboard are hidden.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(searchEdit.getText())) {
                    searchEdit.setText("");
                }
                searchLayout.setVisibility(View.GONE);
                hideSoftInput();
            }
        }, 300);
    }

    /**
     * All three pages inflate the same layout; the first tab shows an arc loader and the others a
     * spinner until their first result, and the pager keeps all of them alive.
     */
    private void initPages() {
        pageViews = new ArrayList<>();
        firstPageView = View.inflate(getActivity(), R.layout.alrebex_list_album, null);
        View loading = firstPageView.findViewById(R.id.cloud_data_loading);
        // The first tab starts with its arc at 95 to 99 percent; onLocalBooksLoaded later animates
        // it to full before showing the list.
        loading.setVisibility(View.VISIBLE);
        SmoothProgressArc smoothProgressArc = firstPageView.findViewById(R.id.cloud_data_progress);
        smoothProgressArc.setProgress(randomProgress());
        firstListView = firstPageView.findViewById(R.id.list);
        bookListAdapter = new AlreBexAdapter(getActivity());
        // Only the first adapter gets the tap listener; all three share the long-press and select
        // callbacks.
        bookListAdapter.setItemClickListener(itemClickListener);
        bookListAdapter.setItemLongClickListener(itemLongClickListener);
        bookListAdapter.setCallback(selectCallback);
        firstListView.setAdapter(bookListAdapter);

        secondPageView = View.inflate(getActivity(), R.layout.alrebex_list_album, null);
        secondPageView.findViewById(R.id.loading_progressBar).setVisibility(View.VISIBLE);
        secondListView = secondPageView.findViewById(R.id.list);
        secondAdapter = new CloudAlbumAdapter(getActivity());
        secondAdapter.setItemLongClickListener(itemLongClickListener);
        secondAdapter.setCallback(selectCallback);
        secondAdapter.setPresenter(mPresenter);
        secondListView.setAdapter(secondAdapter);

        thirdPageView = View.inflate(getActivity(), R.layout.alrebex_list_album, null);
        thirdPageView.findViewById(R.id.loading_progressBar).setVisibility(View.VISIBLE);
        thirdListView = thirdPageView.findViewById(R.id.list);
        thirdAdapter = new CloudReserveAdapter(getActivity());
        thirdAdapter.setItemLongClickListener(itemLongClickListener);
        thirdAdapter.setCallback(selectCallback);
        thirdAdapter.setPresenter(mPresenter);
        // The header is added before setAdapter, which ListView requires on older platform
        // versions.
        if (!SPHelper.getInstance().getBoolean(RESERVE_HEADER_SHOW_TAG, false)) {
            reserveHeaderView = View.inflate(getContext(), R.layout.cloud_reserve_header, null);
            reserveHeaderView.setVisibility(View.GONE);
            reserveHeaderText = reserveHeaderView.findViewById(R.id.header_text);
            reserveHeaderView.findViewById(R.id.header_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preference is saved first so the header is never added again, then it is
                    // removed from this list.
                    SPHelper.getInstance().setBoolean(RESERVE_HEADER_SHOW_TAG, true);
                    thirdListView.removeHeaderView(reserveHeaderView);
                    thirdAdapter.notifyDataSetChanged();
                }
            });
            thirdListView.addHeaderView(reserveHeaderView);
        }
        thirdListView.setAdapter(thirdAdapter);

        // A failure to enable fast scroll is logged and does not stop page setup.
        try {
            firstListView.setFastScrollEnabled(true);
            secondListView.setFastScrollEnabled(true);
            thirdListView.setFastScrollEnabled(true);
        } catch (Exception e) {
            LOG.e(e);
        }

        pageViews.add(firstPageView);
        pageViews.add(secondPageView);
        pageViews.add(thirdPageView);
        pagerAdapter = new CloudAdapterViewPager(pageViews);
        // An offscreen limit of 4 exceeds the three pages, so none are destroyed while switching
        // tabs.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);

        tabStrip.setDelegatePageListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Any swipe of the pager hides the keyboard.
                hideSoftInput();
            }
        });
        // Every tab tap reports the tab title and its 1-based position.
        tabStrip.setDelegateTabClickListener(new SlidingTabStrip.TabClickListener() {
            @Override
            public void onTabClick(int index) {
                ArrayMap<String, String> pageArgs = new ArrayMap<>();
                pageArgs.put("page_type", "my_book");
                pageArgs.put("page_name", "我的书籍");
                pageArgs.put("page_key", "");
                pageArgs.put("cli_res_type", "tab");
                pageArgs.put("cli_res_name", pagerAdapter.getPageTitle(index).toString());
                pageArgs.put("cli_res_id", "");
                pageArgs.put("cli_res_pos", String.valueOf(index + 1));
                BEvent.clickEvent(pageArgs, true, null);
            }
        });
    }

    private void initSearch() {
        searchLayout = findViewById(R.id.search_layout);
        // Below Jelly Bean the search bar starts invisible at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            searchLayout.setVisibility(View.INVISIBLE);
        }
        // Themes with a gradient window background get a transparent search bar so the gradient
        // shows through.
        if (!APP.getResources().getBoolean(R.bool.theme_window_background_gradient)) {
            searchLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        } else {
            searchLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        // The empty listener makes the bar take taps so they never reach views below it.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        searchEdit = (EditText) findViewById(R.id.search_edit_id);
        // Failure to set the cursor color is only logged.
        try {
            Util.setCursorColor(searchEdit, APP.getResources().getColor(R.color.theme_red_font_color));
        } catch (Throwable e) {
            LOG.e(e);
        }
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key only closes the keyboard, since the search already
                // runs on each text change.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideSoftInput();
                    return true;
                }
                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty text hides the clear button and still searches, which brings back the
                // unfiltered lists.
                String txt = s == null ? null : s.toString();
                if (txt == null || txt.length() == 0) {
                    searchClearButton.setVisibility(View.INVISIBLE);
                } else {
                    searchClearButton.setVisibility(View.VISIBLE);
                }
                searchBooks(txt);
            }
        });
        // The list views exist only after initPages, which initView calls before this method.
        setScrollListener(firstListView);
        setScrollListener(secondListView);
        setScrollListener(thirdListView);
        searchClearButton = findViewById(R.id.search_clear_btn);
        // Starts GONE; the text watcher later switches it between INVISIBLE and VISIBLE.
        searchClearButton.setVisibility(View.GONE);
        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });
        // Tapping this view only closes the keyboard.
        searchTextView = findViewById(R.id.search_tv);
        searchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
            }
        });
    }

    /**
     * Builds the title bar with a back action, a sort icon that calls onMenuOpened and a search
     * icon that calls showSearch, and keeps both icon views for the search animations.
     */
    private void initTitleBar() {
        titleBar = (TitleBar) findViewById(R.id.public_title);
        titleBar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When search is open, back closes it first, and only a second press finishes the
                // activity.
                if (searchLayout != null && searchLayout.isShown()) {
                    hideSearch();
                } else {
                    finish();
                }
            }
        });
        titleBar.setImmersive(getIsImmersive());
        titleBar.setTitle(R.string.cloud_shelf);
        ImageMenu sortMenu = new ImageMenu.Builder().setIcon(R.drawable.sort_icon).setOnMenuClickListener(new Menu.OnMenuClickListener() {
            @Override
            public void onClick(View v) {
                onMenuOpened();
            }
        }).build();
        Drawable drawable = APP.getResources().getDrawable(R.drawable.cloud_title_bar_search);
        // SRC_ATOP tints the search icon with the theme title color while keeping its shape.
        drawable.setColorFilter(APP.getResources().getColor(R.color.theme_big_title_color), PorterDuff.Mode.SRC_ATOP);
        ImageMenu searchMenu = new ImageMenu.Builder().setIcon(drawable).setOnMenuClickListener(new Menu.OnMenuClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid double taps are ignored so the search animations don't start twice.
                if (Util.inQuickClick()) {
                    return;
                }
                BEvent.event("cldshelf_search");
                showSearch();
            }
        }).build();
        titleBar.addMenu(sortMenu);
        titleBar.addMenu(searchMenu);
        searchMenuView = sortMenu.getMenuView();
        searchMenuButton = searchMenu.getMenuView();
    }

    /**
     * Order matters: the title bar sets the icon views used by search, the pager and tab strip
     * must be found before initPages, and initSearch needs the list views created by initPages.
     */
    private void initView() {
        initTitleBar();
        headerLayout = findViewById(R.id.ll_header);
        rootLayout = (RelativeLayout) findViewById(R.id.cloud_root);
        viewPager = (ZYViewPager) findViewById(R.id.cart_down_view_pager);
        tabStrip = (SlidingTabStrip) findViewById(R.id.cloud_strip);
        headerLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());

        initPages();
        initSearch();
        // Without arguments the pager stays on its first tab.
        if (getArguments() != null) {
            int position = getArguments().getInt(VIEWPAGER_POSITION_TAG, 0);
            viewPager.setCurrentItem(position);
        }
    }

    private void updateEditState() {
        // Runs only in edit mode, when the bottom bar exists; the top bar is created alongside it
        // and is assumed present too.
        if (bottomNavigationLayout != null) {
            // With nothing selected, add and delete are disabled and the count shows 0.
            if (selectedCount == 0) {
                bottomNavigationLayout.setSelectCount(String.valueOf(0));
                bottomNavigationLayout.getAddButton().setEnabled(false);
                bottomNavigationLayout.getDeleteButton().setEnabled(false);
            } else {
                bottomNavigationLayout.setSelectCount(String.valueOf(selectedCount));
                // e.g. 5 selected with 3 on the shelf enables add, since 5 > 3, while 3 selected
                // all on the shelf disables it; delete is enabled for any selection.
                bottomNavigationLayout.getAddButton().setEnabled(selectedCount > shelfSelectedCount);
                bottomNavigationLayout.getDeleteButton().setEnabled(true);
            }
            // The label reads "cancel select all" only when a non-empty list has every row
            // selected, e.g. 8 of 8; an empty list always shows "select all".
            int totalCount = 0;
            if (getCurrentAdapter() != null) {
                totalCount = getCurrentAdapter().getCount();
            }
            boolean isSelectAll = false;
            if (totalCount > 0) {
                if (selectedCount == totalCount) {
                    isSelectAll = true;
                }
                if (isSelectAll) {
                    topEditLayout.setSelectAllText(APP.getString(R.string.public_cancel_select_all));
                } else {
                    topEditLayout.setSelectAllText(APP.getString(R.string.public_select_all));
                }
            } else {
                topEditLayout.setSelectAllText(APP.getString(R.string.public_select_all));
            }
        }
    }

    /**
     * Shows the search bar: the box grows from its right edge, the sort icon slides 60 dp right,
     * the search icon is hidden after 200 ms and the keyboard opens after 300 ms, once the box is
     * at full width.
     */
    private void showSearch() {
        searchLayout.setVisibility(View.VISIBLE);
        // Before layout the box width is 0, so the display width minus 106 dp is used as the
        // pivot, e.g. 1080 − 318 = 762 px at a density of 3.
        int editWidth = searchEdit.getWidth() > 0 ? searchEdit.getWidth() : DeviceInfor.DisplayWidth() - Util.dipToPixel(getContext(), 106);
        ObjectAnimator editAnim = ObjectAnimator.ofFloat(searchEdit, "scaleX", 0, 1);
        searchEdit.setPivotX(editWidth);
        searchEdit.setPivotY(0);

        editAnim.setDuration(300);
        editAnim.setInterpolator(new DecelerateInterpolator());
        editAnim.start();

        ObjectAnimator menuAnim = ObjectAnimator.ofFloat(searchMenuView, "translationX", 0, Util.dipToPixel(getContext(), 60));

        menuAnim.setDuration(330);
        menuAnim.start();

        ObjectAnimator searchAnim = ObjectAnimator.ofFloat(searchLayout, "alpha", 0, 1);
        searchAnim.setDuration(300);
        searchAnim.start();

        // The hint view is made visible and faded in with the box.
        searchTextView.setVisibility(View.GONE);
        searchTextView.setVisibility(View.VISIBLE);
        ObjectAnimator searchViewAnim = ObjectAnimator.ofFloat(searchTextView, "alpha", 0, 1);
        searchViewAnim.setDuration(300);
        searchViewAnim.start();

        // The search icon is hidden partway through the animation instead of at the start.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchMenuButton.setVisibility(View.INVISIBLE);
            }
        }, 200);

        // The keyboard waits until the box has finished expanding and can take focus.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftInput();
            }
        }, 300);

        ArrayMap<String, String> pageArgs = new ArrayMap<>();
        pageArgs.put("page_type", "my_book");
        pageArgs.put("page_name", "我的书籍");
        pageArgs.put("page_key", "");
        pageArgs.put("cli_res_type", "search");
        BEvent.clickEvent(pageArgs, true, null);
    }

    public void onCloudBooksLoaded(List<BookEntry> books, boolean success, boolean end, int requestId) {
        // A result with a different request id is stale and dropped.
        if (requestId != cloudPageIndex) {
            return;
        }
        // An empty or failed result changes only the visible state; adapter data is replaced only
        // for a non-empty success, so the old rows remain in the hidden list.
        showPageResult(1, secondPageView, success, books == null || books.size() == 0);
        if (success && books != null && books.size() > 0) {
            secondAdapter.setData(books);
        }
    }

    public void onLocalBooksLoaded(Cursor cursor, final List books, final boolean success, int requestId) {
        // A result with a different request id is stale and dropped.
        if (requestId != localPageIndex) {
            return;
        }
        final boolean isFirstPageEmpty = books == null || books.size() == 0;
        if (success) {
            final boolean isEmpty = isFirstPageEmpty;
            View loading = firstPageView.findViewById(R.id.cloud_data_loading);
            final SmoothProgressArc progress = loading.findViewById(R.id.cloud_data_progress);
            // While the arc loader is showing and not yet full, the result waits: the arc animates
            // to 1.0 and the listener applies the data once, then removes itself.
            if (loading.getVisibility() == View.VISIBLE && !(progress.getProgress() >= 1)) {
                progress.setOnProgressChangeListener(new SmoothProgressArc.OnProgressChangeListener() {
                    @Override
                    public void onProgressChange(float smoothProgress) {
                        LOG.e("onProgressChange smoothProgress:" + smoothProgress);
                        // Progress values below 1 only log; the list appears when the animation
                        // reaches full.
                        if (smoothProgress >= 1) {
                            progress.setOnProgressChangeListener(null);
                            showPageResult(0, firstPageView, success, isEmpty);
                            bookListAdapter.setData(books);
                        }
                    }
                });
                progress.setProgress(1.0F);
            } else {
                // With no arc visible, or already full, the result is applied right away.
                showPageResult(0, firstPageView, success, isFirstPageEmpty);
                bookListAdapter.setData(books);
            }
        } else {
            // On failure the book list is left alone; showPageResult shows the error view and
            // resets the arc.
            showPageResult(0, firstPageView, success, isFirstPageEmpty);
        }
    }

    /**
     * A result with a different request id is stale and dropped.
     */
    public void onHeaderLoadedForPage(FilterOption option, boolean success, int requestId) {
        if (requestId != shelfPageIndex) {
            return;
        }
        onHeaderLoaded(option, success);
    }

    public void onHeaderLoaded(FilterOption option, boolean success) {
        // A null option, a null list or an empty list all count as empty.
        boolean isEmpty = option == null || option.books == null || option.books.size() == 0;
        showPageResult(2, thirdPageView, success, isEmpty);
        // Unlike the second tab, a successful empty list is still passed to the adapter.
        if (success && (option != null && option.books != null)) {
            // The tip appears only when it is non-empty, the user has not closed the header, and
            // the header was created in initPages.
            if (!TextUtils.isEmpty(option.tipMessage) && !SPHelper.getInstance().getBoolean(RESERVE_HEADER_SHOW_TAG, false)) {
                boolean isShown = reserveHeaderView != null && reserveHeaderText != null;
                if (isShown) {
                    reserveHeaderView.setVisibility(View.VISIBLE);
                    reserveHeaderText.setText(option.tipMessage);
                }
            }
            thirdAdapter.setData(option.books);
        }
    }

    /**
     * Expands the tapped cover into an OpenBookView and opens the book when that animation ends;
     * with no usable cover bitmap it opens the book at once.
     */
    public void startOpenAnimation(ImageView cover, final BookEntry book) {

        int[] startPoint = new int[2];
        cover.getLocationInWindow(startPoint);// 得到控件所在位置的坐标

        // When the activity cannot draw under a transparent status bar, the status bar height is
        // subtracted so the start point matches the fragment's content area.
        final boolean isTransAble = ((ActivityBase) getActivity()).isTransparentStatusBarAble();
        if (!isTransAble) {
            startPoint[1] -= Util.getStatusBarHeight();
        }
        // The saved point is inset by dipOffset, e.g. a cover at (100, 400) with 9 px gives (109,
        // 409); reloadOpenBook reuses it.
        touchPoint.x = startPoint[0] + dipOffset;
        touchPoint.y = startPoint[1] + dipOffset;
        float left = startPoint[0] + dipOffset;
        float top = startPoint[1] + dipOffset;

        // A LocalBook with formatType 0 also starts a same-audio lookup by book id.
        if (book instanceof LocalBook && ((LocalBook) book).formatType == 0) {
            PluginRely.fetchSameAudioInfo(book.getBookId());
        }
        // 如果没有书本封面或者cover drawable没有值时，直接打开书籍
        if (cover != null && cover.getDrawable() != null
                && ((DrawableCover) cover.getDrawable()).getCoverDrawable() != null
                && !((DrawableCover) cover.getDrawable()).getCoverDrawable().getBitmap().isRecycled()) {

            // Reached only when the cover holds a DrawableCover with a non-recycled bitmap, which
            // is passed to the animation.
            Bitmap coverBitmap = ((DrawableCover) cover.getDrawable()).getCoverDrawable().getBitmap();

            // Created on first use, added full size to the fragment's root view and reused after
            // that.
            if (openBookView == null) {
                openBookView = new OpenBookView(getActivity());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                ((ViewGroup) getView()).addView(openBookView, lp);
            }
            // Size is inset by two dipOffsets in width and three in height, e.g. a 300×400 cover
            // with 9 px becomes 282×373.
            openBookView.startAnim(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Request code 4 brings onActivityResult back to reloadOpenBook when the
                    // reader closes.
                    BookOpener.openBook(book, getActivity(), 4);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            }, coverBitmap, cover.getWidth() - dipOffset * 2, cover.getHeight() - dipOffset * 3, left, top, book.getFilePath());
        } else {
            BookOpener.openBook(book, getActivity(), 4);
        }
    }

    /**
     * Opens the book when it is cartoon format or its file exists, remembers it under the "not
     * bought" filter, and reports a read event in either case.
     */
    private void openBook(LocalBook book, ImageView alreBexCover) {
        if (CartoonUtils.isCartoonFormat(book.formatType) || FILE.isExist(book.getFilePath())) {
            // Blocks taps until onResume or message 920045, and marks the book as on the shelf.
            canResume = false;
            book.mIsInBookShelf = true;
            // 书架图标打开动画, 打开书籍
            startOpenAnimation(alreBexCover, book);
        }
        // Stored even when the book was not opened; onResume passes it to the presenter.
        if (statusFilter == 2) {
            // 记录当前打开的书籍, 返回时交给presenter处理
            pendingBook = book;
        }

        // The position comes from the cover view's tag, not from the tapped row.
        ArrayMap<String, String> pageArgs = new ArrayMap<>();
        pageArgs.put("page_type", "my_book");
        pageArgs.put("page_name", "我的书籍");
        pageArgs.put("page_key", "");
        pageArgs.put("cli_res_type", "read");
        pageArgs.put("cli_res_name", book.getBookName());
        pageArgs.put("cli_res_id", book.getBookId());
        pageArgs.put("cli_res_pos", String.valueOf(alreBexCover.getTag(R.id.cloud_item_position)));
        pageArgs.put("block_type", "tab");
        pageArgs.put("block_name", pagerAdapter.getPageTitle(getCurrentPage()).toString());
        pageArgs.put("block_id", "");
        pageArgs.put("block_pos", String.valueOf(getCurrentPage() + 1));
        BEvent.clickEvent(pageArgs, true, null);
    }

    /**
     * Only rows visible in the first list are searched, so a book scrolled off screen keeps its
     * old state until it is rebound.
     */
    public void updateItemState(String filePath, boolean success) {
        ListView listView = firstListView;
        // Does nothing until the first list has an adapter.
        BaseCloudAdapter baseCloudAdapter = firstListView == null ? null : (BaseCloudAdapter) firstListView.getAdapter();
        if (baseCloudAdapter == null) {
            return;
        }
        int first = 0;
        // getChildAt covers only the rows on screen, indexed from 0 at the first visible row.
        int count = listView.getChildCount();
        for (int i = first; i < count; i++) {
            View view = listView.getChildAt(i);
            LocalBook book = (LocalBook) view.getTag();
            // Matched by file path; a row with no book tag is skipped.
            if (book != null && book.getFilePath().equals(filePath)) {
                // A whole book gets 4 on success and 1 on failure; otherwise it gets 4 unless the
                // download failed and the download manager has info for the path, in which case
                // that info's status is copied.
                if (book.isWholeBook()) {
                    if (success) {
                        book.sortIndex = 4;
                    } else {
                        book.sortIndex = 1;
                    }
                } else {
                    DownloadInfo2 downloadInfo = BookDownloadManager.getInstance().getDownloadInfo(filePath);
                    book.sortIndex = 4;
                    if (!success && downloadInfo != null) {
                        book.sortIndex = downloadInfo.status;
                    }
                }
                final BaseCloudAdapter.ItemHolder holder = (BaseCloudAdapter.ItemHolder) view.getTag(R.id.tag_key);
                if (holder != null) {
                    // In the first tab with the "not on shelf" filter the row is removed;
                    // elsewhere it is redrawn at the holder's position.
                    if (getCurrentPage() == 0 && statusFilter == getNotOnShelfType()) {
                        baseCloudAdapter.removeItem(book);
                    } else {
                        baseCloudAdapter.updateItem(holder.position, book);
                    }
                }
                // Stops at the first match, so only one row changes per path.
                break;
            }
        }
    }

    /**
     * Queries AlreBexManager with the path, then reloads the current tab with statusFilter; any
     * exception is printed and ignored.
     */
    private void deleteBook(String bookFilePath) {
        try {
            AlreBexManager.getInstance().hasBook(bookFilePath);
            mPresenter.loadPageData(viewPager.getCurrentItem(), statusFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reloadOpenBook() {
        // Does nothing if no book was opened from this fragment.
        if (openBookView != null) {
            // Shrinks back to the point saved when the book opened, at the default shelf cover
            // size inset like the opening rectangle.
            openBookView.setFirstPoint(touchPoint);
            openBookView.endAnim(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view's cached cover is released once it has closed.
                    openBookView.clearCache();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            }, null, BookImageView.coverWidth - dipOffset * 2,
                    BookImageView.coverHeight - dipOffset * 3, null);
        }
    }

    /**
     * Leaves edit mode on the given adapter: the bars slide out, and only after the top bar's
     * animation are all three overlays removed and the adapter reset; without a visible top bar
     * the adapter is reset right away.
     */
    private void exitEditMode(final BaseCloudAdapter adapter) {
        if (topEditLayout != null && topEditLayout.isShown()) {
            ViewAnimations.animateAlphaTranslationY(topEditLayout, 1, 0, 0, -headerLayout.getHeight(), ANIM_DURATION, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Each overlay field is set to null after removal, so later checks
                            // such as updateEditState know edit mode has ended.
                            BookSHUtil.removeFromParent(topEditLayout);
                            // 多选menu
                            topEditLayout = null;
                            BookSHUtil.removeFromParent(bottomNavigationLayout);
                            bottomNavigationLayout = null;
                            BookSHUtil.removeFromParent(shadowView);
                            shadowView = null;
                            // 重置列表底部留白
                            getCurrentListView().setPadding(0, 0, 0, 0);
                            // The adapter is reset after the padding so the rows redraw without
                            // checkboxes and swiping works again.
                            adapter.isEditMode = false;
                            adapter.notifyDataSetChanged();
                            viewPager.setCanScroll(true);
                            adapter.clearSelection();
                        }
                    });
                }
            });
        } else {
            // Here the overlays are left where they are; only the adapter and the pager are reset.
            adapter.isEditMode = false;
            adapter.notifyDataSetChanged();
            viewPager.setCanScroll(true);
            adapter.clearSelection();
        }
        // The fields are still set here because removal waits for the top bar's animation; the
        // shadow slides down by its own height plus the bar height to stay with the bar.
        if (bottomNavigationLayout != null && bottomNavigationLayout.isShown()) {
            ViewAnimations.animateAlphaTranslationY(bottomNavigationLayout, 1, 0, 0, bottomNavigationLayout.getHeight(), ANIM_DURATION, null);
            ViewAnimations.animateAlphaTranslationY(shadowView, 1, 0, 0, shadowView.getHeight() + bottomNavigationLayout.getHeight(), ANIM_DURATION, null);
        }
    }

    private void setScrollListener(ListView listView) {
        // The listener goes through APP.setPauseOnScrollListener, which takes it alongside its own
        // scroll handling.
        APP.setPauseOnScrollListener(listView, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Dragging or flinging closes the keyboard; reaching idle does not.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
                    hideSoftInput();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
    }

    /**
     * Maps a load result to one page's views: success shows the list or the empty view (a
     * search-specific version when a query is active), and failure shows the error view with a
     * one-shot retry.
     */
    private void showPageResult(final int pageIndex, final View page, final boolean success, final boolean isEmpty) {
        final MaterialProgressBar bar = page.findViewById(R.id.loading_progressBar);
        final View loading = page.findViewById(R.id.cloud_data_loading);
        // The arc loader is hidden in every outcome, since only a retry shows it again.
        loading.setVisibility(View.GONE);
        if (success) {
            page.findViewById(R.id.error).setVisibility(View.GONE);
            bar.setVisibility(View.GONE);
            if (!isEmpty) {
                page.findViewById(R.id.list).setVisibility(View.VISIBLE);
                page.findViewById(R.id.llNotResult).setVisibility(View.GONE);
            } else {
                page.findViewById(R.id.list).setVisibility(View.GONE);
                View noncontent = page.findViewById(R.id.llNotResult);
                noncontent.setVisibility(View.VISIBLE);
                // The search version shows only when the search bar is visible and the trimmed
                // query is non-empty; otherwise the plain empty view shows.
                if (searchLayout.getVisibility() == View.VISIBLE && searchEdit.getText() != null && searchEdit.getText().toString().trim().length() > 0) {
                    noncontent.findViewById(R.id.llNotResult_init).setVisibility(View.GONE);
                    noncontent.findViewById(R.id.llNotResult_search).setVisibility(View.VISIBLE);
                    String key = searchEdit.getText().toString().trim();
                    // The prompt is built from the trimmed query and the search_no_data format
                    // string.
                    final String bookStoreSearchWords = String.format(APP.getString(R.string.search_no_data), key);
                    TextView tv_prompt = noncontent.findViewById(R.id.tv_prompt);
                    tv_prompt.setText(bookStoreSearchWords);
                    View bt_search_to_bookcity = noncontent.findViewById(R.id.bt_search_to_bookcity);
                    bt_search_to_bookcity.setVisibility(View.VISIBLE);
                    // The button reads the query when tapped, so it passes the current text to the
                    // presenter's launchSearch.
                    bt_search_to_bookcity.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPresenter.launchSearch(searchEdit.getText().toString().trim());
                        }
                    });
                } else {
                    noncontent.findViewById(R.id.llNotResult_init).setVisibility(View.VISIBLE);
                    noncontent.findViewById(R.id.llNotResult_search).setVisibility(View.GONE);
                }
            }
            // Success removes any retry handler left by an earlier failure.
            page.findViewById(R.id.error_content).setOnClickListener(null);
        } else {
            // On the first tab the arc is reset to 0 with no animation, so a retry starts from the
            // bottom.
            if (pageIndex == 0) {
                SmoothProgressArc progress = loading.findViewById(R.id.cloud_data_progress);
                progress.setProgress(0.0F, false);
            }
            page.findViewById(R.id.list).setVisibility(View.GONE);
            page.findViewById(R.id.llNotResult).setVisibility(View.GONE);
            page.findViewById(R.id.error).setVisibility(View.VISIBLE);
            bar.setVisibility(View.GONE);
            // A retry works only once per failure: with no network (type −1) it shows a toast and
            // keeps the error, otherwise it shows a loader, calls the page's presenter load and
            // removes itself.
            page.findViewById(R.id.error_content).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
                        APP.showToast(R.string.share_note_network_disconnect_tips);
                        return;
                    }
                    page.findViewById(R.id.error).setVisibility(View.GONE);
                    // The first tab restarts its arc at 95 to 99 percent and reports a load event;
                    // the others restart the spinner.
                    if (pageIndex == 0) {
                        loading.setVisibility(View.VISIBLE);
                        SmoothProgressArc smoothProgressArc = loading.findViewById(R.id.cloud_data_progress);
                        smoothProgressArc.setProgress(randomProgress());
                        EventMapData data = new EventMapData();
                        data.page_type = "my_book";
                        data.page_name = "我的书籍";
                        data.page_key = "";
                        // 加载
                        data.cli_res_type = "load";
                        ArrayMap pageArgs = new ArrayMap<>();
                        pageArgs.put("status", "unload");
                        data.ext = pageArgs;
                        Util.clickEvent(data);
                    } else {
                        bar.setVisibility(View.VISIBLE);
                        bar.startProgressAnim();
                    }
                    // Each page calls its own load: loadRecent(false) for the second, loadCategory
                    // for the first, refresh for the third.
                    if (page == secondPageView) {
                        mPresenter.loadRecent(false);
                    } else if (page == firstPageView) {
                        mPresenter.loadCategory();
                    } else if (page == thirdPageView) {
                        mPresenter.refresh();
                    }
                    // Removing the handler stops repeated taps from starting several loads; the
                    // next failure sets it again.
                    page.findViewById(R.id.error_content).setOnClickListener(null);
                }
            });
        }
    }

    /**
     * Indexes 0 to 2 select a list and a null list is skipped; any other index does nothing.
     */
    public void scrollToTop(int index) {
        if (index == 0) {
            if (firstListView != null) {
                firstListView.setSelection(0);
            }
        } else if (index == 1) {
            if (secondListView != null) {
                secondListView.setSelection(0);
            }
        } else if (index == 2) {
            if (thirdListView != null) {
                thirdListView.setSelection(0);
            }
        }
    }

    @Override
    public boolean canRecyle() {
        return false;
    }

    /**
     * selectActionListener implements this: 1 refreshes the current list and 2 reports a
     * successful add to the shelf and leaves edit mode.
     */
    public interface SelectActionListener {
        /**
         * 多选操作完成后的回调
         *
         * @param action (1:刷新列表, 2:加入书架成功)
         */
        void onActionSelected(int action);
    }
}
