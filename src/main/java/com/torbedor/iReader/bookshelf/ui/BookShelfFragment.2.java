package com.torbedor.iReader.bookshelf.ui;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.BSCircleTagTextView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.BookShelfMenuHelper;
import com.torbedor.iReader.ui.window.WindowControl;

import book.BookInfo;
import book.BookState;

import app.bookshelf.CloudSyncManager;
import app.bookshelf.sign.ReadTimeView;
import app.bookshelf2.BookImageFolderAdapter;
import app.bookshelf2.BookShelfAdapter;
import app.bookshelf2.BookshelfManager;
import app.bookshelf2.ShelfItem;
import app.bookshelf2.ViewActionListener;
import app.presenter.BookShelfPresenter;
import app.animation.ViewAnimations;
import app.plugin2.PluginLauncher;
import app.task.TaskStore;
import settings.SettingNavigator;
import navigation.CloudHelper;
import navigation.WebNavigator;
import eventcache.ClickStatHelper;
import reader.callback.IntListener;
import reader.callback.ViewClickListener;
import playback.BookPlayHelper;
import playback.PlayStateUtil;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bookshelf screen fragment: the shelf grid, the folder overlay, the edit and select-all bars, and
 * the top-right and sort menus. Many public static accessors below let anonymous listeners and
 * other classes reach its fields and private methods.
 */
public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements ReadTimeView {

    public String className;
    public Point firstPoint;
    public FrameLayout backgroundLayout;
    public boolean isFolderMode;
    public FrameLayout rootLayout;
    public boolean dragging;
    public BottomRelativeLayout bottomBar;
    public boolean folderOpened;
    public LinearLayout dragLayout;
    public LinearLayout editBar;
    public LinearLayout bottomBar2;
    public LinearLayout footerLayout;
    public RelativeLayout contentLayout;
    public RelativeLayout classBarLayout;
    public int dragTargetIndex;
    public RelativeLayout emptyLayout;
    public int firstVisibleIndex;
    public BookShelfFrameLayout folderFrame;
    public int editBarHeight;
    public BookShelfFrameLayout shelfFrame;
    public TextView folderSelectedCount;
    public ViewShelfHeadParent headParent;
    public ViewGridBookShelf gridShelf;
    public ImageView coverImage;
    public FolderViewPager folderPager;
    public OpenBookView openBookView;
    public ProgressDialogHelper progressDialog;
    public IntListener folderDropListener;
    public TitleBar titleBar;
    public EditText classNameEdit;
    public ImageView backIcon;
    public ImageView backIcon2;
    public PlayTrendsView playTrendsView;
    public TextView folderNameText;
    public TextView selectAllText;
    public View headerView;
    public View bgView;
    public BookImageView animatingView;
    /**
     * 菜单弹窗帮助类
     */
    public BookShelfMenuHelper menuHelper;
    public WindowControl windowControl;
    public ZYDialog menuDialog;
    public ZYDialog sortDialog;
    public BookPlayHelper bookShelfHelper;
    public View emptyView;
    public View bottomView;
    public BookShelfAdapter bookAdapter;
    /**
     * Folder class names; renameClass replaces an entry in place.
     */
    public ArrayList<String> classNames;
    public BookState bookOpenTask;
    public LocalBroadcastManager broadcastManager;
    /**
     * Duration in ms of the folder-open fades and slide in showFolder.
     */
    public long animationDuration = 250L;
    /**
     * Duration in ms of the bottom bar slide in showBottomMenu.
     */
    public long animDuration = 150L;
    /**
     * Starts in Normal; autoShowGuide returns early in either edit mode, and selectAllBooks acts
     * only in Edit_Normal.
     */
    public ShelfMode editMode = ShelfMode.Normal;
    public BookInfo selectedBook = null;
    public boolean backHandled = false;
    public boolean allChecked = false;
    public boolean animating2 = false;
    public boolean isAnimating = false;
    public boolean needRefresh = false;
    /**
     * Reset to 0 and recounted on every select-all toggle in selectAllBooks.
     */
    public int selectedCount = 0;
    /**
     * Built on the first showSortDialog call and kept after that.
     */
    public ArrayList<MenuItem> sortMenuItems = null;
    /**
     * Refreshes the selection title whenever BookshelfManager reports a count change; the index is
     * not used. Registered in initShelf.
     */
    public BookshelfManager.OnBookCountListener freeModeListener = new BookshelfManager.OnBookCountListener() {
        @Override
        public void onCountChanged(int index) {
            BookShelfFragment.this.updateSelectionTitle();
        }
    };
    public Dialog currentDialog = null;
    public BookImageFolderAdapter.ItemSelectListener adapterListener = new BookImageFolderAdapter.ItemSelectListener() {
        @Override
        public void onItemSelected(int index, boolean param) {
            BookShelfFragment.forwardPositionScroll(BookShelfFragment.this, index, param);
        }
    };

    /**
     * Shelf display modes; Edit_Normal is the only one in which select-all acts.
     */
    public enum ShelfMode {
        Normal,
        Edit_Normal,
        Eidt_Drag
    }

    /**
     * Detaches footerLayout and drops the reference, so a second call does nothing.
     */
    private void clearHeaderLayout() {
        if (null != footerLayout) {
            BookSHUtil.removeFromParent(footerLayout);
            footerLayout = null;
        }
    }

    /**
     * Static accessors for a given fragment; each one only returns a field or forwards to one
     * instance method.
     */
    public static ViewActionListener getDataProvider(BookShelfFragment fragment) {
        return fragment.bookClickListener;
    }

    /**
     * Toggles selection of every book on the shelf, folder contents included, and only in
     * Edit_Normal. Returns early while the top panel is shown, while the shelf is overscrolled, or
     * once backHandled is set.
     */
    private void selectAllBooks() {
        if (isTopPanelShown()) return;

        if (isOverscrolled()) return;

        if (backHandled) return;

        CloudSyncManager cloud;
        CloudSyncManager.ShelfEntry item;
        ShelfItem shelf;
        BookInfo book;
        CopyOnWriteArrayList<BookInfo> booksInFolder;
        if (editMode == ShelfMode.Edit_Normal) {
            cloud = CloudSyncManager.getInstance();
            // selectedCount ends up as the number of books visited, plain entries plus every book
            // in each folder, whether selecting or unselecting; e.g. 3 books and a folder of 4
            // give 7.
            selectedCount = 0;
            for (int i = 0; i < cloud.getLocalCount(); i++) {
                item = cloud.getItem(i);
                shelf = item != null ? item.item : null;
                book = item != null ? item.book : null;
                // a plain book entry
                if (shelf != null && book != null && shelf.type == 1) {
                    selectedCount++;
                    if (allChecked) unselectItem(book);
                    else selectBook(book);
                    continue;
                }
                if (CloudSyncManager.isFolder(item)) {
                    booksInFolder = CloudSyncManager.getInstance().getFolder(item.item.name);
                    // A folder whose book list is null counts as empty, len 0.
                    int len = booksInFolder == null ? 0 : booksInFolder.size();

                    for (int k = 0; k < len; k++) {
                        if (allChecked) unselectItem(booksInFolder.get(k));
                        else selectBook(booksInFolder.get(k));
                    }
                    selectedCount = selectedCount + len;
                }
            }
            // The same event id is sent with tg 0 for cancelling all and tg 1 for checking all.
            if (allChecked) {
                ClickStatHelper.report("cancel_all", "", "", "", "", "edit");
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("tg", "0");
                BEvent.event("mu0201", map);
            } else {
                ClickStatHelper.report("check_all", "", "", "", "", "edit");
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("tg", "1");
                BEvent.event("mu0201", map);
            }
            // allChecked still holds the state before this toggle, so the title gets its inverse.
            updateSelectAllTitle(!allChecked);
            bookAdapter.notifyDataSetChanged();
        }

    }

    public static BookImageFolderAdapter.ItemSelectListener getFolderListener(BookShelfFragment fragment) {
        return fragment.adapterListener;
    }

    /**
     * The count listener is registered before loadShelfData, which runs last, so any count change
     * reported while loading already reaches the title.
     */
    private void initShelf() {
        BookshelfManager.getInstance().addListener(this.freeModeListener);
        showBottomMenu();
        showEditBar();
        updateFolderTitle();
        loadShelfData();
    }

    public static View.OnClickListener getClickListener(BookShelfFragment fragment) {
        return fragment.shelfClickListener;
    }

    private void updateContentMargin() {
        if (contentLayout != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
            // Top margin is 60 dp in multi-window mode and 120 dp otherwise, converted to pixels
            // before use.
            int topMargin = APP.isInMultiWindowMode ? 60 : 120;
            lp.topMargin  = (Util.dipToPixel(APP.getAppContext(), topMargin));
            contentLayout.setLayoutParams(lp);
        }
    }

    public static LinearLayout getFolderLayout(BookShelfFragment fragment) {
        return fragment.dragLayout;
    }

    /**
     * A new BookShelfMenuHelper is built on each call, but its root view is used only when
     * menuDialog is null and the dialog is created.
     */
    private void showMenu() {
        menuHelper = new BookShelfMenuHelper(getActivity());
        menuHelper.setIBottomClickListener(new ViewClickListener() {
            @Override
            public void onClick(View v) {
                // Drops rapid repeat clicks.
                if (Util.inQuickClick()) return;

                Runnable r = null;
                // The clicked item's tag must be an Integer. Tags 7, 10, 13, 14, 15 and 16 map to
                // actions; any other tag leaves r null, and null is still forwarded.
                switch ((int) v.getTag()) {
                    case 7:
                        r = new Runnable() {
                            @Override
                            public void run() {
                                BEvent.event("bkRec");
                                String url = URL.appendURLParam(URL.URL_ONLINE_SPECIAL_BOOK);
                                // The pk parameter is appended after appendURLParam has run.
                                url += "&pk=bkRec";
                                WebNavigator.openUrl(getActivity(), url, false);
                            }
                        };
                        break;

                    case 10:
                        r = new Runnable() {
                            @Override
                            public void run() {
                                ClickStatHelper.report("button", "", "我的书籍", "add", "添加", "");
                                CloudHelper.openImportBooks(getActivity());
                            }
                        };
                        break;

                    case 15:
                        r = new Runnable() {
                            @Override
                            public void run() {
                                CloudHelper.openTransfer(getActivity());
                            }
                        };
                        break;

                    case 14:
                        r = new Runnable() {
                            @Override
                            public void run() {
                                String url = URL.URL_HELPER_CENTER;
                                url = Util.pinUrlParam(url, "pk=CLI_myFeedback&pca=mine");
                                PluginLauncher.openUrl(getActivity(), url, null, true);
                            }
                        };
                        break;

                    case 13:
                        r = new Runnable() {
                            @Override
                            public void run() {
                                String url = PluginLauncher.getPluginPath("pluginwebdiff_bookstore3");
                                url += "/FeedBackGroupFragment";
                                PluginLauncher.openUrl(getActivity(), URL.appendURLParamNoSign(url), null);
                            }
                        };
                        break;

                    case 16:
                        r = new Runnable() {
                            @Override
                            public void run() {
                                SettingNavigator.open(getActivity());
                                Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim
                                        .push_left_out);
                            }
                        };
                        break;
                }
                BookShelfFragment.forwardRunnable(BookShelfFragment.this, r);
            }
        });

        // The dialog is anchored at the top right with a 3 dp and 6 dp offset, no dim, and a width
        // that wraps its content.
        if (menuDialog == null) {
            menuDialog = ZYDialog.newDialog(getActivity()).setTheme(R.style.search_Dialog)
                    .setWindowFormat(PixelFormat.TRANSLUCENT)
                    .setAnimationId(R.style.Animation_bookshelfAddAnim)
                    .setGravity(Gravity.RIGHT | Gravity.TOP).setTransparent(true)
                    .setDimAmount(0.0f).setWindowWidth(WindowManager.LayoutParams.WRAP_CONTENT)
                    .setRootView(menuHelper.getRootView())
                    .setOffsetX(Util.dipToPixel2(getActivity(), 3))
                    .setOffsetY(Util.dipToPixel2(getActivity(), 6))
                    .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                        @Override
                        public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event) {
                            // menuDialog is nulled on dismiss, so a late key event falls through
                            // unconsumed.
                            if (menuDialog == null) return false;
                            // Only the release of the Menu key closes the menu, and that event is
                            // consumed; every other key falls through.
                            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && KeyEvent.ACTION_UP ==
                                    event.getAction()) {
                                menuDialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    }).create();
            menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing both references on dismiss makes the next showMenu build a new
                    // helper and dialog.
                    BookShelfFragment.setMenuHelper(BookShelfFragment.this, (BookShelfMenuHelper) null);
                    menuDialog = null;
                }
            });
        }
        menuDialog.show();

    }
    public static EditText getClassNameEdit(BookShelfFragment fragment) {
        return fragment.classNameEdit;
    }

    // Bit flags stored under "oldUsrAndFirstShow" decide which guide page is opened
    private void autoShowGuide() {
        int hasShow = SPHelperTemp.getInstance().getInt("oldUsrAndFirstShow", 0);
        if (!PlayStateUtil.isEnabled()) return;

        // No guide is opened while in either edit mode.
        if (editMode == ShelfMode.Edit_Normal || editMode == ShelfMode.Eidt_Drag) return;

        // With bit 0 set, "10oduf" task data wins over "10". Either one also needs a network type
        // other than -1, and nothing runs when neither has data.
        if ((hasShow & 1) == 1) {
            if (!TextUtils.isEmpty(TaskStore.getInstance().getTaskData("10oduf")) && Device.getNetworkType() !=
                    -1) {
                runShelfAction(0);
            } else if (!TextUtils.isEmpty(TaskStore.getInstance().getTaskData("10")) && Device.getNetworkType
                    () != -1) {
                runShelfAction(1);
            }
        } else if (hasShow == 0 || (hasShow & 3) == 3) {
            // Reached only with bit 0 clear. Runs action 1 when "10" task data exists and the
            // network type is not -1.
            if (!TextUtils.isEmpty(TaskStore.getInstance().getTaskData("10")) && Device.getNetworkType() !=
                    -1) {
                runShelfAction(1);
            }
        }
    }
    public static BottomRelativeLayout getBottomLayout(BookShelfFragment fragment) {
        return fragment.bottomBar;
    }

    /**
     * The first call inflates the bar, attaches it and slides it in. Later calls only re-show it
     * when it is INVISIBLE, so a GONE or already visible bar is left alone.
     */
    private void showBottomMenu() {
        if (bottomBar == null) {
            LayoutInflater inflater = (LayoutInflater) APP.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.bookshelf_bottom_linearlayout, null, false);
            bottomBar = (BottomRelativeLayout) layout.findViewById(R.id.bottom_ll);
            bottomBar.setListener(toolbarClickListener);

            // Full width, height from bookshelf_bottom_menu_height, anchored to the bottom of the
            // root group.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.bookshelf_bottom_menu_height), Gravity.BOTTOM);
            ViewGroup root = getRootGroup();
            if (root == null) return;

            root.addView(layout, lp);
            updateSelectionTitle();
            ViewAnimations.animateTranslate(bottomBar, 1, 0f, 1, 0f, 1, 1f, 1, 0f, animDuration, null);
        } else {
            if (bottomBar.getVisibility() == View.INVISIBLE) {
                bottomBar.setVisibility(View.VISIBLE);
                ViewAnimations.animateTranslate(bottomBar, 1, 0f, 1, 0f, 1, 1f, 1, 0f, animDuration, null);
            }
        }
    }

    public static LinearLayout getSearchLayout(BookShelfFragment fragment) {
        return fragment.editBar;
    }

    /**
     * Swaps the folder title for the editable name field and scales the field in over 200 ms.
     * Focus comes only after the animation ends, and nothing happens while an overlay is shown.
     */
    private void showSearchBar() {
        if (isOverlayShown()) return;

        String name = folderNameText.getText().toString();
        classNameEdit.setText(name);
        selectAllText.setVisibility(View.GONE);
        folderNameText.setVisibility(View.INVISIBLE);
        bottomBar2.setVisibility(View.VISIBLE);
        ViewAnimations.animateScale(bottomBar2, 0f, 1f, 1f, 1f, 200L, true, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Posted so focus and selection run on a later turn of the UI thread, after the
                // animation callback has returned.
                getClassNameEdit(BookShelfFragment.this).post(new Runnable() {
                    @Override
                    public void run() {
                        getFolderLayout(BookShelfFragment.this).setOnClickListener(getClickListener(BookShelfFragment.this));
                        getClassNameEdit(BookShelfFragment.this).setFocusableInTouchMode(true);
                        getClassNameEdit(BookShelfFragment.this).requestFocus();
                        String editName = getClassNameEdit(BookShelfFragment.this).getText() == null ? "" : getClassNameEdit
                                (BookShelfFragment.this).getText().toString();
                        // Names longer than 10 characters are cut to 10 before the 10-character
                        // limit is set, so the cursor placed at the text length stays within the
                        // limit; e.g. a 12-character name keeps its first 10.
                        if (editName.length() > 10)
                            getClassNameEdit(BookShelfFragment.this).setText(editName.substring(0, 10));
                        // Failures in the limit or selection are only logged; the highlight colour
                        // and the keyboard request still follow.
                        try {
                            Util.limitInputLength(getClassNameEdit(BookShelfFragment.this), 10);
                            getClassNameEdit(BookShelfFragment.this).setSelection(getClassNameEdit(BookShelfFragment.this).getText().length());
                            getClassNameEdit(BookShelfFragment.this).selectAll();
                        } catch (Throwable e) {
                            LOG.E("log", e.getMessage());
                        }
                        getClassNameEdit(BookShelfFragment.this).setHighlightColor(APP.getResources().getColor(R.color.theme_red_font_color));
                        // The keyboard request is posted once more so it runs after requestFocus
                        // above.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                UiUtil.requestVirtualKeyboard(getActivity(),
                                        getClassNameEdit(BookShelfFragment.this));
                            }
                        });
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public static ArrayList getSortMenuItems(BookShelfFragment fragment) {
        return fragment.sortMenuItems;
    }

    /**
     * Opens the folder overlay: the background and cover fade in and the folder panel slides in
     * over animationDuration ms. onFolderOpened runs right away, not after the animation.
     */
    private void showFolder() {
        ensureImageView();
        folderFrame.setVisibility(View.VISIBLE);
        bgView.setVisibility(View.VISIBLE);
        captureBlurBackground();
        setCoverVisible(true);
        ViewAnimations.animateAlpha(bgView, 0f, 1f, animationDuration, false, null);
        ViewAnimations.animateAlpha(coverImage, 0f, 1f, animationDuration, false, null);
        ViewAnimations.animateTranslate(dragLayout, 1, 0f, 1, 0f, 1, 1f, 1, 0f, animationDuration, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                refreshSelectAllButton(BookShelfFragment.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The current page is found by using the pager's current item index as a view id.
                // When nothing matches, no listeners are wired to the grid.
                ViewGridFolder grid = ((ViewGridFolder)getFolderPager(BookShelfFragment.this).findViewById(getFolderPager(BookShelfFragment.this).getCurrentItem()));
                if (grid != null) {
                    grid.setShelfFragment(BookShelfFragment.this);
                    grid.setNameChangeListener(getNameChangeListener(BookShelfFragment.this));
                    grid.setDragEndListener(getDragEndListener(BookShelfFragment.this));
                    grid.setLongPressListener(getLongPressListener(BookShelfFragment.this));
                    grid.setActionListener(getDataProvider(BookShelfFragment.this));
                    // The grid enters edit mode only when BookshelfManager's view mode is
                    // Edit_Normal.
                    grid.setEditMode(BookshelfManager.getInstance().getViewMode() == ShelfMode.Edit_Normal);
                    ((BookImageFolderAdapter) grid.getAdapter()).setSelectListener(getFolderListener(BookShelfFragment.this));
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        onFolderOpened();
    }

    public static BookShelfFrameLayout getShelfFrame(BookShelfFragment fragment) {
        return fragment.shelfFrame;
    }

    /**
     * The menu items and the dialog are both built lazily. The dialog is rebuilt after each
     * dismiss because onDismiss nulls it.
     */
    private void showSortDialog() {
        if (sortMenuItems == null) {
            sortMenuItems = IMenu.initBookShelSortfMenu();
        }
        if (sortDialog == null) {
            View view = View.inflate(getActivity(), R.layout.bookshelf_menu_sort, null);
            if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                view.setBackgroundResource(R.drawable.pop_list_shadow_neight);
            } else {
                view.setBackgroundResource(R.drawable.pop_list_shadow);
            }
            BSCircleTagTextView timeSort = (BSCircleTagTextView) view.findViewById(R.id.bookshelf_sort_by_time);
            BSCircleTagTextView nameSort = (BSCircleTagTextView) view.findViewById(R.id
                    .bookshelf_sort_by_name);
            BSCircleTagTextView folderSort = (BSCircleTagTextView) view.findViewById(R.id
                    .bookshelf_sort_by_folder);
            // The shared sortClickListener tells the options apart by these Integer tags: 3 time,
            // 1 name, 2 folder.
            timeSort.setTag(Integer.valueOf(3));
            nameSort.setTag(Integer.valueOf(1));
            folderSort.setTag(Integer.valueOf(2));
            int sortType = ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode;
            int color = Util.getNightColor(APP.getResources().getColor(R.color.color_A6222222));
            timeSort.setTextColor(color);
            nameSort.setTextColor(color);
            folderSort.setTextColor(color);
            // Every option receives the same saved sort mode from the read config.
            timeSort.setSortMode(sortType);
            nameSort.setSortMode(sortType);
            folderSort.setSortMode(sortType);
            timeSort.setOnClickListener(sortClickListener);
            nameSort.setOnClickListener(sortClickListener);
            folderSort.setOnClickListener(sortClickListener);
            // Width is the display width less 20 dp on each side; e.g. 1080 px at density 3 leaves
            // 1080 - 2 * 60 = 960 px.
            sortDialog = ZYDialog.newDialog(getActivity()).setGravity(Gravity.CENTER)
                    .setWindowWidth(PluginRely.getDisplayWidth() - Util.dipToPixel(getResources(),
                            20) * 2).setRootView(view)
                    .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                        @Override
                        public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event) {
                            // sortDialog is nulled on dismiss, so a late key event falls through
                            // unconsumed.
                            if (sortDialog == null) return false;
                            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && KeyEvent.ACTION_UP ==
                                    event.getAction()) {
                                sortDialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    }).create();
            sortDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    sortDialog = null;
                }
            });
        }
        sortDialog.show();
    }

    public static boolean isEditing(BookShelfFragment fragment) {
        return fragment.isFolderMode;
    }

    /**
     * Reloads the folder pager only when sorting by time and the folder overlay is visible.
     */
    private void refreshTimeSort() {
        if (BookSHUtil.isTimeSort()) {
            if (folderFrame != null && folderFrame.getVisibility() == View.VISIBLE) {
                initFolderPager((String) null);
            }
        }
    }

    public static BookShelfFrameLayout getOverlayFrame(BookShelfFragment fragment) {
        return fragment.folderFrame;
    }

    private void unregisterReceiver() {
        LocalBroadcastManager manager = this.broadcastManager;
        // Nothing is unregistered when broadcastManager is null.
        if (manager != null) {
            manager.unregisterReceiver(freeModeReceiver);
        }
    }

    public static void closeWindow(BookShelfFragment fragment) {
        fragment.exitFolderEdit();
    }

    /**
     * Renames the current folder class. Empty, unchanged or already taken names are ignored
     * without notice.
     */
    private void renameClass() {
        String name = classNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name) || name.equals(className)) {
            return;
        }

        if (isClassNameTaken(name)) return;

        // Precondition: className must be in classNames. Otherwise indexOf returns -1 and set
        // throws IndexOutOfBoundsException.
        int index = classNames.indexOf(className);
        classNames.set(index, name);
        folderNameText.setText(name);
        // Both database updates look rows up by the old name, so className is reassigned only
        // after them.
        DBAdapter.getInstance().updateShelfClassByClass(className, name);
        DBAdapter.getInstance().updateClass(className, name);
        className = name;
        // From here on, the controller and the folder reload use the new name.
        getShelfController().updateClassName(name);
        loadFolder(className);
    }

    public static void reloadShelf(BookShelfFragment fragment) {
        fragment.sendRefreshMessage();
    }

    public static void updateSelection(BookShelfFragment fragment) {
        fragment.releaseShelfFrame();
    }

    public static IntListener getFolderDropListener(BookShelfFragment fragment) {
        return fragment.folderDropListener;
    }

    public static void resetFolderState(BookShelfFragment fragment) {
        fragment.clearOpenBookView();
    }

    public static LinearLayout getSearchContainer(BookShelfFragment fragment) {
        return fragment.bottomBar2;
    }

    public static void saveClassName(BookShelfFragment fragment) {
        fragment.renameClass();
    }

    public static void hideBottomBar(BookShelfFragment fragment) {
        fragment.resetEditMode();
    }

    public static View getDragView(BookShelfFragment fragment) {
        return fragment.bottomView;
    }

    public static void showAddClassDialog(BookShelfFragment fragment) {
        fragment.updateJumpToStoreVisibility();
    }

    public static String getCurrentClassName(BookShelfFragment fragment) {
        return fragment.className;
    }

    public static ViewShelfHeadParent getShelfHeadParent(BookShelfFragment fragment) {
        return fragment.headParent;
    }

    public static ViewGridBookShelf getGridShelf(BookShelfFragment fragment) {
        return fragment.gridShelf;
    }

    public static ProgressDialogHelper getProgressHelper(BookShelfFragment fragment) {
        return fragment.progressDialog;
    }

    public static View getBookContainerView(BookShelfFragment fragment) {
        return fragment.emptyView;
    }

    public static RelativeLayout getClassBarLayout(BookShelfFragment fragment) {
        return fragment.classBarLayout;
    }

    public static void openSortDialog(BookShelfFragment fragment) {
        fragment.showSortDialog();
    }

    public static TextView getHintText(BookShelfFragment fragment) {
        return fragment.selectAllText;
    }

    public static Dialog getCurrentDialog(BookShelfFragment fragment) {
        return fragment.currentDialog;
    }

    public static void dismissDialogs(BookShelfFragment fragment) {
        fragment.toggleSelectAll();
    }

    public static BookImageView getBookCover(BookShelfFragment fragment) {
        return fragment.animatingView;
    }

    public static void showSearchBarAnimated(BookShelfFragment fragment) {
        fragment.showSearchBar();
    }

    public static BookImageView getBookImageView(BookShelfFragment fragment) {
        return fragment.getBookImageView();
    }

    public static View getShadowView(BookShelfFragment fragment) {
        return fragment.headerView;
    }

    public static BookPlayHelper getPresenter(BookShelfFragment fragment) {
        return fragment.bookShelfHelper;
    }

    public static ImageView getEditIcon(BookShelfFragment fragment) {
        return fragment.backIcon;
    }

}
