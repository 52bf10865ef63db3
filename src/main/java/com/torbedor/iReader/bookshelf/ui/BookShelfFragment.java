package com.torbedor.iReader.bookshelf.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import banner.BannerHelper;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.BookShelfMenuHelper;
import com.torbedor.iReader.ui.window.WindowControl;

import config.AppSwitch;

import bookdetail.BookDetailGallery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import account.login.LaunchSource;

import app.presenter.BookShelfPresenter;

import readtime.ReadTimeController;
import app.bookshelf.sign.ReadTimeView;

import shelfad.ShelfAdHelper;

import shelfdata.BookPlayHelper;
import shelfdata.ShelfCursorData;

import shelfedit.BookItemClickListener;
import shelfedit.FolderTaskHelper;
import shelfedit.ShelfEditHelper;
import shelfedit.ShelfSelectionManager;

import book.BookInfo;
import shelfitem.ShelfItemInfo;

import shelfload.ShelfLoadState;
import shelfload.ShelfLoader;

import reader.callback.BookDragListener;
import shelfui.DragController;
import shelfui.EditBarClickListener;
import shelfui.FolderController;
import reader.callback.TextListener;
import shelfui.ViewActionListener;
import reader.callback.ViewClickListener;

import shortcut.ShortcutHelper;

import eventcache.ClickStatHelper;

import web.WebNavigator;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements ReadTimeView {

    public interface AnimCallback {
        void onConfirm();

        void onCancel2();
    }

    public enum BookOpenMode {
        NONE,
        Animation
    }

    public enum ShelfMode {
        Normal,
        Edit_Normal,
        Eidt_Drag
    }

    public static final Object lock = new Object();
    /**
     * Computed once at class load from the application context, so that context must already exist
     * when this class is first used.
     */
    public static final int GRID_HORIZONTAL_PADDING = Util.dipToPixel2(APP.getAppContext(), 8);
    public static final int GRID_VERTICAL_PADDING = Util.dipToPixel2(APP.getAppContext(), 8);
    public static final int GRID_ITEM_PADDING = Util.dipToPixel2(APP.getAppContext(), 8);
    public static final int FOLDER_PADDING = Util.dipToPixel2(APP.getAppContext(), 5);
    public static HashSet<PluginRely.IPluginShelfLongClickListener> pluginLongClickListeners = new HashSet<>();
    public IAdView adView;
    public String className;
    public Point firstPoint;
    public FrameLayout rootLayout;
    public boolean firstEnter;
    public FrameLayout backgroundLayout;
    public boolean disposed;
    public BottomRelativeLayout bottomBar;
    public boolean folderOpened;
    public LinearLayout editBar;
    public LinearLayout bottomBar2;
    public LinearLayout dragLayout;
    public LinearLayout footerLayout;
    public RelativeLayout contentLayout;
    public RelativeLayout emptyLayout;
    public int editBarHeight;
    public RelativeLayout classBarLayout;
    public int firstVisibleIndex;
    public BookShelfFrameLayout shelfFrame;
    public int dragTargetIndex;
    public BookShelfFrameLayout folderFrame;
    public TextView titleText;
    public DigestLayout digestLayout;
    public ViewShelfHeadParent headParent;
    public ViewGridBookShelf gridShelf;
    public int sortType;
    public ImageView coverImage;
    public String folderName;
    public FolderViewPager folderPager;
    public OpenBookView openBookView;
    public BannerHelper bannerHelper;
    public ProgressDialogHelper progressDialog;
    public DragController dragController;
    public TitleBar titleBar;
    public FolderController folderController;
    public EditText classNameEdit;
    public Bitmap coverBitmap;
    public ImageView backButton;
    public ImageView newFolderIcon;
    public PlayTrendsView playTrendsView;
    public ShelfAdHelper adHelper;
    public TextView currentFolderName;
    public FolderPagerAdapter folderAdapter;
    public TextView deleteBooksButton;
    public TextView selectAllButton;
    public TextView folderDeleteText;
    public View shadowView;
    public View editShadowView;
    public View emptyView;
    public View headerView;
    public BookImageView selectedBookView;
    public BookShelfMenuHelper menuHelper;
    public WindowControl windowControl;
    public ZYDialog deleteConfirmDialog;
    public ZYDialog confirmDialog;
    public BookPlayHelper bookShelfHelper;
    public View bgView;
    public View animatedView;
    public TextView tvReadTime;
    public View readTimeLayout;
    public ShelfEditHelper editHelper;
    public ArrayList<String> classNames;
    public ShelfItemInfo shelfItemInfo;
    public LocalBroadcastManager broadcastManager;
    public ShelfLoader shelfLoader;
    public ReadTimeController readTimeController;
    public AdProxy adProxy;
    /**
     * 250 ms and 150 ms are two separate animation lengths; changing one does not affect the
     * other.
     */
    public long animationDuration = 250L;
    public long animDuration = 150L;
    /**
     * The shelf starts in Normal mode; both edit modes route item clicks to editing instead of
     * opening.
     */
    public ShelfMode editMode = ShelfMode.Normal;
    public BookInfo selectedBook = null;
    public boolean isAnimating = false;
    public boolean dragging = false;
    public boolean isFolderMode = false;
    public boolean allChecked = false;
    public boolean isEditing = false;
    public int selectedCount = 0;
    public ArrayList<MenuItem> sortMenuItems = null;
    public boolean backHandled = false;
    public int currentPage = 0;
    public boolean firstCreate = true;
    public ViewGridBookShelf.OnLayoutDoneListener gridLayoutListener = new ViewGridBookShelf.OnLayoutDoneListener() {
        @Override
        public void onLayoutDone() {
            // One-shot: the listener detaches itself on its first layout pass.
            BookShelfFragment.getGridShelf(BookShelfFragment.this)
                    .setOnLayoutDoneListener((ViewGridBookShelf.OnLayoutDoneListener) null);
        }
    };
    public ViewShelfHeadParent.OnExpandListener headExpandListener = new ViewShelfHeadParent.OnExpandListener() {
        @Override
        public void onExpand(float f2) {
            // Only react once the head is fully expanded
            if (1.0 == f2) {
                if (APP.mNeedRefreshReadTime) {
                    APP.mNeedRefreshReadTime = false;
                    if (!AppSwitch.isEnabled()) {
                        BookShelfFragment.getReadTimeLoader(BookShelfFragment.this).load(true);
                        return;
                    }
                }
                BookShelfFragment.getHeadController(BookShelfFragment.this).notifyChanged(4);
            }
        }
    };
    public View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (BookShelfFragment.getSortMenuItems(BookShelfFragment.this) == null) {
                return;
            }
            int id1 = view.getId();
            int bookshelf_sort_by_time = R.id.bookshelf_sort_by_time;
            // Index 0 is the default, so the time item and any unknown id both apply the first
            // sort item; an unknown id reports an empty label.
            int i2 = 0;
            String string1;
            if (id1 == bookshelf_sort_by_time) {
                string1 = APP.getString(R.string.bookshelf_sort_by_time);
            } else if (id1 == R.id.bookshelf_sort_by_name) {
                i2 = 1;
                string1 = APP.getString(R.string.bookshelf_sort_by_name);
            } else if (id1 == R.id.bookshelf_sort_by_folder) {
                i2 = 2;
                string1 = APP.getString(R.string.bookshelf_sort_by_folder);
            } else {
                string1 = "";
            }
            BookShelfFragment fragment = BookShelfFragment.this;
            // The menu list must hold at least three items, since the folder sort reads index 2.
            BookShelfFragment.applySort(fragment, (MenuItem) BookShelfFragment.getSortMenuItems(fragment).get(i2));
            ZYDialog dialog = BookShelfFragment.this.confirmDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            ClickStatHelper.report("button", "" + i2, string1, "window", "\u6392\u5e8f\u5f39\u7a97", "edit");
        }
    };
    public BookItemClickListener bookClickListener = new BookItemClickListener() {
        @Override
        public void onItemClick(View view, int i2) {
            // Clicks are ignored until the shelf has finished loading.
            if (view != null && ShelfLoadState.isReady()) {
                if (view instanceof IAdView) {
                    BookShelfFragment fragment = BookShelfFragment.this;
                    // Ad clicks are acted on only in Normal mode; in either edit mode they are
                    // swallowed.
                    if (fragment.editMode == ShelfMode.Normal) {
                        BookShelfFragment.onAdClick(fragment);
                    }
                    return;
                }
                BookImageView view1 = (BookImageView) view;
                BookShelfFragment fragment = BookShelfFragment.this;
                ShelfMode mode = fragment.editMode;
                if (mode != ShelfMode.Edit_Normal && mode != ShelfMode.Eidt_Drag) {
                    if (fragment.isInTransition()) {
                        return;
                    }
                    if (Util.inQuickClick()) {
                        return;
                    }
                    // Position 0 is the cover itself; any other position goes to the book state
                    // handler instead of opening.
                    if (i2 == 0) {
                        if (view1.isFolder) {
                            BookShelfFragment.openFolder(BookShelfFragment.this, view1);
                        } else {
                            BookInfo book = view1.getBook(0);
                            // Interception is checked before the pending open is cleared, so an
                            // intercepted click leaves any earlier pending open in place.
                            if (BookShelfFragment.interceptOpen(BookShelfFragment.this, book)) {
                                return;
                            }
                            BookShelfFragment.setPendingOpen(BookShelfFragment.this, null);
                            // checkCanOpen is called before the null check, so it may receive a
                            // null book.
                            if (BookShelfFragment.checkCanOpen(BookShelfFragment.this, book) && book != null) {
                                BookShelfFragment.openBook(BookShelfFragment.this, book, view, BookOpenMode.Animation);
                            }
                        }
                    } else {
                        BookInfo book = view1.getBook(0);
                        BookShelfFragment.onBookStateClick(BookShelfFragment.this, book);
                    }
                } else {
                    // In either edit mode a click toggles or edits the item instead of opening it.
                    BookShelfFragment.onEditItemClick(BookShelfFragment.this, i2, view1);
                }
            }
        }
    };
    public View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Util.inQuickClick()) {
                return;
            }
            if (view == BookShelfFragment.getNewFolderIcon(BookShelfFragment.this)) {
                // New folders cannot be created while a folder is open or the shelf is still
                // loading.
                if (BookShelfFragment.isFolderOpened(BookShelfFragment.this)
                        || BookShelfFragment.isShelfLoading(BookShelfFragment.this)) {
                    return;
                }
                BEvent.event("ps_newfile");
                BookShelfFragment fragment = BookShelfFragment.this;
                BookShelfFragment.showNewFolderDialog(fragment, fragment.getActivity());
            } else if (view == BookShelfFragment.getCloseView(BookShelfFragment.this)) {
                BookShelfFragment.dismissDialogs(BookShelfFragment.this);
            } else if (view == BookShelfFragment.getMenuButton(BookShelfFragment.this)) {
                BookShelfFragment.showShelfMenu(BookShelfFragment.this);
            } else if (view == BookShelfFragment.getShadowView(BookShelfFragment.this)) {
                // Visibility 0 is View.VISIBLE.
                if (BookShelfFragment.getOverlayFrame(BookShelfFragment.this).getVisibility() == 0) {
                    BookShelfFragment.hideOverlay(BookShelfFragment.this);
                }
            } else if (view == BookShelfFragment.getClearButton(BookShelfFragment.this)) {
                BookShelfFragment.getClassNameEdit(BookShelfFragment.this).setText("");
            } else if (view == BookShelfFragment.getSearchButton(BookShelfFragment.this)) {
                BookShelfFragment.triggerSearch(BookShelfFragment.this);
            } else if (view == BookShelfFragment.getBackIcon(BookShelfFragment.this)) {
                BookShelfFragment.this.finish();
            }
        }
    };
    public boolean folderScrollPending = false;
    // Moves the selected books into the clicked folder
    public AdapterView.OnItemClickListener folderItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
            if (BookShelfFragment.isShelfLoading(BookShelfFragment.this)) {
                return;
            }
            // Processing stays set and folder scrolling disabled until onCancel2 of the return to
            // Normal mode clears processing.
            BookShelfFragment.setProcessing(BookShelfFragment.this, true);
            BookShelfFragment.setFolderScrollable(BookShelfFragment.this, false);
            BookImageView folderView = (BookImageView) itemView;
            String name = folderView.getFolderName();
            BookShelfFragment.setMovingToFolder(BookShelfFragment.this, true);
            Runnable onMoved = new Runnable() {
                @Override
                public void run() {
                    BookShelfFragment.this.changeMode(ShelfMode.Normal, null, new AnimCallback() {
                        @Override
                        public void onCancel2() {
                            // The scroll and the processing reset are posted to the main looper so
                            // they run after the current mode change returns.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    BookShelfFragment.getGridShelf(BookShelfFragment.this).smoothScrollToPosition(0);
                                    BookShelfFragment.setProcessing(BookShelfFragment.this, false);
                                }
                            });
                        }

                        @Override
                        public void onConfirm() {}
                    });
                }
            };
            ArrayMap map = new ArrayMap<>();
            // The event records the selection size and target folder before the move starts.
            map.put("set", "" + ShelfSelectionManager.getInstance().getSelectedCount());
            map.put("cag", "" + name);
            BEvent.event("mu0202", map);
            BookShelfFragment.showProgressDialog(BookShelfFragment.this, APP.getString(R.string.bksh_dialog_processing));
            BookShelfFragment.moveBooksToFolder(BookShelfFragment.this, folderView, name, onMoved);
        }
    };
    public ViewClickListener frameClickListener = new ViewClickListener() {
        @Override
        public void onViewClick(View view) {
            if (view == BookShelfFragment.getFolderLayout(BookShelfFragment.this)) {
                // While the overlay is visible, a tap on the folder layout only hides the overlay;
                // a second tap closes the folder.
                if (BookShelfFragment.getOverlayFrame(BookShelfFragment.this).getVisibility() == 0) {
                    BookShelfFragment.hideOverlay(BookShelfFragment.this);
                    return;
                }
                if (BookShelfFragment.getFolderLayout(BookShelfFragment.this) != null
                        && BookShelfFragment.getFolderLayout(BookShelfFragment.this).isShown()) {
                    BookShelfFragment.closeFolder(BookShelfFragment.this, null, null);
                }
            } else if (view == BookShelfFragment.getShelfFrame(BookShelfFragment.this)
                    && BookShelfFragment.getShelfFrame(BookShelfFragment.this) != null
                    && BookShelfFragment.getShelfFrame(BookShelfFragment.this).isShown()) {
                BookShelfFragment.closeShelfFrame(BookShelfFragment.this, false, null);
            }
        }
    };
    public ShelfSelectionManager.OnSelectionChangedListener selectionListener = new ShelfSelectionManager.OnSelectionChangedListener() {
        @Override
        public void onSelectionChanged(int count) {
            BookShelfFragment.this.refreshSelectionState();
        }
    };
    public BookDragListener dragListener = new BookDragListener() {
        @Override
        public void onBookDragged(BookInfo book, BookDragView view) {
            // Drag state is reset on every drag, even when the book is not dragged out.
            BookShelfFragment.resetDragState(BookShelfFragment.this);
            // A book leaves the folder only while the folder is shown and not already closing.
            if (BookShelfFragment.getFolderLayout(BookShelfFragment.this) != null
                    && BookShelfFragment.getFolderLayout(BookShelfFragment.this).isShown()
                    && !BookShelfFragment.isFolderClosing(BookShelfFragment.this)) {
                BookShelfFragment.dragOutOfFolder(BookShelfFragment.this, book, view, false);
            }
        }
    };
    public ViewActionListener longClickListener = new ViewActionListener() {
        @Override
        public void onLongClick(BookImageView view, int i2) {
            if (view == null) {
                return;
            }
            // The event code is 2 when i2 is 1 and 1 for any other value.
            int i3 = 1;
            if (i2 == 1) {
                i3 = 2;
            }
            // Drag edit mode is entered before the plugin listeners are told, so they see the
            // shelf already in edit mode.
            BookShelfFragment.this.changeMode(ShelfMode.Eidt_Drag, view, null);
            // The listener set is static and shared by every fragment instance.
            if (!BookShelfFragment.getLongClickListeners().isEmpty()) {
                for (PluginRely.IPluginShelfLongClickListener listener : (HashSet<PluginRely.IPluginShelfLongClickListener>) BookShelfFragment.getLongClickListeners()) {
                    listener.onLongClick(i2);
                }
            }
            ClickStatHelper.report("open", "", "", "", "", "edit");
            BEvent.event("mu02", i3);
        }

        @Override
        public void onLongClickInEdit(BookImageView view, int i2) {
            if (view == null) {
                return;
            }
            if (!BookShelfFragment.getLongClickListeners().isEmpty()) {
                for (PluginRely.IPluginShelfLongClickListener listener : (HashSet<PluginRely.IPluginShelfLongClickListener>) BookShelfFragment.getLongClickListeners()) {
                    listener.onLongClick(i2);
                }
            }
        }
    };
    public TextListener classNameListener = new TextListener() {
        @Override
        public void onText(String s2) {
            BookShelfFragment.onClassNameChanged(BookShelfFragment.this, s2);
        }
    };
    public TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            // The toast fires on every change at 10 or more characters; the text itself is not
            // cut.
            if (editable.length() >= 10) {
                APP.showToast(R.string.search_input_limit);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int i2, int i3, int i4) {}

        @Override
        public void onTextChanged(CharSequence sequence, int i2, int i3, int i4) {}
    };
    public IDefaultFooterListener newFolderListener = new IDefaultFooterListener() {
        @Override
        public void onEvent(int i2, Object o2) {
            // Only event 11 with a non-null payload creates a folder; the payload is taken as the
            // folder name.
            if (i2 == 11 && o2 != null) {
                String t = (String) o2;
                // An invalid name returns before the progress dialog is shown, so nothing is left
                // to dismiss.
                if (BookShelfFragment.isInvalidFolderName(BookShelfFragment.this, t)) {
                    return;
                }
                BookShelfFragment.showProgressDialog(BookShelfFragment.this, APP.getString(R.string.bksh_dialog_processing));
                // Creates the folder and moves every selected book into it
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // New folder takes an order one below the current first order, so it sorts
                        // ahead of every existing item.
                        int queryFirstOrder = DBAdapter.getInstance().queryFirstOrder();
                        DBAdapter.getInstance().insertShelfItemFolder(t, queryFirstOrder - 1);
                        ConcurrentHashMap<Long, BookInfo> map = ShelfSelectionManager.getInstance().getSelectedBooks();
                        ArrayList<String> list = new ArrayList<>();
                        // Moved books get consecutive orders starting at 1000000, one per selected
                        // book, in the map's iteration order, e.g. three books get 1000000,
                        // 1000001 and 1000002.
                        int i3 = 1000000;
                        for (Map.Entry<Long, BookInfo> entry : map.entrySet()) {
                            Long key = entry.getKey();
                            // Records each source class the books came from, once, skipping any
                            // that isFolderTypeBookShelf reports, so those left empty can be
                            // dropped after the move.
                            String s2 = DBAdapter.getInstance().queryShelfItemClassById(key);
                            if (!DBAdapter.isFolderTypeBookShelf(s2) && !list.contains(s2)) {
                                list.add(s2);
                            }
                            BookInfo value = entry.getValue();
                            // Updates the in-memory book as well as the database, so the selection
                            // reflects the new class without a reload.
                            if (value != null) {
                                value.className = t;
                            }
                            DBAdapter.getInstance().updateBookClass(key, t);
                            DBAdapter.getInstance().updateShelfItemAll(key, t, i3, -1, 3);
                            i3++;
                        }
                        // Runs only after every selected book has been moved, so a source class is
                        // checked for emptiness once it holds no moved book.
                        DBAdapter.getInstance().deleteFolderIfIsEmpty(list);
                        Handler handler = BookShelfFragment.this.getHandler();
                        if (handler == null) {
                            handler = new Handler();
                        }
                        Handler handler1 = handler;
                        // Two chained 300 ms delays: edit mode ends 300 ms after the database
                        // work, and the scroll to top and progress dismissal follow 300 ms later.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BookShelfFragment.this.changeMode(ShelfMode.Normal, null, null);
                                handler1.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        BookShelfFragment.getGridShelf(BookShelfFragment.this).smoothScrollToPosition(0);
                                        BookShelfFragment.hideProgressDialog(BookShelfFragment.this);
                                    }
                                }, 300L);
                            }
                        }, 300L);
                    }
                }).start();
                // Runs on the calling thread right after the worker starts, without waiting for
                // the folder to be written.
                TaskMgr.getInstance().addFeatureTask(2);
            }
        }
    };
    public EditBarClickListener editBarClickListener = new EditBarClickListener() {
        @Override
        public void onClick(View view) {
            if (BookShelfFragment.this.isInTransition()) {
                return;
            }
            // Uses a 100 ms quick-click window, shorter than the default used elsewhere in this
            // class.
            if (Util.inQuickClick(100L)) {
                return;
            }
            // A click during the folder animation only stops that animation; the tapped action is
            // not performed.
            if (BookShelfFragment.getFolderLayout(BookShelfFragment.this) != null
                    && BookShelfFragment.getFolderLayout(BookShelfFragment.this).isAnimating()) {
                BookShelfFragment.getFolderAnimator(BookShelfFragment.this)
                        .stop(BookShelfFragment.getFolderLayout(BookShelfFragment.this));
                return;
            }
            int count = ShelfSelectionManager.getInstance().getSelectedCount();
            // Tags: 1 delete, 2 move, 3 book detail, 11 shortcut, 12 sort.
            int intValue = (Integer) view.getTag();
            // Every action but sorting needs at least one selected book
            if (count == 0 && intValue != 12) {
                APP.showToast(BookShelfFragment.this.getResources()
                        .getString(R.string.bookshelf__toast__request_select_book));
                return;
            }
            ArrayMap<String, String> map = new ArrayMap<>();
            if (intValue != 1) {
                if (intValue != 2) {
                    if (intValue != 3) {
                        if (intValue != 11) {
                            if (intValue == 12) {
                                BookShelfFragment.showSortDialog(BookShelfFragment.this);
                                ClickStatHelper.report("order", "", "", "", "", "edit");
                            }
                        } else {
                            // Uses the first entry the selection map yields; a concurrent map
                            // keeps no insertion order, so with several books selected the chosen
                            // one is not fixed.
                            BookInfo value = (BookInfo) ((Map.Entry) ShelfSelectionManager.getInstance().getSelectedBooks().entrySet().iterator().next()).getValue();
                            if (value == null) {
                                return;
                            }
                            ShortcutHelper.addShortcut(value);
                            ClickStatHelper.report("join_table", "", "", "", "", "edit");
                        }
                    } else {
                        BEvent.event("mu0204");
                        BookInfo value = (BookInfo) ((Map.Entry) ShelfSelectionManager.getInstance().getSelectedBooks().entrySet().iterator().next()).getValue();
                        if (value == null) {
                            return;
                        }
                        BookShelfFragment.showBookDetail(BookShelfFragment.this, value);
                        ClickStatHelper.report("details", "", "", "", "", "edit");
                    }
                } else {
                    map.put("num", String.valueOf(count));
                    BookShelfFragment.showMoveDialog(BookShelfFragment.this, count);
                    BEvent.event("ps0601", map);
                    ClickStatHelper.report("move", "", "", "", "", "edit");
                }
            } else {
                BookShelfFragment fragment = BookShelfFragment.this;
                BookShelfFragment.showDeleteDialog(fragment, fragment.getActivity(), true, R.string.bookshelf_dialog_delete_book);
                ClickStatHelper.report("delete", "", "", "", "", "edit");
            }
        }
    };
    public BookDetailGallery detailDialogHelper = null;
    public Dialog currentDialog = null;
    public ShelfCursorData operationCallback = new ShelfCursorData() {
        @Override
        public void onChanged() {
            // The helper's cursor callback is cleared and the helper dropped before reloading, so
            // this callback fires at most once per helper.
            if (BookShelfFragment.getBookShelfHelper(BookShelfFragment.this) != null) {
                BookShelfFragment.getBookShelfHelper(BookShelfFragment.this).setCursorData((ShelfCursorData) null);
                BookShelfFragment.setBookShelfHelper(BookShelfFragment.this, (BookPlayHelper) null);
            }
            BookShelfFragment.this.reloadShelf();
        }
    };
    public View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A temporary account is sent to the web account page with to=login; any other state
            // opens the login screen.
            if (Account.getInstance().hasAccount() && Account.getInstance().isTemporary()) {
                WebNavigator.open(BookShelfFragment.this.getActivity(),
                        URL.appendURLParamNoSign(URL.URL_ONLINE_ACCOUNT + "&to=login"), "");
            } else {
                Intent intent = new Intent(BookShelfFragment.this.getActivity(), LoginActivity.class);
                intent.putExtra("LauncherBy", LaunchSource.Person);
                // The result comes back through onActivityResult with request code 28672.
                BookShelfFragment.this.startActivityForResult(intent, 28672);
                Util.overridePendingTransition(BookShelfFragment.this.getActivity(), R.anim.push_left_in,
                        R.anim.options_panel_out);
            }
        }
    };
    public Runnable removeFloatingViewTask = new Runnable() {
        @Override
        public void run() {
            // Removes the floating view only while it is still attached, then clears the reference
            // so a second run does nothing.
            if (BookShelfFragment.getFloatingView(BookShelfFragment.this) != null
                    && BookShelfFragment.getFloatingView(BookShelfFragment.this).getParent() != null) {
                BookShelfFragment.getRootLayout(BookShelfFragment.this)
                        .removeView(BookShelfFragment.getFloatingView(BookShelfFragment.this));
                BookShelfFragment.setFloatingView(BookShelfFragment.this, (View) null);
            }
        }
    };
    public FolderTaskHelper.Callback folderTaskCallback = new FolderTaskHelper.Callback() {
        @Override
        public void onComplete(int i2, boolean z1) {
            BookShelfFragment.onFolderTaskDone(BookShelfFragment.this, i2, z1);
        }
    };
    public BroadcastReceiver freeModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.torbedor.iReader.free.FreeModeBroadCast")) {
                int changeReason = intent.getIntExtra("intentChangeReason", 0);
                // Reason 0 is also the default when the extra is missing, so a broadcast without a
                // reason re-applies the head layout.
                if (changeReason == 2 || changeReason == 0) {
                    BookShelfFragment.applyHeadLayout(BookShelfFragment.this);
                }
            }
        }
    };

    public BookShelfFragment() {
        super();
        // The presenter is built in the constructor, so it exists before any lifecycle callback
        // runs.
        setPresenter(new BookShelfPresenter(this));
    }

    public static TextListener getClassNameListener(BookShelfFragment fragment) {
        return fragment.classNameListener;
    }

    private void registerFreeModeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbedor.iReader.free.FreeModeBroadCast");
        // The receiver is registered with the process-wide local manager and stays there until
        // unregistered through broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(APP.getAppContext());
        broadcastManager.registerReceiver(freeModeReceiver, filter);
    }

    public static BookDragListener getDragListener(BookShelfFragment fragment) {
        return fragment.dragListener;
    }

    /**
     * The reference is cleared after recycling, so a second call does nothing.
     */
    private void releaseShelfFrame() {
        BookShelfFrameLayout frame = shelfFrame;
        if (frame != null) {
            BookSHUtil.recycle(frame);
            shelfFrame = null;
        }
    }

    public static ViewActionListener getLongClickListener(BookShelfFragment fragment) {
        return fragment.longClickListener;
    }
}
