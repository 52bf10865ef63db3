/*
 * Runs the bookshelf screen: a grid of books and folders under a pull-down head with the digest
 * and read-time view, an edit mode for selecting, deleting, sorting and moving books, a folder
 * drawer that pages through folder grids, a move-to-folder panel and a cover animation for opening
 * a book. The selection lives in the BookshelfManager singleton's book map, and setMode copies
 * editMode into that manager's view mode, so grids and adapters read the same state. Most actions
 * end in reloadShelf, which runs onCursorChanged, updateShelf and refreshBookShelf to reload
 * CloudSyncManager data and notify the shelf adapter. Database writes for sorting, creating
 * folders and moving books run on plain threads and post back through the fragment handler or the
 * main looper. Listener fields and many static accessors let nested classes and other shelf
 * classes reach the fragment's private state, and handleMessage turns handler messages into
 * reloads, dialogs and mode changes.
 */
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
import app.bookshelf2.BookshelfManager;

import book.BookInfo;
import shelfitem.ShelfItemInfo;

import shelfload.ShelfLoadState;
import shelfload.ShelfLoader;

import reader.callback.BookDragListener;
import shelfui.DragController;
import reader.callback.ViewClickListener;
import shelfui.FolderController;
import reader.callback.TextListener;
import shelfui.ViewActionListener;
import reader.callback.ViewClickListener;

import shortcut.ShortcutHelper;

import eventcache.ClickStatHelper;

import web.WebNavigator;

import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.ui.view.widget.BSCircleTagTextView;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import book.BookState;
import app.bookshelf.CloudSyncManager;
import app.bookshelf2.BookImageFolderAdapter;
import app.bookshelf2.BookShelfAdapter;
import app.bookshelf2.BookshelfManager;
import app.bookshelf2.ShelfItem;
import app.animation.ViewAnimations;
import app.plugin2.PluginLauncher;
import app.task.TaskStore;
import settings.SettingNavigator;
import app.navigation.CloudHelper;
import reader.callback.IntListener;
import java.util.concurrent.CopyOnWriteArrayList;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Message;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.tools.FILE;
import app.voice.AudioPlayEntryUtils;
import app.uploadicon.AvatarFrameManager;
import app.bookshelf2.ShelfItemMigrator;
import app.download.DownloadInfo2;
import app.util2.NetworkDiagnoser;
import play.PlayStateUtil;
import app.bookshelf.MainTabConfig;
import app.bookshelf.CloudSyncManager;
import app.bookshelf.sign.BookshelfSignManager;
import app.core.StateRecover;
import reader.callback.StatusBarHost;
import app.bookupdate.ChapterUpdater;
import voice.VoicePlayListener;
import app.stats.VoicePlayer;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Canvas;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.GridView;
import cache.BookCacheManager;
import app.book.BaseBook;
import app.cartoon.CartoonUtils;
import app.cartoon.OpenModeCache;
import app.ebook.ChapterDownloadManager;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.widget.ImageBlur;
import ui.fragment.dialog.DialogQueue;
import app.download2.BookDownloadManager;
import app.download2.CapDownloadManager;
import listener.OnGridRefreshListener;
import app.store.TmpBookPrefs;
import app.bookshelf2.HiddenBookQuery;
import app.stats.AudioPlayerBase;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailPagerAdapter;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TextMenu;
import app.util2.DrawableUtils;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.sign.DigestData;
import shelfdata.ShelfDataTask;
import app.bookshelf2.FolderMoveAdapter;
import app.download.DownloadTask;
import app.util2.StorageUtils;
import app.util2.StringUtil;
import java.util.LinkedList;
import android.animation.Animator;
import android.view.ViewParent;
import androidx.viewpager.widget.ViewPager;
import com.torbedor.iReader.online.ui.ActivityOnline;
import thread.ExecutorManager;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.entity.ChapterBean;
import java.io.File;
import book.BookProgress;
import app.download2.ChapDownloadBlock;
import app.download2.DownloadListener;
import readtime.ReadDuration;
import app.bookshelf.FreeLimitManager;
import app.bookshelf2.BookCoverDrawable;
import app.bookshelf2.DialogHelper;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements ReadTimeView {

    /**
     * Told when leaving edit mode has finished: hideEditBar, exitEditMode and hideShelfPanel call
     * onCancel once their slide or cleanup is done, and each of them skips a null callback.
     */
    public interface AnimCallback {
        void onConfirm();

        void onCancel();
    }

    /**
     * openBookByMode switches on this value: NONE computes a start point from the grid and opens
     * the book at once, Animation plays the cover animation first and opens when it ends.
     * Multi-window mode forces NONE, and so do book types 26 and 27 outside multi-window.
     */
    public enum BookOpenMode {
        NONE,
        Animation
    }

    /**
     * Normal is browsing, Edit_Normal is selection editing entered through setEditState, Eidt_Drag
     * is editing entered by a long press. setMode is the only writer of editMode and copies the
     * value into BookshelfManager's view mode, which folder grids and refreshFolder read back.
     */
    public enum ShelfMode {
        Normal,
        Edit_Normal,
        Eidt_Drag
    }

    /**
     * Player listener registered with VoicePlayer in onCreate and removed in onDestroy. Play state
     * 3 starts the read-duration tracker for the playing chapter, states 0 and 4 stop it, and each
     * callback ends in forwardScrollToPosition, which redraws the shelf adapter so the play
     * indicators on the covers follow the player.
     */
    public class AudioPlayListener extends AudioPlayerBase
    {
        /**
         * One tracker per listener, reused for every chapter; reportPlayStart reconfigures it
         * before each start and both stop paths pass false to stop.
         */
        public ReadDuration tracker = ReadDuration.create();

        /**
         * Fills the tracker from the chapter and starts it. A book id of 0 becomes an empty
         * string, chapter type 27 reads as "club" and any other type as "listen", and the status
         * is "local" when the chapter file exists on disk, otherwise "online". Example: mBookId 0,
         * mType 26 and a missing file give book id "", read type "listen" and status "online"; the
         * book type is fixed to "abk" in every case.
         */
        public void reportPlayStart(ChapterBean chapterData)
        {
            String bookId;
            if(chapterData.mBookId == 0)
                bookId = "";
            else
                bookId = String.valueOf(chapterData.mBookId);
            // The chapter id is stringified as it is, 0 included, unlike the book id above.
            final String chapterId = String.valueOf(chapterData.mChapterId);
            String readType;
            if(chapterData.mType == 27)
                readType = "club";
            else
                readType = "listen";
            String status;
            if(FILE.isExist(chapterData.mFilePath))
                status = "local";
            else
                status = "online";
            this.tracker.setReadType(readType).setBookId(bookId).setBookType("abk").setPlayInfo(status, chapterId);
            this.tracker.start();
        }

        /**
         * After the base handling the adapter is redrawn; forwardScrollToPosition uses neither the
         * book id nor the playing flag, so every shelf item is redrawn, not just this book.
         */
        @Override
        public void cancel(int bookId, int chapterId)
        {
            super.cancel(bookId, chapterId);
            forwardScrollToPosition(BookShelfFragment.this, bookId, false);
        }

        /**
         * Same redraw as cancel, after the base class has handled the media error.
         */
        @Override
        public void onMediaError(int bookId, int chapterId, Exception e)
        {
            super.onMediaError(bookId, chapterId, e);
            forwardScrollToPosition(BookShelfFragment.this, bookId, false);
        }

        /**
         * States 0 and 4 stop the tracker and redraw; state 3 starts tracking when a chapter is
         * given; other states only reach the final redraw. With a null bean the method returns
         * after the state branch, so the last redraw needs a bean. Example: state 3 with a bean
         * runs reportPlayStart, then forwardScrollToPosition with playing true; state 4 with a
         * bean stops the tracker and redraws twice, the second time with playing false.
         */
        @Override
        public void onPlayerStateChanged(ChapterBean bean, String message, int playState)
        {
            super.onPlayerStateChanged(bean, message, playState);
            // Not reassigned below; the final call passes true only for state 3 and this false
            // otherwise.
            boolean playing = false;
            if(playState != 0)
            {
                if(playState == 3)
                {
                    if(bean != null)
                        reportPlayStart(bean);
                }
                else if(playState == 4)
                {
                    this.tracker.stop(false);
                    forwardScrollToPosition(BookShelfFragment.this, bean == null ? 0 : bean.mBookId, false);
                }
            }
            else
            {
                this.tracker.stop(false);
                forwardScrollToPosition(BookShelfFragment.this, bean == null ? 0 : bean.mBookId, false);
            }
            // A null bean has no book id for the final redraw, so the method stops here.
            if(bean == null)
                return;
            forwardScrollToPosition(BookShelfFragment.this, bean.mBookId, playState == 3 ? true : playing);
        }
    }

    /**
     * Shared static tag: startShelfDataTask passes it to progressDialog.setDialogListener and
     * getDialogTag returns it, so the dialog's cancel handler recognizes the data-task dialog by
     * comparing the tag it receives with this object.
     */
    public static final Object lock = new Object();
    /**
     * Pixel sizes computed once when the class loads, from the application context.
     * GRID_HORIZONTAL_PADDING also serves as the step size of scrollHeadBack, and
     * GRID_VERTICAL_PADDING as the padding of the title bar icons built in onCreateView.
     */
    public static final int GRID_HORIZONTAL_PADDING = Util.dipToPixel2(APP.getAppContext(), 8);

    public static final int GRID_VERTICAL_PADDING = Util.dipToPixel2(APP.getAppContext(), 8);
    /**
     * Right margin of the search icon in the title bar built by onCreateView.
     */
    public static final int GRID_ITEM_PADDING = Util.dipToPixel2(APP.getAppContext(), 8);
    public static final int FOLDER_PADDING = Util.dipToPixel2(APP.getAppContext(), 5);
    /**
     * Static, so every fragment instance shares the same listeners; addPluginLongClickListener
     * fills it, the set drops duplicates, and both long-click callbacks of longClickListener tell
     * each listener the pressed position.
     */
    public static HashSet<PluginRely.IPluginShelfLongClickListener> pluginLongClickListeners
            = new HashSet<PluginRely.IPluginShelfLongClickListener>();
    /**
     * Ad view for the "BOOKSHELF" slot, made lazily by ensureAdBook through adProxy and handed to
     * the shelf adapter once the adapter has none; onAdClick and loadAd load it.
     */
    public IAdView adView;
    /**
     * Name of the folder shown in the drawer; refreshFolder, initFolderPager, updateFolderTitle
     * and renameClass keep it current, and reloads of the open folder pass it to loadFolderBooks.
     */
    public String className;
    /**
     * Start point of the open-book animation; openBookByMode, playOpenAnimation and
     * handleOpenBookMessage replace it with a new Point before each use and pass it to
     * openBookView.
     */
    public Point firstPoint;
    /**
     * Root of the fragment view built in onCreateView; findViewById searches only below it, and
     * the cover image, decoration, background layout and edit bar are added to it.
     */
    public FrameLayout rootLayout;
    public boolean firstEnter = false;
    /**
     * Themed gradient background, kept at index 0 of rootLayout by updateShelfBackground when the
     * theme asks for it; showEditBar fades it out and hideFolderPanel fades it back in.
     */
    public FrameLayout backgroundLayout;
    public boolean disposed;
    /**
     * Bottom edit menu made by showBottomMenu; exitEditMode detaches it and sets it to null, so
     * the next edit session inflates a fresh one and updateSelectionTitle does nothing in between.
     */
    public BottomRelativeLayout bottomBar;
    /**
     * While true, onBackPress consumes back and the new-folder icon is ignored; onResume and
     * resetFolderViews set it back to false.
     */
    public boolean folderOpened = false;
    /**
     * Top bar of edit mode with the select-all title, the selected count and the finish menu;
     * showEditBar builds it once and later only hides and re-shows it.
     */
    public LinearLayout editBar;
    /**
     * Folder-name input row of the drawer; visible while a folder is being renamed, and the back,
     * click and focus paths check it before anything else about the drawer.
     */
    public LinearLayout bottomBar2;
    /**
     * Sliding panel of the folder drawer; showFolder slides it up and dropBook slides it down, and
     * getFolderLayout returns it.
     */
    public LinearLayout dragLayout;
    public LinearLayout footerLayout;
    /**
     * Sliding content of the move-to-folder panel, set by initFolderOnlyView; showShelfPanel and
     * hideShelfPanel translate it, and the scroll listener and forwardHeadOffset shift it with the
     * grid.
     */
    public RelativeLayout contentLayout;
    /**
     * Title bar over the shelf holding the search icon, the play-trends view, the hidden back icon
     * and the refresh hint; setHeaderOffset moves it while the grid scrolls.
     */
    public RelativeLayout emptyLayout;
    /**
     * Height of the edit bar; showEditBar adds the status bar height when the status bar is
     * transparent, and the scroll listener divides by it to get the title offset ratio.
     */
    public int editBarHeight;
    public RelativeLayout classBarLayout;
    /**
     * Title bar height in pixels, with the status bar height added in onCreateView when the status
     * bar is transparent; getTitleBarHeight returns it and the jump-to-store button uses it as its
     * top margin.
     */
    public int firstVisibleIndex;
    /**
     * Move-to-folder panel while it exists: inflateShelfFrame points it at folderOnlyView,
     * releaseShelfFrame recycles and nulls it, and isFrameShown and onBackPress test it.
     */
    public BookShelfFrameLayout shelfFrame;
    /**
     * Head layout height from BookSHUtil, one of the three parts of the head layout height
     * computed in onCreateView.
     */
    public int dragTargetIndex;
    /**
     * Folder drawer frame, the same object as bookshelfFolderLayout after inflateFolderFrame; a
     * VISIBLE value is what isFolderOpen and the reload paths test.
     */
    public BookShelfFrameLayout folderFrame;
    public TextView titleText;
    public DigestLayout digestLayout;
    public ViewShelfHeadParent headParent;
    public ViewGridBookShelf gridShelf;
    public int sortType;
    /**
     * Full-screen image showing the blurred snapshot behind the drawer and the move panel;
     * ensureImageView creates and attaches it, and showCoverImage(false) clears and detaches it.
     */
    public ImageView coverImage;
    public String folderName;
    /**
     * Pager of folder grids inside the drawer; getCurrentFolderView finds the page for position n
     * as the child view whose id is n.
     */
    public FolderViewPager folderPager;
    /**
     * Overlay that plays the open-book animation; showOpenBookView creates and attaches it, and
     * releaseOpenBookView releases it on a later main-loop turn and nulls it.
     */
    public OpenBookView openBookView;

    // 引导浮窗
    public BannerHelper bannerHelper;
    /**
     * Made in onCreate; shows progress for moves, sorting, folder creation and the shelf data
     * task, and several handler messages dismiss it.
     */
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
    /**
     * Kept across drawer openings; initFolderPager hands it the current folder names each time.
     */
    public FolderPagerAdapter folderAdapter;
    public TextView deleteBooksButton;
    public TextView selectAllButton;
    public TextView folderDeleteText;
    public View shadowView;
    public View editShadowView;
    public View emptyView;
    public View headerView;
    public BookImageView selectedBookView;
    /**
     * 菜单弹窗帮助类
     */
    public BookShelfMenuHelper menuHelper;
    public WindowControl windowControl;
    /**
     * Dismissed by dismissDialogAndRun; onBackPress dismisses it when it shows and nothing earlier
     * claimed the key.
     */
    public ZYDialog deleteConfirmDialog;
    public ZYDialog confirmDialog;

    // 书架操作业务逻辑
    public BookPlayHelper bookShelfHelper;
    /**
     * Dim background of the drawer, looked up in initFolderPager; showFolder fades it in and
     * dropBook hides and fades it out.
     */
    public View bgView;
    /**
     * Loading container inside the refresh hint; onPause stops its animation before the hint is
     * removed.
     */
    public View animatedView;
    public TextView tvReadTime;
    public View readTimeLayout;
    public ShelfEditHelper editHelper;
    /**
     * Folder names in pager order from queryShelfItemAllClass; renameClass replaces one entry in
     * place so page positions stay the same.
     */
    public ArrayList<String> classNames;
    public ShelfItemInfo shelfItemInfo;
    public LocalBroadcastManager broadcastManager;
    public ShelfLoader shelfLoader;
    public ReadTimeController readTimeController;
    public AdProxy adProxy;
    /**
     * Duration in ms of the drawer and move-panel animations; animDuration below is the shorter
     * one used for sliding the edit bars.
     */
    public long animationDuration = 250L;
    public long animDuration = 150L;
    /**
     * Current mode; only setMode writes it, which keeps BookshelfManager's view mode equal to it.
     */
    public ShelfMode editMode = ShelfMode.Normal;
    /**
     * Book being opened or shown in the detail dialog; checkBookAvailable, selectMenuBook,
     * showBookDetail and the state-recovery path in onCreate set it, and openBook reads it.
     */
    public BookInfo selectedBook = null;
    /**
     * True while hideEditBar or hideFolderPanel slide a bar away; both return early while it is
     * set, and isInTransition includes it.
     */
    public boolean isAnimating = false;
    public boolean dragging = false;
    /**
     * Set through setMovingToFolder when selected books are moved into a folder; the static
     * isEditing returns this field.
     */
    public boolean isFolderMode = false;
    /**
     * True when every book is selected; updateSelectAllTitle keeps it in step with the title text,
     * and selectAllBooks takes its direction from it.
     */
    public boolean allChecked = false;
    /**
     * True while a chapter-update refresh started from the tab runs; message 116 and onPause clear
     * it, and onRefreshTabClick does not start a second refresh while it is set.
     */
    public boolean isEditing = false;
    /**
     * Number of books visited by the last selectAllBooks pass, each folder counted by its book
     * count.
     */
    public int selectedCount = 0;
    /**
     * Built lazily by showSortDialog; sortClickListener picks entries 0 to 2 from it and does
     * nothing while it is null.
     */
    public ArrayList<MenuItem> sortMenuItems = null;
    /**
     * Set through setProcessing while books move into a folder, and cleared by scrollHeadBack;
     * while set, back is consumed and select-all and the menu key are ignored.
     */
    public boolean backHandled = false;
    public int currentPage = 0;
    /**
     * True after onCreateView; the first onResume after that runs applyStatusBarLayout and clears
     * it.
     */
    public boolean firstCreate = true;
    /**
     * One-shot: the first layout-done callback removes the listener from the grid.
     */
    public ViewGridBookShelf.OnLayoutDoneListener gridLayoutListener = new ViewGridBookShelf.OnLayoutDoneListener() {
        @Override
        public void onLayoutDone() {
            BookShelfFragment.getGridShelf(BookShelfFragment.this)
                    .setOnLayoutDoneListener(null);
        }
    };
    /**
     * Runs on every head scroll, but only a rate of 1.0, the fully expanded head, matters. A
     * pending read-time refresh is consumed there: with head recommendation off it requests the
     * read time and skips the digest redraw; with it on, or with nothing pending, the digest
     * layout is refreshed with 4.
     */
    public ViewShelfHeadParent.ScrollListener headExpandListener = new ViewShelfHeadParent.ScrollListener() {
        @Override
        public void onScrolled(float scrollRate) {
            // Only react once the head is fully expanded
            if (1.0 == scrollRate) {
                if (APP.mNeedRefreshReadTime) {
                    // The global flag is cleared before the check, so each pending refresh leads
                    // to at most one read-time request.
                    APP.mNeedRefreshReadTime = false;
                    if (!digestController.isHeadRecommendEnabled()) {
                        digestController.requestReadTime(true);
                        return;
                    }
                }
                digestLayout.refresh(4);
            }
        }
    };
    /**
     * Maps the clicked view's id to an entry of sortMenuItems: time 0, name 1, folder 2; an
     * unknown id falls back to entry 0 with an empty name. The entry goes to onSortMenuSelected,
     * the dialog is dismissed and the click is reported with the index as text.
     */
    public View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The menu items exist only after showSortDialog built them; a click before that does
            // nothing.
            if (BookShelfFragment.getSortMenuItems(BookShelfFragment.this) == null) {
                return;
            }
            int id = view.getId();
            int sortIndex = 0;
            String sortName;
            if (id == R.id.bookshelf_sort_by_time) {
                sortName = APP.getString(R.string.bookshelf_sort_by_time);
            } else if (id == R.id.bookshelf_sort_by_name) {
                sortIndex = 1;
                sortName = APP.getString(R.string.bookshelf_sort_by_name);
            } else if (id == R.id.bookshelf_sort_by_folder) {
                sortIndex = 2;
                sortName = APP.getString(R.string.bookshelf_sort_by_folder);
            } else {
                sortName = "";
            }
            BookShelfFragment fragment = BookShelfFragment.this;
            fragment.onSortMenuSelected((MenuItem) BookShelfFragment.getSortMenuItems(fragment).get(sortIndex));
            ZYDialog dialog = BookShelfFragment.this.sortDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            ClickStatHelper.report("button", "" + sortIndex, sortName, "window", "\u6392\u5e8f\u5f39\u7a97", "edit");
        }
    };
    /**
     * Tap handler for shelf and folder items, ignored until the shelf has loaded. An ad view opens
     * the ad only in Normal mode. In an edit mode the position goes to onBookItemClick as its
     * state. In Normal mode position 0 opens the folder or the book, and any other value shows the
     * book's detail dialog through selectMenuBook.
     */
    public BookItemClickListener bookClickListener = new BookItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (view != null && ShelfLoadState.isReady()) {
                if (view instanceof IAdView) {
                    BookShelfFragment fragment = BookShelfFragment.this;
                    if (fragment.editMode == ShelfMode.Normal) {
                        BookShelfFragment.onAdClick(fragment);
                    }
                    return;
                }
                BookImageView bookView = (BookImageView) view;
                BookShelfFragment fragment = BookShelfFragment.this;
                ShelfMode mode = fragment.editMode;
                // Normal mode: transitions and quick repeated taps are dropped before anything
                // opens.
                if (mode != ShelfMode.Edit_Normal && mode != ShelfMode.Eidt_Drag) {
                    if (fragment.isInTransition()) {
                        return;
                    }
                    if (Util.inQuickClick()) {
                        return;
                    }
                    if (position == 0) {
                        if (bookView.folderMode) {
                            BookShelfFragment.openFolder(BookShelfFragment.this, bookView);
                        } else {
                            BookInfo book = bookView.getBookAt(0);
                            // The net-book placeholder is not opened.
                            if (BookShelfFragment.interceptOpen(BookShelfFragment.this, book)) {
                                return;
                            }
                            // selectedBook is cleared first; checkCanOpen sets it again to this
                            // book while checking it.
                            BookShelfFragment.setPendingOpen(BookShelfFragment.this, null);
                            // checkBookAvailable may instead toggle a download, resubmit an online
                            // book or ask to delete a missing local file, returning false so
                            // nothing opens.
                            if (BookShelfFragment.checkCanOpen(BookShelfFragment.this, book) && book != null) {
                                BookShelfFragment.openBook(BookShelfFragment.this, book, view, BookOpenMode.Animation);
                            }
                        }
                    } else {
                        BookInfo book = bookView.getBookAt(0);
                        BookShelfFragment.onBookStateClick(BookShelfFragment.this, book);
                    }
                } else {
                    BookShelfFragment.onEditItemClick(BookShelfFragment.this, position, bookView);
                }
            }
        }
    };
    /**
     * Shared click handler matched by identity against views from accessors, and several accessors
     * return the same field: getSearchButton and getBackIcon both return backIcon, getCloseView
     * returns selectAllBtnDrag, getMenuButton returns dragTopName and getShadowView returns
     * headerView. The first matching branch wins, so a tap on backIcon runs triggerSearch.
     */
    public View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Util.inQuickClick()) {
                return;
            }
            // The new-folder icon is ignored while a folder is open or the shelf task runs;
            // otherwise the add-folder dialog opens.
            if (view == BookShelfFragment.getNewFolderIcon(BookShelfFragment.this)) {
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
                if (BookShelfFragment.getOverlayFrame(BookShelfFragment.this).getVisibility() == 0) {
                    BookShelfFragment.hideOverlay(BookShelfFragment.this);
                }
            } else if (view == BookShelfFragment.getClearButton(BookShelfFragment.this)) {
                // folderDeleteText empties the name input.
                BookShelfFragment.getClassNameEdit(BookShelfFragment.this).setText("");
            } else if (view == BookShelfFragment.getSearchButton(BookShelfFragment.this)) {
                BookShelfFragment.triggerSearch(BookShelfFragment.this);
            } else if (view == BookShelfFragment.getBackIcon(BookShelfFragment.this)) {
                BookShelfFragment.this.finish();
            }
        }
    };
    /**
     * Busy flag of sorting and moving: onSortMenuSelected returns while it is set,
     * setFolderScrollable(false) sets it and onSortFinished or setFolderScrollable(true) clear it.
     */
    public boolean folderScrollPending = false;
    // Moves the selected books into the clicked folder
    public AdapterView.OnItemClickListener folderItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
            // No move while the shelf task runs.
            if (BookShelfFragment.isShelfLoading(BookShelfFragment.this)) {
                return;
            }
            // Processing stays set and folder scrolling disabled until onCancel of the return to
            // Normal mode clears both.
            BookShelfFragment.setProcessing(BookShelfFragment.this, true);
            BookShelfFragment.setFolderScrollable(BookShelfFragment.this, false);
            BookImageView folderView = (BookImageView) itemView;
            // The folder item's click path is the target folder name for the move.
            String name = folderView.getClickPath();
            BookShelfFragment.setMovingToFolder(BookShelfFragment.this, true);
            // After the move, edit mode is left; the onCancel of that exit scrolls the shelf to
            // the top and clears both busy flags on the main thread.
            Runnable onMoved = new Runnable() {
                @Override
                public void run() {
                    BookShelfFragment.this.setEditState(ShelfMode.Normal, null, new AnimCallback() {
                        @Override
                        public void onCancel() {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    BookShelfFragment.getGridShelf(BookShelfFragment.this).smoothScrollToPosition(0);
                                    BookShelfFragment.setProcessing(BookShelfFragment.this, false);
                                    BookShelfFragment.setFolderScrollable(BookShelfFragment.this, true);
                                }
                            });
                        }

                        @Override
                        public void onConfirm() {}
                    });
                }
            };
            // The event carries the number of selected books and the target folder name.
            ArrayMap map = new ArrayMap<>();
            map.put("set", "" + BookshelfManager.getInstance().getBookCount());
            map.put("cag", "" + name);
            BEvent.event("mu0202", map);
            // moveBooksToFolder dismisses this dialog on the main thread before onMoved runs.
            BookShelfFragment.showProgressDialog(BookShelfFragment.this, APP.getString(R.string.bksh_dialog_processing));
            BookShelfFragment.moveBooksToFolder(BookShelfFragment.this, folderView, name, onMoved);
        }
    };
    /**
     * Touch-outside handler of the drawer and the move panel. For the drawer, a visible drawer
     * frame only collapses the name input; closeFolder runs when that frame is not visible but the
     * panel is shown. For the move panel, a shown frame is hidden.
     */
    public reader.callback.ViewActionListener frameClickListener = new reader.callback.ViewActionListener() {
        @Override
        public void onViewAction(View view) {
            if (view == BookShelfFragment.getFolderLayout(BookShelfFragment.this)) {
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
    /**
     * Redraws the edit titles and bottom bar when the number of selected books changes.
     */
    public BookshelfManager.OnBookCountListener selectionListener = new BookshelfManager.OnBookCountListener() {
        @Override
        public void onCountChanged(int count) {
            BookShelfFragment.this.updateSelectionTitle();
        }
    };
    /**
     * When a book dragged inside a folder grid is released, the drawer closes with the book
     * dropped on the shelf and no reload afterwards; nothing happens when the drawer is gone or
     * already closing.
     */
    public BookDragListener dragListener = new BookDragListener() {
        @Override
        public void onBookDrag(BookInfo book, BookDragView view) {
            // The dragging flag is cleared before any check.
            BookShelfFragment.resetDragState(BookShelfFragment.this);
            if (BookShelfFragment.getFolderLayout(BookShelfFragment.this) != null
                    && BookShelfFragment.getFolderLayout(BookShelfFragment.this).isShown()
                    && !BookShelfFragment.isFolderClosing(BookShelfFragment.this)) {
                BookShelfFragment.dragOutOfFolder(BookShelfFragment.this, book, view, false);
            }
        }
    };
    public ViewActionListener longClickListener = new ViewActionListener() {
        @Override
        public void onLongClick(BookImageView view, int position) {
            if (view == null) {
                return;
            }
            // The event code is 2 when position is 1 and 1 for any other value.
            int eventValue = 1;
            if (position == 1) {
                eventValue = 2;
            }
            // A long press in Normal mode enters drag editing with the pressed view selected and
            // both bars shown.
            BookShelfFragment.this.setEditState(ShelfMode.Eidt_Drag, view, null);
            if (!BookShelfFragment.getPluginLongClickListeners().isEmpty()) {
                for (PluginRely.IPluginShelfLongClickListener listener : BookShelfFragment.getPluginLongClickListeners()) {
                    listener.onLongClick(position);
                }
            }
            ClickStatHelper.report("open", "", "", "", "", "edit");
            BEvent.event("mu02", eventValue);
        }

        // In an edit mode a long press only notifies plugin listeners; the mode stays as it is.
        @Override
        public void onLongClickInEdit(BookImageView view, int position) {
            if (view == null) {
                return;
            }
            if (!BookShelfFragment.getPluginLongClickListeners().isEmpty()) {
                for (PluginRely.IPluginShelfLongClickListener listener : BookShelfFragment.getPluginLongClickListeners()) {
                    listener.onLongClick(position);
                }
            }
        }
    };
    /**
     * Retitles the folder through updateFolderTitle, which also sets className.
     */
    public TextListener classNameListener = new TextListener() {
        @Override
        public void onText(String text) {
            BookShelfFragment.onClassNameChanged(BookShelfFragment.this, text);
        }
    };
    /**
     * Warns with a toast once the input reaches 10 characters, the length showSearchBar caps it
     * to.
     */
    public TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() >= 10) {
                APP.showToast(R.string.search_input_limit);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
    };
    /**
     * OK on the add-folder dialog with a name. Refused names stop here. A worker thread inserts
     * the folder one order below queryFirstOrder, then moves every selected book into it and
     * deletes source folders left empty. Two 300 ms steps on the handler follow: leave edit mode,
     * then scroll to the top and dismiss the progress dialog.
     */
    public IDefaultFooterListener newFolderListener = new IDefaultFooterListener() {
        @Override
        public void onEvent(int eventCode, Object extend) {
            if (eventCode == IDefaultFooterListener.EVENT_OK && extend != null) {
                String folderName = (String) extend;
                if (BookShelfFragment.isInvalidFolderName(BookShelfFragment.this, folderName)) {
                    return;
                }
                BookShelfFragment.showProgressDialog(BookShelfFragment.this, APP.getString(R.string.bksh_dialog_processing));
                // Creates the folder and moves every selected book into it
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The folder's order is one below the value queryFirstOrder returns; e.g.
                        // 5 gives the new folder order 4.
                        int queryFirstOrder = DBAdapter.getInstance().queryFirstOrder();
                        DBAdapter.getInstance().insertShelfItemFolder(folderName, queryFirstOrder - 1);
                        ConcurrentHashMap<Long, BookInfo> map = BookshelfManager.getInstance().getBookMap();
                        ArrayList<String> list = new ArrayList<>();
                        // Books take consecutive in-folder orders from ORDER_BASE in the map's
                        // iteration order; e.g. three books get ORDER_BASE, ORDER_BASE + 1 and
                        // ORDER_BASE + 2.
                        int order = DBAdapter.ORDER_BASE;
                        for (Map.Entry<Long, BookInfo> entry : map.entrySet()) {
                            Long key = entry.getKey();
                            String sourceClass = DBAdapter.getInstance().queryShelfItemClassById(key);
                            // Source folders are collected once each, shelf-type classes left out,
                            // so deleteFolderIfIsEmpty checks only folders.
                            if (!DBAdapter.isFolderTypeBookShelf(sourceClass) && !list.contains(sourceClass)) {
                                list.add(sourceClass);
                            }
                            BookInfo value = entry.getValue();
                            // The in-memory book follows the database change so the shelf shows
                            // the new class before a reload.
                            if (value != null) {
                                value.className = folderName;
                            }
                            DBAdapter.getInstance().updateBookClass(key, folderName);
                            DBAdapter.getInstance().updateShelfItemAll(key, folderName, order, -1, DBAdapter.SHELF_TYPE_IN_FOLDER);
                            order++;
                        }
                        DBAdapter.getInstance().deleteFolderIfIsEmpty(list);
                        // Falls back to a new Handler when the fragment has none.
                        Handler handler = BookShelfFragment.this.getHandler();
                        if (handler == null) {
                            handler = new Handler();
                        }
                        Handler handler1 = handler;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BookShelfFragment.this.setEditState(ShelfMode.Normal, null, null);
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
                // Runs on the UI thread right after the worker starts, without waiting for the
                // move to finish.
                TaskMgr.getInstance().addFeatureTask(2);
            }
        }
    };
    /**
     * Bottom-bar buttons by tag: 1 delete, 2 move, 3 details, 11 desktop shortcut, 12 sort; other
     * tags do nothing. Transitions and taps within 100 ms are dropped, and a tap while the drawer
     * panel still animates only clears that animation.
     */
    public ViewClickListener editBarClickListener = new ViewClickListener() {
        @Override
        public void onClick(View view) {
            if (BookShelfFragment.this.isInTransition()) {
                return;
            }
            if (Util.inQuickClick(100L)) {
                return;
            }
            if (BookShelfFragment.getFolderLayout(BookShelfFragment.this) != null
                    && BookShelfFragment.getFolderLayout(BookShelfFragment.this).getAnimation() != null) {
                BookShelfFragment.getFolderLayout(BookShelfFragment.this).clearAnimation();
                return;
            }
            int count = BookshelfManager.getInstance().getBookCount();
            // Sorting (tag 12) works without a selection; every other action needs at least one
            // selected book and otherwise shows a toast.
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
                                BookShelfFragment.openSortDialog(BookShelfFragment.this);
                                ClickStatHelper.report("order", "", "", "", "", "edit");
                            }
                        } else {
                            // The shortcut is made for the first entry of the selection map in its
                            // iteration order.
                            BookInfo value = (BookInfo) ((Map.Entry) BookshelfManager.getInstance().getBookMap().entrySet().iterator().next()).getValue();
                            if (value == null) {
                                return;
                            }
                            ShortcutHelper.addShortcut(value);
                            ClickStatHelper.report("join_table", "", "", "", "", "edit");
                        }
                    } else {
                        BEvent.event("mu0204");
                        // Details show the first selected book in the map's iteration order.
                        BookInfo value = (BookInfo) ((Map.Entry) BookshelfManager.getInstance().getBookMap().entrySet().iterator().next()).getValue();
                        if (value == null) {
                            return;
                        }
                        BookShelfFragment.showBookDetail(BookShelfFragment.this, value);
                        ClickStatHelper.report("details", "", "", "", "", "edit");
                    }
                } else {
                    // Move reports the selected count and opens the move-to-folder panel.
                    map.put("num", String.valueOf(count));
                    BookShelfFragment.showMoveDialog(BookShelfFragment.this, count);
                    BEvent.event("ps0601", map);
                    ClickStatHelper.report("move", "", "", "", "", "edit");
                }
            } else {
                BookShelfFragment fragment = BookShelfFragment.this;
                // Delete passes true as select-all, which showConfirmDialog needs before it acts
                // on the answer; the string resource id fills the count argument.
                BookShelfFragment.showDeleteDialog(fragment, fragment.getActivity(), true, R.string.bookshelf_dialog_delete_book);
                ClickStatHelper.report("delete", "", "", "", "", "edit");
            }
        }
    };
    /**
     * Detail dialog helper and its dialog, rebuilt by each showMenuDialog; onResume can close and
     * reopen them.
     */
    public BookDetailGallery detailDialogHelper = null;
    public Dialog currentDialog = null;
    /**
     * Grid change callback: the shelf task's helper gets its listener removed and is dropped, then
     * the shelf reloads.
     */
    public ShelfCursorData operationCallback = new ShelfCursorData() {
        @Override
        public void onChanged() {
            if (BookShelfFragment.getPresenter(BookShelfFragment.this) != null) {
                BookShelfFragment.getPresenter(BookShelfFragment.this).setListener(null);
                BookShelfFragment.setBookShelfHelper(BookShelfFragment.this, null);
            }
            BookShelfFragment.this.reloadShelf();
        }
    };
    /**
     * A temporary account goes to the account web page with to=login; otherwise LoginActivity
     * starts with request code 28672, whose OK result makes onActivityResult ask the sign manager
     * for sign data.
     */
    public View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Account.getInstance().hasAccount() && Account.getInstance().isTemporary()) {
                WebNavigator.open(BookShelfFragment.this.getActivity(),
                        URL.appendURLParamNoSign(URL.URL_ONLINE_ACCOUNT + "&to=login"), "");
            } else {
                Intent intent = new Intent(BookShelfFragment.this.getActivity(), LoginActivity.class);
                intent.putExtra("LauncherBy", LaunchSource.Person);
                BookShelfFragment.this.startActivityForResult(intent, 28672);
                Util.overridePendingTransition(BookShelfFragment.this.getActivity(), R.anim.push_left_in,
                        R.anim.options_panel_out);
            }
        }
    };
    /**
     * Detaches the tip view from the root and forgets it; hideTipView posts it 2 s after starting
     * the fade, and onPause removes a pending post.
     */
    public Runnable removeFloatingViewTask = new Runnable() {
        @Override
        public void run() {
            if (BookShelfFragment.getFloatingView(BookShelfFragment.this) != null
                    && BookShelfFragment.getFloatingView(BookShelfFragment.this).getParent() != null) {
                BookShelfFragment.getRootLayout(BookShelfFragment.this)
                        .removeView(BookShelfFragment.getFloatingView(BookShelfFragment.this));
                BookShelfFragment.setFloatingView(BookShelfFragment.this, null);
            }
        }
    };
    /**
     * Folder task done: the progress dialog closes and a success reloads the shelf.
     */
    public FolderTaskHelper.Callback folderTaskCallback = new FolderTaskHelper.Callback() {
        @Override
        public void onComplete(int type, boolean success) {
            BookShelfFragment.onFolderTaskDone(BookShelfFragment.this, type, success);
        }
    };
    /**
     * Registered in onCreateView and unregistered in onDestroy; free-mode change reasons 0 and 2
     * reapply the head and status bar layout, other reasons are ignored.
     */
    public BroadcastReceiver freeModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.torbedor.iReader.free.FreeModeBroadCast")) {
                int changeReason = intent.getIntExtra("intentChangeReason", 0);
                if (changeReason == 2 || changeReason == 0) {
                    BookShelfFragment.applyHeadLayout(BookShelfFragment.this);
                }
            }
        }
    };
    public TextView folderSelectedCount;
    public IntListener folderDropListener;
    public ImageView backIcon;
    public ImageView backIcon2;
    public TextView folderNameText;
    public TextView selectAllText;
    public BookImageView animatingView;
    public ZYDialog menuDialog;
    public ZYDialog sortDialog;
    public View bottomView;
    public BookShelfAdapter bookAdapter;
    /**
     * Open task of the last book open; openBook clears it, and its done flag decides in
     * onActivityResult whether the close animation plays.
     */
    public BookState bookOpenTask;
    /**
     * True while the open or close cover animation runs; touches are blocked, a second open is
     * ignored, and onBackPress returns it as its last answer.
     */
    public boolean animating2 = false;
    public boolean needRefresh = false;
    /**
     * Registered with BookshelfManager by initShelf and removed by exitEditMode; redraws the
     * titles when the selected count changes.
     */
    public BookshelfManager.OnBookCountListener freeModeListener = new BookshelfManager.OnBookCountListener() {
        @Override
        public void onCountChanged(int index) {
            BookShelfFragment.this.updateSelectionTitle();
        }
    };
    /**
     * A selection change in the folder adapter moves the folder cover's badge on the shelf by one.
     */
    public BookImageFolderAdapter.ItemSelectListener adapterListener = new BookImageFolderAdapter.ItemSelectListener() {
        @Override
        public void onItemSelected(int index, boolean param) {
            BookShelfFragment.forwardPositionScroll(BookShelfFragment.this, index, param);
        }
    };
    public RelativeLayout topLayout;
    public LinearLayout menuLayout;

    /**
     * Failure code and message of the last open, read from the OpenFailCode and OpenFailMessage
     * extras, 0 and null when no data came back.
     */
    public int openFailCode;
    public String currentFolderTitle;

    public CloudSyncManager bookManager;
    /**
     * BookshelfSignManager singleton; onCreate makes this fragment its ReadTimeView listener and
     * onDestroy destroys it.
     */
    public BookshelfSignManager digestController;
    public TextView hintText;
    /**
     * Delay for closing the open-book overlay: 1000 from onCreate, 850 before a close animation.
     */
    public int closeAnimDelay = 0;
    public boolean dataLoaded = false;

    /**
     * Host activity when it implements StatusBarHost, set in onAttach.
     */
    public StatusBarHost hostListener;
    public VoicePlayListener audioListener;//播放状态listener
    public FrameLayout shelfContainer;
    /**
     * True while the drawer slides shut; touches and auto-scroll wait for it, and the drag
     * listener does not close the drawer again.
     */
    public boolean folderAnimating;
    /**
     * When visible and attached, the drawer is inserted below it so the bar stays on top.
     */
    public BottomRelativeLayout moveToBar;
    public LinearLayout llFolderContainer;
    public RelativeLayout folderOnlyLayout;
    public BookShelfFrameLayout bookshelfFolderLayout;// 抽屉的FrameLayout
    public int folderWidth;
    public BookShelfFrameLayout folderOnlyView;// 管理分类的FrameLayout
    public TextView moveToBarTitle;
    /**
     * AudioPlayListener registered in onCreate and removed in onDestroy.
     */
    public AudioPlayerBase shelfListener;
    public ImageView folderCoverImage;
    public TextView dragTopName;
    public TextView selectAllBtnDrag;
    public TextView selectedBooksTitle;
    public View folderCoverView;
    /**
     * Same object as bookAdapter, created in initGridView.
     */
    public BookShelfAdapter adapter;// 书架的adapter
    public app.cloud.sync.CloudSyncManager cloudSyncHelper;
    public int lastSortType = 0;//上一次书架的排序类型
    public ViewGridBookShelf.ShelfDrawListener drawListener = new ViewGridBookShelf.ShelfDrawListener() {
        @Override
        public void onAfterDraw() {
            // 只回调一次，回调后即移除
            getGridShelf(BookShelfFragment.this).setDispatchDrawListener(null);
        }
    };
    public boolean shelfLoaded;
    public LinearLayout searchLayout;
    public BookShelfFrameLayout folderShelfFrame;
    public TextView deleteButton;
    public TextView selectedCountText;
    public WindowControl mWindowControl;
    public ZYDialog zydDeleteDetail;
    public View decorationView;
    public BookState bookState;
    public boolean pendingRefresh = false;
    public TextListener folderListener = new TextListener() {
        @Override
        public void onText(String s) {
            BookShelfFragment.onFolderNameChanged(BookShelfFragment.this, s);
        }
    };
    public String mClassName;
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
    public BookPlayHelper mBookSHelper;
    /**
     * hideTipView checks that this view has a parent before fading mTipView.
     */
    public View myView;
    public View mTipView;
    /**
     * Open state from the last open message, read by handleOpenBookMessage.
     */
    public BookState mBookOpenTask;
    /**
     * Shelf data task started by startShelfDataTask; cancelling its progress dialog cancels it and
     * clears this field.
     */
    public ShelfDataTask mClassifyDataTask;
    public BookshelfSignManager mDigestManager;
    public AdProxy mAdProxy;
    public ShelfMode mEditMode = ShelfMode.Normal;
    public BookInfo mSelectedItem = null;
    /**
     * Set false 500 ms after openBook launches the reader or 200 ms after the open animation ends.
     */
    public boolean mBookOpening = false;
    /**
     * Cleared on the UI thread when a sort finishes.
     */
    public boolean mSorting = false;
    public boolean shelfPanelHidden;
    /**
     * Translated by setScrollProgress through setHeaderTranslationY.
     */
    public RelativeLayout headerLayout;
    public EditText folderNameEdit;
    public View shelfBgView;
    /**
     * Listener of the BookPlayHelper made by startShelfTask; when the task reports a change, the
     * helper is dropped and the shelf reloads.
     */
    public ShelfCursorData shelfTaskListener = new ShelfCursorData() {
        @Override
        public void onChanged() {
            if (bookShelfHelper != null) {
                bookShelfHelper.setListener(null);
                bookShelfHelper = null;
            }
            reloadShelf();
        }
    };
    /**
     * Selected-count title of edit mode; updateEditTitle hides it in Normal mode and fills it
     * otherwise.
     */
    public TextView             editTitleView;

    /**
     * The presenter is bound at construction, before any lifecycle callback can reach it.
     */
    public BookShelfFragment() {
        super();
        setPresenter(new BookShelfPresenter(this));
    }

    /**
     * Static accessors like this let listener objects and other shelf classes read fragment
     * fields; several of them return a field kept under another name.
     */
    public static TextListener getClassNameListener(BookShelfFragment fragment) {
        return fragment.classNameListener;
    }

    /**
     * Registers freeModeReceiver with the application-wide LocalBroadcastManager;
     * unregisterReceiver in onDestroy undoes it.
     */
    private void registerFreeModeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbedor.iReader.free.FreeModeBroadCast");
        broadcastManager = LocalBroadcastManager.getInstance(APP.getAppContext());
        broadcastManager.registerReceiver(freeModeReceiver, filter);
    }

    public static BookDragListener getDragListener(BookShelfFragment fragment) {
        return fragment.dragListener;
    }

    /**
     * Recycles the move panel and clears the field, so inflateShelfFrame builds a new panel next
     * time.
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

    /**
     * Detaches footerLayout from its parent and forgets it.
     */
    private void clearHeaderLayout() {
        if (null != footerLayout) {
            BookSHUtil.removeFromParent(footerLayout);
            footerLayout = null;
        }
    }

    /**
     * Returns the book click listener.
     */
    public static BookItemClickListener getDataProvider(BookShelfFragment fragment) {
        return fragment.bookClickListener;
    }

    /**
     * Flips the selection of every shelf book in Edit_Normal mode; Eidt_Drag does nothing here. It
     * is ignored while the menu dialog shows, while the head is half pulled, or while back
     * handling is set. Loose books (shelf type 1) and every book inside folders are selected or
     * unselected in one pass. Example: two loose books and a folder of three give selectedCount 5.
     */
    private void selectAllBooks() {
        if (isTopPanelShown()) return;

        if (isOverscrolled()) return;

        if (backHandled) return;

        CloudSyncManager cloud;
        CloudSyncManager.SyncItem item;
        ShelfItem shelf;
        BookInfo book;
        CopyOnWriteArrayList<BookInfo> booksInFolder;
        if (editMode == ShelfMode.Edit_Normal) {
            cloud = CloudSyncManager.getInstance();
            selectedCount = 0;
            for (int i = 0; i < cloud.getLocalCount(); i++) {
                item = cloud.getItem(i);
                shelf = item != null ? item.item : null;
                book = item != null ? item.book : null;
                // a plain book entry
                if (shelf != null && book != null && shelf.type == 1) {
                    selectedCount++;
                    // The direction comes from allChecked, which changes only after the loop, so
                    // every item goes the same way.
                    if (allChecked) unselectBook(book);
                    else selectBook(book);
                    continue;
                }
                // A folder's books come from CloudSyncManager by the folder name; a missing list
                // counts as 0 books.
                if (CloudSyncManager.isFolder(item)) {
                    booksInFolder = CloudSyncManager.getInstance().getFolder(item.item.name);
                    int len = booksInFolder == null ? 0 : booksInFolder.size();

                    for (int k = 0; k < len; k++) {
                        if (allChecked) unselectBook(booksInFolder.get(k));
                        else selectBook(booksInFolder.get(k));
                    }
                    selectedCount = selectedCount + len;
                }
            }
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
            // The title flips to the opposite of the old state, which also flips allChecked for
            // the next tap.
            updateSelectAllTitle(!allChecked);
            bookAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Returns the folder adapter's selection listener.
     */
    public static BookImageFolderAdapter.ItemSelectListener getFolderListener(BookShelfFragment fragment) {
        return fragment.adapterListener;
    }

    /**
     * Order: the count listener is registered before the bars draw their counts, then the shelf
     * task starts with type 0.
     */
    private void initShelf() {
        BookshelfManager.getInstance().addListener(this.freeModeListener);
        showBottomMenu();
        showEditBar();
        updateFolderTitle();
        startShelfTask(0);
    }

    public static View.OnClickListener getClickListener(BookShelfFragment fragment) {
        return fragment.viewClickListener;
    }

    /**
     * Top margin of the move panel content: 60 dp in multi-window mode, 120 dp otherwise, the same
     * rule as updateFolderLayout.
     */
    private void updateContentMargin() {
        if (contentLayout != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
            int topMargin = APP.isInMultiWindowMode ? 60 : 120;
            lp.topMargin  = (Util.dipToPixel(APP.getAppContext(), topMargin));
            contentLayout.setLayoutParams(lp);
        }
    }

    public static LinearLayout getFolderLayout(BookShelfFragment fragment) {
        return fragment.dragLayout;
    }

    /**
     * Builds a new menu helper on each call and wires its buttons by tag: 7 special-book page, 10
     * book import, 15 transfer, 14 help center, 13 feedback page, 16 settings. forwardRunnable
     * dismisses the menu and the delete dialog and then runs the chosen action; another tag leaves
     * the runnable null, so only dismissal happens.
     */
    private void showMenu() {
        menuHelper = new BookShelfMenuHelper(getActivity());
        menuHelper.setIBottomClickListener(new ViewClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.inQuickClick()) return;

                Runnable r = null;
                switch ((int) v.getTag()) {
                    case 7:
                        r = new Runnable() {
                            @Override
                            public void run() {
                                BEvent.event("bkRec");
                                String url = URL.appendURLParam(URL.URL_ONLINE_SPECIAL_BOOK);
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
                                SettingNavigator.openMySetting(getActivity());
                                Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim
                                        .push_left_out);
                            }
                        };
                        break;
                }
                BookShelfFragment.forwardRunnable(BookShelfFragment.this, r);
            }
        });

        // The dialog is made only when none exists; its dismiss listener clears both helper and
        // dialog, so the next call builds them anew.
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
                            if (menuDialog == null) return false;
                            // Releasing the menu key while the dialog shows closes it.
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
                    BookShelfFragment.setMenuHelper(BookShelfFragment.this, null);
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
        // The preference is read before the early returns. With bit 1 set, task data stored under
        // "10oduf" starts shelf task type 0, or else data under "10" starts type 1; a stored value
        // of 0 with data under "10" starts type 1. Each needs a network type other than -1,
        // PlayStateUtil enabled and Normal mode.
        int hasShow = SPHelperTemp.getInstance().getInt("oldUsrAndFirstShow", 0);
        if (!PlayStateUtil.isEnabled()) return;

        if (editMode == ShelfMode.Edit_Normal || editMode == ShelfMode.Eidt_Drag) return;

        if ((hasShow & 1) == 1) {
            if (!TextUtils.isEmpty(TaskStore.getInstance().getTaskData("10oduf")) && Device.getNetworkType() !=
                    -1) {
                startShelfTask(0);
            } else if (!TextUtils.isEmpty(TaskStore.getInstance().getTaskData("10")) && Device.getNetworkType
                    () != -1) {
                startShelfTask(1);
            }
        } else if (hasShow == 0 || (hasShow & 3) == 3) {
            if (!TextUtils.isEmpty(TaskStore.getInstance().getTaskData("10")) && Device.getNetworkType() !=
                    -1) {
                startShelfTask(1);
            }
        }
    }

    public static BottomRelativeLayout getBottomLayout(BookShelfFragment fragment) {
        return fragment.bottomBar;
    }

    /**
     * The first call inflates the bottom menu, attaches it to the root group at the bottom with
     * the fixed menu height, sets the counts and slides it up from one own height below; later
     * calls only re-show an INVISIBLE bar with the same slide.
     */
    private void showBottomMenu() {
        if (bottomBar == null) {
            LayoutInflater inflater = (LayoutInflater) APP.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.bookshelf_bottom_linearlayout, null, false);
            bottomBar = layout.findViewById(R.id.bottom_ll);
            bottomBar.setListener(editBarClickListener);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.bookshelf_bottom_menu_height), Gravity.BOTTOM);
            ViewGroup root = getRootGroup();
            // Without a root group the bar is not attached.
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
     * Opens the folder-name input in the drawer: the title text seeds the input, select-all and
     * the title hide, and the row scales in horizontally over 200 ms. Ignored while a drag view
     * shows in the folder grid.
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

                // After the scale, a post to the input arms the panel click listener
                // (hideFolderNameLayout removes it), focuses the input, trims it to 10 characters,
                // selects all, and shows the keyboard on one more post.
                getClassNameEdit(BookShelfFragment.this).post(new Runnable() {
                    @Override
                    public void run() {
                        getFolderLayout(BookShelfFragment.this).setOnClickListener(getClickListener(BookShelfFragment.this));
                        getClassNameEdit(BookShelfFragment.this).setFocusableInTouchMode(true);
                        getClassNameEdit(BookShelfFragment.this).requestFocus();
                        String editName = getClassNameEdit(BookShelfFragment.this).getText() == null ? "" : getClassNameEdit
                                (BookShelfFragment.this).getText().toString();
                        // Names longer than 10 characters are cut before the length filter goes
                        // on; e.g. a 12-character name keeps its first 10.
                        if (editName.length() > 10)
                            getClassNameEdit(BookShelfFragment.this).setText(editName.substring(0, 10));
                        try {
                            Util.limitInputLength(getClassNameEdit(BookShelfFragment.this), 10);
                            getClassNameEdit(BookShelfFragment.this).setSelection(getClassNameEdit(BookShelfFragment.this).getText().length());
                            getClassNameEdit(BookShelfFragment.this).selectAll();
                        } catch (Throwable e) {
                            LOG.E("log", e.getMessage());
                        }
                        getClassNameEdit(BookShelfFragment.this).setHighlightColor(APP.getResources().getColor(R.color.theme_red_font_color));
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
     * Order matters: the cover image must exist and the snapshot be taken before showCoverImage
     * reads coverBitmap. The frame, dim background and cover fade in while the panel slides up;
     * its start refreshes select-all and its end binds the current folder grid to the fragment's
     * listeners. onFolderOpened runs refreshFolder right away, before the slide ends.
     */
    private void showFolder() {
        ensureImageView();
        folderFrame.setVisibility(View.VISIBLE);
        bgView.setVisibility(View.VISIBLE);
        captureBlurBackground();
        showCoverImage(true);
        ViewAnimations.animateAlpha(bgView, 0f, 1f, animationDuration, false, null);
        ViewAnimations.animateAlpha(coverImage, 0f, 1f, animationDuration, false, null);
        ViewAnimations.animateTranslate(dragLayout, 1, 0f, 1, 0f, 1, 1f, 1, 0f, animationDuration, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                refreshSelectAllButton(BookShelfFragment.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ViewGridFolder grid = getFolderPager(BookShelfFragment.this).findViewById(getFolderPager(BookShelfFragment.this).getCurrentItem());
                if (grid != null) {
                    grid.setFragment(BookShelfFragment.this);
                    grid.setTextListener(BookShelfFragment.this.folderListener);
                    grid.setDragEndListener(BookShelfFragment.this.dragListener);
                    grid.setLongPressListener(BookShelfFragment.this.longClickListener);
                    grid.setBookClickListener(BookShelfFragment.this.bookClickListener);
                    // Only Edit_Normal turns on the grid's edit mode here.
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
     * Builds the sort dialog when none exists: night or day shadow, the stored sort mode marked on
     * each option, and a width of the display minus 20 dp on each side. Tags 3, 1 and 2 are set on
     * the options, while sortClickListener dispatches on view ids. Dismissal clears the field, so
     * the next call builds it again.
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
            BSCircleTagTextView timeSort = view.findViewById(R.id.bookshelf_sort_by_time);
            BSCircleTagTextView nameSort = view.findViewById(R.id
                    .bookshelf_sort_by_name);
            BSCircleTagTextView folderSort = view.findViewById(R.id
                    .bookshelf_sort_by_folder);
            timeSort.setTag(Integer.valueOf(3));
            nameSort.setTag(Integer.valueOf(1));
            folderSort.setTag(Integer.valueOf(2));
            // The stored sort mode lets each option mark itself as current.
            int sortType = ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode;
            int color = Util.getNightColor(APP.getResources().getColor(R.color.color_A6222222));
            timeSort.setTextColor(color);
            nameSort.setTextColor(color);
            folderSort.setTextColor(color);
            timeSort.setSortMode(sortType);
            nameSort.setSortMode(sortType);
            folderSort.setSortMode(sortType);
            timeSort.setOnClickListener(sortClickListener);
            nameSort.setOnClickListener(sortClickListener);
            folderSort.setOnClickListener(sortClickListener);
            sortDialog = ZYDialog.newDialog(getActivity()).setGravity(Gravity.CENTER)
                    .setWindowWidth(PluginRely.getDisplayWidth() - Util.dipToPixel(getResources(),
                            20) * 2).setRootView(view)
                    .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                        @Override
                        public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event) {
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
        // Returns isFolderMode, the moving-to-folder flag, not the isEditing field.
        return fragment.isFolderMode;
    }

    private void refreshTimeSort() {
        // Under time sort, reading a book changes the order, so an open drawer is rebuilt starting
        // at the first folder.
        if (BookSHUtil.isTimeSort()) {
            if (folderFrame != null && folderFrame.getVisibility() == View.VISIBLE) {
                initFolderPager(null);
            }
        }
    }

    public static BookShelfFrameLayout getOverlayFrame(BookShelfFragment fragment) {
        return fragment.folderFrame;
    }

    private void unregisterReceiver() {
        LocalBroadcastManager manager = this.broadcastManager;
        if (manager != null) {
            manager.unregisterReceiver(freeModeReceiver);
        }
    }

    public static void closeWindow(BookShelfFragment fragment) {
        fragment.exitEditMode(null);
    }

    private void renameClass() {
        // Renames the open folder from the input: trimmed text that is empty or unchanged is
        // ignored, and a taken name is refused with a toast. Otherwise the name list, the title,
        // shelf items, book classes, className and the current grid take the new name and the
        // folder's books reload without closing the drawer.
        String name = classNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name) || name.equals(className)) {
            return;
        }

        if (isFolderNameExist(name)) return;

        // The old name's entry in the pager list is overwritten so page positions stay the same.
        int index = classNames.indexOf(className);
        classNames.set(index, name);
        folderNameText.setText(name);
        DBAdapter.getInstance().updateShelfClassByClass(className, name);
        DBAdapter.getInstance().updateClass(className, name);
        className = name;
        getCurrentFolderView().setFolderName(name);
        loadFolder(className);
    }

    public static void reloadShelf(BookShelfFragment fragment) {
        // Sends message 1028756 with arg1 1 through sendRefreshMessage; the instance reloadShelf
        // instead runs onCursorChanged at once.
        fragment.sendRefreshMessage();
    }

    public static void updateSelection(BookShelfFragment fragment) {
        // Releases the move panel.
        fragment.releaseShelfFrame();
    }

    public static ImageView getBackIcon(BookShelfFragment fragment) {
        return fragment.backIcon;
    }

    public static ImageView getNewFolderIcon(BookShelfFragment fragment) {
        return fragment.newFolderIcon;
    }

    public static FrameLayout getRootLayout(BookShelfFragment fragment) {
        return fragment.rootLayout;
    }

    public static boolean isFolderOpened(BookShelfFragment fragment) {
        return fragment.folderOpened;
    }

    public static IntListener getFolderDropListener(BookShelfFragment fragment) {
        return fragment.folderDropListener;
    }

    public static void resetFolderState(BookShelfFragment fragment) {
        // Releases the open-book overlay.
        fragment.releaseOpenBookView();
    }

    public static LinearLayout getSearchContainer(BookShelfFragment fragment) {
        return fragment.bottomBar2;
    }

    public static void saveClassName(BookShelfFragment fragment) {
        // Saves the folder rename from the input.
        fragment.renameClass();
    }

    public static void hideBottomBar(BookShelfFragment fragment) {
        // Collapses the name input, saves the rename and reloads.
        fragment.resetEditMode();
    }

    public static View getDragView(BookShelfFragment fragment) {
        return fragment.bottomView;
    }

    public static void showAddClassDialog(BookShelfFragment fragment) {
        // Only re-evaluates the jump-to-store button.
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
        // Returns the refresh hint view.
        return fragment.emptyView;
    }

    public static RelativeLayout getClassBarLayout(BookShelfFragment fragment) {
        return fragment.classBarLayout;
    }

    public static void openSortDialog(BookShelfFragment fragment) {
        fragment.showSortDialog();
    }

    public static TextView getHintText(BookShelfFragment fragment) {
        // Returns selectAllText, the drawer's select-all label.
        return fragment.selectAllText;
    }

    public static Dialog getCurrentDialog(BookShelfFragment fragment) {
        return fragment.currentDialog;
    }

    public static void dismissDialogs(BookShelfFragment fragment) {
        // Runs toggleSelectAll on the open folder.
        fragment.toggleSelectAll();
    }

    public static BookImageView getBookCover(BookShelfFragment fragment) {
        return fragment.animatingView;
    }

    public static void showSearchBarAnimated(BookShelfFragment fragment) {
        fragment.showSearchBar();
    }

    public static BookImageView getBookImageView(BookShelfFragment fragment) {
        return fragment.getFirstBookView();
    }

    /**
     * The first shelf child, or null when the grid is empty or its first child is not a book
     * view (the ad slot).
     */
    private BookImageView getFirstBookView() {
        // Grid child 0 may be the ad slot, which is not a book view.
        if (gridShelf == null || gridShelf.getChildCount() == 0) {
            return null;
        }
        View child = gridShelf.getChildAt(0);
        return child instanceof BookImageView ? (BookImageView) child : null;
    }

    public static void setBookShelfHelper(BookShelfFragment fragment, BookPlayHelper helper) {
        fragment.bookShelfHelper = helper;
    }

    public static View getShadowView(BookShelfFragment fragment) {
        // Returns headerView, the drawer's folder-name icon.
        return fragment.headerView;
    }

    public static BookPlayHelper getPresenter(BookShelfFragment fragment) {
        // Returns the shelf task helper, not the fragment presenter.
        return fragment.bookShelfHelper;
    }

    public static ImageView getEditIcon(BookShelfFragment fragment) {
        // Returns the same search icon as getBackIcon.
        return fragment.backIcon;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;
        switch (msg.what) {
            // 25 reloads from the shelf data.
            case 25:
                ret = true;
                reloadShelf();
                break;
            case 116:
                ret = true;
                // ChapterUpdater's answer: how many books got new chapters (-1: none asked / failed)
                isEditing = false;
                // The refresh hint is removed, and the count in msg.obj goes to hideTipView.
                if (emptyView != null && emptyView.getParent() != null) emptyLayout.removeView(emptyView);
                hideTipView(msg);
                break;
            // 121 and 920021 carry a DownloadInfo2 under "downloadInfo"; its file is redrawn on
            // the shelf without the serial mark.
            case 121:
            case 920021:
                ret = true;
                DownloadInfo2 info = (DownloadInfo2) msg.getData().getSerializable("downloadInfo");
                highlightBook(info.filePathName, false);
                break;
            // 122 and 920022 finish the temporary download task and reload when msg.obj is a
            // non-empty path.
            case 122:
            case 920022:
                ret = true;
                handleAlreBexMessage(msg);
                break;
            // 123 and 920026 toast the file name without its extension plus the completion text.
            case 123:
            case 920026:
                ret = true;
                String bookName = (String) msg.obj;
                APP.showToast(FILE.getNameNoPostfix(bookName) + getResources().getString(R.string.download_complete));
                break;
            // 124 and 920024 reload CloudSyncManager on this thread before the shelf redraws.
            case 124:
            case 920024:
                ret = true;
                CloudSyncManager.getInstance().reload();
                reloadShelf();
                break;
            case 201:
                ret = true;
                showLoadingDialog(APP.getString(R.string.tip_bookshelf_removeAll_book), null);
                break;
            // 202 leaves edit mode and hides the progress dialog.
            case 202:
                ret = true;
                setEditState(ShelfMode.Normal, null, null);
                progressDialog.dismissDialog();
                break;
            case 203:
                ret = true;
                enterDragMode();
                break;
            // Consumed with no action.
            case 204:
            case 3003:
                ret = true;
                break;
            // Posted by the shelf data task when it finishes.
            case ShelfDataTask.MSG_SHELF_DATA_DONE:
                ret = true;
                reloadShelf();
                progressDialog.dismissDialog();
                break;
            case 208:
                ret = true;
                showLoadingDialog((String) msg.obj, null);
                break;
            case 3002:
                ret = true;
                reloadShelf();
                break;
            case 3004:
                ret = true;
                reloadShelf();
                break;
            case 5055:
                ret = true;
                onMenuKeyClick();
                break;
            // 8005 and 10010 reload the open folder with showToast true, so a folder left empty
            // closes the drawer.
            case 8005:
                ret = true;
                if (folderFrame != null && folderFrame.isShown()) {
                    loadFolderBooks(className, true);
                }
                reloadShelf();
                break;
            case 10010:
                ret = true;
                if (folderFrame != null && folderFrame.isShown()) {
                    loadFolderBooks(className, true);
                }
                reloadShelf();
                break;
            // No break: the toast case falls through into the reload codes below.
            case PluginRely.MSG_ADD_BOOKSHELF_SUCCESS:
                APP.showToast(getString(R.string.add_bookshelf_succ));
            case 10110:
            case 10111:
            case 10112:
                ret = true;
                reloadShelf();
                break;
            // Step of scrollHeadBack, which reposts it every 10 ms until the head is back.
            case 70100:
                ret = true;
                scrollHeadBack();
                break;
            case 910030:
                ret = true;
                onRefreshTabClick();
                break;
            case 920045:
                ret = true;
                closeOpenBookView(true, false);
                break;
            case 1111115:
                ret = true;
                hideTipView(msg);
                break;
        }
        // Handled codes set ret; since ret is tested first, super.handleMessage only runs for
        // codes not handled here.
        return ret || super.handleMessage(msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG.I("onActivityResult", "BookShelfFragment requestCode " + requestCode);
        // First hides the open-book overlay, then handles each request code. The finally block
        // resets StateRecover to 1 whatever happened, and an exception clears animating2 so the
        // shelf accepts touches again.
        try {
            if (openBookView != null && openBookView.getVisibility() == View.VISIBLE) {
                openBookView.clearAnimation();
                openBookView.setVisibility(View.INVISIBLE);
            }
            // Missing data or a missing extra counts as true.
            boolean isOverStatus = (data != null) ? data.getBooleanExtra("isOverStatus", true) : true;
            switch (requestCode) {
            // Request 4 is an open with animation. With animation on and the open task not done,
            // only animating2 and the failure data are reset. Otherwise the failure data are read,
            // and the overlay closes with its animation on the shelf page outside multi-window
            // when StateRecover is 2, or is released. Each path ends updating the start point,
            // time-sort order and a delayed read-time upload.
            case 4:
                if (openBookView != null) {
                    if (!ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation
                            && (bookOpenTask == null || !bookOpenTask.done)) {
                        animating2 = false;
                        if (data != null) openFailCode = data.getIntExtra("OpenFailCode", 0);
                        else {
                            openFailCode = 0;
                            currentFolderTitle = null;
                        }
                    } else {
                        if (data != null) {
                            openFailCode = data.getIntExtra("OpenFailCode", 0);
                            currentFolderTitle = data.getStringExtra("OpenFailMessage");
                        } else {
                            openFailCode = 0;
                            currentFolderTitle = null;
                        }

                        if (MainTabConfig.isShelfPage() && !APP.isInMultiWindowMode && StateRecover.getState() == 2) {
                            animating2 = true;
                            closeAnimDelay = 850;
                            closeOpenBookView(true, isOverStatus);
                        } else
                            releaseOpenBookView();
                    }
                }
                updateFolderPosition();
                refreshTimeSort();//更新书籍列表时间
                scheduleDelayedRefresh();
                break;
            // Request 6 is an open without animation; the close animation plays only when
            // animations are disabled, the open task is done and multi-window is off, followed by
            // closing any open drawer.
            case 6:
                if (data != null) {
                    openFailCode = data.getIntExtra("OpenFailCode", 0);
                    currentFolderTitle = data.getStringExtra("OpenFailMessage");
                } else {
                    openFailCode = 0;
                    currentFolderTitle = null;
                }
                refreshTimeSort();
                if (ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation
                        && bookOpenTask != null && bookOpenTask.done && !APP.isInMultiWindowMode) {

                    animating2 = true;
                    closeAnimDelay = 850;
                    closeOpenBookView(false, false);
                    dropBook(null, null);
                }
                scheduleDelayedRefresh();
                break;
            case 16:
                reloadShelf();
                break;
            case 19:
                refreshTimeSort();
                break;
            // 8453 uploads the read time when the network is up.
            case 8453:
                if (!NetworkDiagnoser.isNetworkUnavailable()) {
                    digestController.requestReadTime(true);//提交阅读时间
                }
                break;
            // 28672 is the login started by loginClickListener; a successful login asks for the
            // sign data.
            case 28672:
                if (resultCode == Activity.RESULT_OK) {
                    digestController.requestSign();
                }
                break;
            default:
                break;
        }
        } catch (Exception e) {
            animating2 = false;
        } finally {
            StateRecover.setState(1);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof StatusBarHost) {
            hostListener = ((StatusBarHost) activity);
        }
    }

    @Override
    public boolean onBackPress() {
        // Returns true when the press was consumed. Checks run in order, each stopping the press:
        // back handling, the task helper, the menu dialog, a half-pulled head, the open-folder
        // flag, the move panel, the name input, the drawer, the edit bars, the delete dialog.
        // Example with folderOpened false: drawer open with the name input shown; the first back
        // saves and collapses the input, the second closes the drawer. Otherwise a running open
        // animation still consumes it.
        if (backHandled)
            return true;

        BookPlayHelper temp = bookShelfHelper;
        if (temp != null && temp.onBackPress())
            return true;

        if (isTopPanelShown()) {
            return true;
        }

        if (isOverscrolled()) {
            return true;
        }

        if (backHandled || folderOpened)
            return true;

        if (shelfFrame != null && shelfFrame.isShown()) {
            hideShelfPanel(false, null);
            return true;
        }
        if (bottomBar2 != null && bottomBar2.isShown()) {
            resetEditMode();
            return true;
        }
        if (folderFrame != null && folderFrame.isShown()) {
            dropBook(null, null);
            return true;
        }
        if ((bottomBar != null && bottomBar.isShown()) || (editBar != null && editBar.isShown())) {
            notifyListeners(null, false);
            return true;
        }
        if (deleteConfirmDialog != null && deleteConfirmDialog.isShowing()) {
            dismissDialogAndRun(null);
            return true;
        }

        return animating2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the progress dialog, the sign manager with this fragment as listener, and the
        // audio listener. On recover state 2, a saved time within 60 s only resets the state to 1;
        // an older one restores the book from the activity and reopens it without animation 20 ms
        // later. The ad proxy is made before refreshAd, which reads it.
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialogHelper(getActivity());
        digestController = BookshelfSignManager.getInstance();
        digestController.setListener(this);
        digestController.initSign(getActivity());
        shelfListener = new AudioPlayListener();
        // A failure to register the listener is logged and creation goes on.
        try{
            VoicePlayer.getInstance().addListener(shelfListener);
        }catch(Throwable e){
            LOG.E("log", e.getMessage());
        }

        closeAnimDelay = 1000;
        //状态恢复
        if (StateRecover.getState() == 2) {
            long savedTime = SPHelperTemp.getInstance().getLong("state_recover_time", 0L);
            long now = System.currentTimeMillis();
            // Example: a time saved 30 s ago differs by under 60000 ms, so no reopen; one saved 2
            // minutes ago reopens the book.
            if (Math.abs(now - savedTime) < 60000L) {
                StateRecover.setState(1);
            }
            else {
                selectedBook = StateRecover.getRecoveredBook((ActivityBase) getActivity());

                final Handler handler = getHandler();
                (handler == null ? new Handler() : handler).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        forwardEditMode(BookShelfFragment.this, false, false);
                    }
                }, 20L);
            }
        }
        AvatarFrameManager.getInstance().requestFrameInfo();

        ensureAdProxy();
        refreshAd();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view tree in code: rootLayout holds headParent (head layout plus shelf grid)
        // and the title bar emptyLayout. Selection and view mode are reset first so a new view
        // starts in Normal mode. initGridView needs headParent, and the title height is read
        // before the status bar adjustment for the head but after it for the title bar.
        BookshelfManager.getInstance().clearBooks();
        BookshelfManager.getInstance().setViewMode(ShelfMode.Normal);

        registerFreeModeReceiver();
        firstCreate = true;

        rootLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootParams);

        backgroundLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams backgroundLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        backgroundLayout.setLayoutParams(backgroundLayoutParams);

        headParent = new ViewShelfHeadParent(getActivity());
        FrameLayout.LayoutParams headParentLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        headParent.setLayoutParams(headParentLp);
        headParent.setScrollListener(headExpandListener);
        headParent.init(getActivity());
        headParent.setScrollEnabled(false);
        rootLayout.addView(headParent, headParentLp);

        initGridView();

        // Title bar, edit bar and head heights in pixels from resources.
        firstVisibleIndex = getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height);
        editBarHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_editbar_height);
        dragTargetIndex = BookSHUtil.getHeadLayoutHeight();

        ViewHeadLayout headLayout = new ViewHeadLayout(getActivity());
        // Head layout height is head height plus title bar height plus default top padding; e.g.
        // 300 + 150 + 24 = 474 px.
        FrameLayout.LayoutParams headLayoutLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dragTargetIndex + firstVisibleIndex + getResources().getDimensionPixelOffset(R.dimen.bookshelf_default_top_padding));
        headLayout.setLayoutParams(headLayoutLp);
        headParent.addView(headLayout, headLayoutLp);
        headParent.setHeadLayout(headLayout);
        headParent.setGridView(gridShelf);
        gridShelf.setBackgroundDrawable(APP.getResources().getDrawable(R.drawable.theme_statusbar_background_bookshelf));

        //标题栏
        emptyLayout = new RelativeLayout(APP.getAppContext());
        // Search icon: a square of title bar height at the bottom right of the title bar.
        RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(firstVisibleIndex, firstVisibleIndex);
        lay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lay.rightMargin = GRID_ITEM_PADDING;
        lay.bottomMargin = Util.dipToPixel2(getActivity(), 12);
        backIcon = new ImageView(APP.getAppContext());
        backIcon.setImageResource(R.drawable.title_bar_icon_search);
        backIcon.setColorFilter(APP.getResources().getColor(R.color.theme_big_title_color), PorterDuff.Mode.SRC_ATOP);
        backIcon.setOnClickListener(viewClickListener);
        backIcon.setPadding(GRID_VERTICAL_PADDING / 2, GRID_VERTICAL_PADDING, GRID_VERTICAL_PADDING, GRID_VERTICAL_PADDING / 2);
        emptyLayout.addView(backIcon, lay);

        // Play-trends view, 56 dp from the right edge, just left of the search icon.
        lay = new RelativeLayout.LayoutParams(firstVisibleIndex, firstVisibleIndex);
        lay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lay.bottomMargin = Util.dipToPixel2(getActivity(), 8);
        lay.rightMargin = Util.dipToPixel2(APP.getAppContext(), 56);
        playTrendsView = new PlayTrendsView(getActivity());
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf);
        int space = getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad);
        int height = getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long);
        playTrendsView.setViewCustom(height, space, itemWidth);
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(APP.getResources().getColor(R.color.theme_big_title_color));
        playTrendsView.setPadding(GRID_VERTICAL_PADDING, GRID_VERTICAL_PADDING, GRID_VERTICAL_PADDING / 2, GRID_VERTICAL_PADDING);
        emptyLayout.addView(playTrendsView, lay);
        AudioPlayEntryUtils.addView(playTrendsView);
        //返回键，默认隐藏
        backIcon2 = new ImageView(APP.getAppContext());
        backIcon2.setImageResource(R.drawable.bookshelf_back);
        backIcon2.setOnClickListener(viewClickListener);
        backIcon2.setColorFilter(APP.getResources().getColor(R.color.theme_big_title_color), PorterDuff.Mode.SRC_ATOP);
        lay = new RelativeLayout.LayoutParams(Util.dipToPixel(getResources(), 54),
                Util.dipToPixel(getResources(), 27));
        lay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lay.bottomMargin = Util.dipToPixel2(getActivity(), 15);
        emptyLayout.addView(backIcon2, lay);
        backIcon2.setVisibility(View.GONE);
        FrameLayout.LayoutParams lay2;
        // A transparent status bar adds its height to the title bar, to its top padding and to the
        // grid's header offset, so content starts below it.
        if (isTransparentStatusBarAble()) {
            firstVisibleIndex += Util.getStatusBarHeight();
            emptyLayout.setPadding(emptyLayout.getPaddingLeft(),
                    emptyLayout.getPaddingTop() + Util.getStatusBarHeight(),
                    emptyLayout.getPaddingRight(),
                    emptyLayout.getPaddingBottom()
            );
            gridShelf.setHeaderOffset(gridShelf.getExtraHeight() + Util.getStatusBarHeight());
        }
        lay2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                firstVisibleIndex);
        lay2.gravity = Gravity.TOP;
        rootLayout.addView(emptyLayout, lay2);

        digestLayout = headParent.findViewById(R.id.bookshelf_sign);
        digestLayout.refresh(7);
        digestLayout.setClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Util.inQuickClick()) {
                    return;
                }

                forwardDigestClick(BookShelfFragment.this, v);
            }
        });
        applyTheme();
        autoShowGuide();
        ShelfItemMigrator.ensureShelfItems(true);
        // With head recommendation on in Normal mode the head opens; otherwise it rests at scroll
        // 0.
        if (digestController.isHeadRecommendEnabled() && editMode == ShelfMode.Normal) {
            gridShelf.smoothScrollToPosition(0);
            headParent.setShelfEnabled(true);
            headParent.openShelf();
        } else {
            headParent.scrollTo(0, 0);
        }

        setScrollListener();
        updateBackground();
        addJumpToStoreView();
        return rootLayout;
    }

    /**
     * 书架标签被点击：位于顶部时刷新，否则滚回顶部
     */
    private void onRefreshTabClick() {
        // At the top and not already refreshing: needs a network, shows the refresh hint and
        // starts the chapter update, whose answer arrives as message 116 and clears isEditing.
        // Otherwise the grid scrolls to the top. The event records refresh or top as act_type.
        Map<String, String> map = new ArrayMap<>();
        map.put("page_type", "tab_bar");
        map.put("cli_res_type", "fn_tab");
        map.put("cli_res_id","0");
        if (gridShelf.isAtTop() && !isEditing) {
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.reminder_update_fail);
                return;
            }
            isEditing = true;
            //更新提示
            if (emptyView == null) {
                emptyView = View.inflate(getActivity(), R.layout.bookshelf_refresh_layout, null);
                animatedView = emptyView.findViewById(R.id.bookshelf_refresh_load_container);
                hintText = emptyView.findViewById(R.id.bookshelf_refresh_result_text);
            }
            // The hint is reattached only when detached; the loading container shows and the
            // result text waits for the answer.
            if (emptyView.getParent() == null) {
				animatedView.setVisibility(View.VISIBLE);
				hintText.setVisibility(View.GONE);
                emptyLayout.addView(emptyView);
            }
            //更新数据
            ChapterUpdater.getInstance().setIncludeMagazine(true);
            ChapterUpdater.getInstance().checkChapterUpdates();
            FreeLimitManager.getInstance().requestAllFree(false); // 限免状态一天问一次
            map.put("act_type","refresh");
            updateJumpToStoreVisibility();
        } else {
            gridShelf.smoothScrollToPosition(0);
            map.put("act_type","top");
        }
        BEvent.clickEvent(map,true,null);
    }

    /**
     * 执行搜索
     */
    private void onSearchClicked() {
        // In an edit mode the search icon finishes editing, unless the menu dialog shows; in
        // Normal mode it opens the search plugin.
        if (editMode == ShelfMode.Edit_Normal || editMode == ShelfMode.Eidt_Drag) {
            //编辑模式
            if(isTopPanelShown())
                return;
            notifyListeners(null, false);
        } else {
            ClickStatHelper.report("search", "", "", "", "", "");
            PluginFactory.launchSearchPlugin(getActivity(), 1);
        }
    }

    private void stopCurrentPlay() {
        // Stops shelf playback on resume when a helper exists and something plays.
        if (bookShelfHelper != null && PlayStateUtil.isPlaying()) {
            bookShelfHelper.stopPlay();
        }
    }

    private void releaseCoverBitmap() {
        // The image view drops the bitmap before it is recycled, so it cannot draw a recycled
        // bitmap.
        coverImage.setImageBitmap(null);
        if (coverBitmap != null) {
            if (!coverBitmap.isRecycled()) {
            	coverBitmap.recycle();
            }
            coverBitmap = null;
        }
    }

    private void refreshTitle() {
        // Only for a shown folder grid: select-all text and title follow the grid's folder.
        ViewGridFolder grid = getCurrentFolderView();
        if (grid != null && grid.isShown()) {
            updateSelectAllButton();
            updateFolderTitle(grid.getFolderName());
        }
    }

    private void updateSelectAllButton() {
    	if (selectAllText == null) {
    		return ;
    	}
        // Select-all shows only in edit modes; its text follows whether the folder adapter has
        // every book selected.
        if (editMode == ShelfMode.Edit_Normal || editMode == ShelfMode.Eidt_Drag) {
            selectAllText.setVisibility(View.VISIBLE);
            BookImageFolderAdapter adapter = getFolderAdapter();
            if (adapter != null) {
                if (adapter.allSelected()) {
                    selectAllText.setText(R.string.public_cancel_select_all);
                } else {
                    selectAllText.setText(R.string.public_select_all);
                }
            }
        } else {
            selectAllText.setVisibility(View.GONE);
        }
    }

    private void applyStatusBarLayout() {
    	// The host's status bar view is rebuilt with errors ignored. The head is reinitialized,
    	// the grid's header offset recomputed with the status bar height when transparent, and the
    	// digest's bottom part hidden in free mode 1.
    	try {
			if (getActivity() != null && getActivity() instanceof ActivityBookShelf) {
				ActivityBookShelf activity = (ActivityBookShelf) getActivity();
				activity.initStatusBarView();
			}

		} catch (Throwable e) {
		}
        int currentMode = FreeControl.getInstance().getCurrentMode();
        headParent.init(getActivity());
        if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            gridShelf.refreshHeaderOffset();
            gridShelf.setHeaderOffset(gridShelf.getExtraHeight() + Util.getStatusBarHeight());
        } else {
            gridShelf.refreshHeaderOffset();
            gridShelf.setHeaderOffset(gridShelf.getExtraHeight());
        }

        if (currentMode == 1) {
            digestLayout.setBottomVisibility(View.GONE);
        } else {
            digestLayout.setBottomVisibility(View.VISIBLE);
        }
    }

    private void scheduleDelayedRefresh() {
        // Only while shown; one second later the read time is uploaded when the network is up.
        if (isShowing()) {
            final Handler handler = getHandler();
            (handler == null ? new Handler() : handler).postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!NetworkDiagnoser.isNetworkUnavailable()) {
                    	digestController.requestReadTime(true);//提交阅读时间
                    }
                }
            }, 1000L);
        }
    }

    @Override
    public View findViewById(int id) {
        // Searches the fragment's own root rather than the activity's window.
        return rootLayout.findViewById(id);
    }

    @Override
    public void onDestroy() {
        // Releases the sign manager, the audio listener and the broadcast receiver set up in
        // onCreate and onCreateView.
        digestController.destroy(getActivity());
        //卸载AudioPlayer监听
        VoicePlayer.getInstance().removeListener(shelfListener);
        unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Removes the play-trends view added to AudioPlayEntryUtils in onCreateView.
        AudioPlayEntryUtils.removeView(playTrendsView);
        super.onDestroyView();
    }

    @Override
    public boolean onMenuOpened() {
        // Open panels consume the menu key without any action.
        if (folderOnlyView != null && folderOnlyView.isShown())
            return true;
        if (bookshelfFolderLayout != null && bookshelfFolderLayout.isShown())
            return true;
        if (moveToBar != null && moveToBar.isShown())
            return true;

        // The head is fully pulled down when its scroll equals -headHeight; the menu key then
        // scrolls it back. Otherwise it opens the shelf menu.
        if (headParent.getScrollY() == -ViewShelfHeadParent.headHeight) {
            headParent.animateScrollTo(0);
        } else {
            toggleTopPanel(true);
        }
        return true;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Multi-window changes the 60 dp or 120 dp top margin of the drawer and the move panel.
        updateFolderLayout();
        updateContentMargin();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bannerHelper != null) {
            bannerHelper.pause();
        }
        // A shown refresh hint is torn down: its animation stops, the pending tip removal is
        // dropped, isEditing clears so the next tab tap can refresh, and the hint is discarded to
        // be inflated again.
        if (emptyView != null && emptyView.getParent() != null && emptyLayout != null) {
            if (animatedView != null)
                animatedView.clearAnimation();
            if (removeFloatingViewTask != null)
                getHandler().removeCallbacks(removeFloatingViewTask);
            isEditing = false;
            emptyLayout.removeView(emptyView);
            emptyView = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A pulled head with a changed digest redraws the calendar block; a missing digest layout
        // ends onResume at this point.
        if (headParent != null) {
            if (headParent.isPulled() && BookshelfSignManager.getInstance().hasDigestChanged()) {
                if (digestLayout == null) return;
                //如果日历改变，重新绘制日历块
                digestLayout.refresh(1);
            }
        }

        // Resume work in order: database open, ads refreshed and loaded, shelf and open folder
        // reloaded, open and animation flags cleared, playback stopped, digest refreshed, banner
        // resumed.
        DBAdapter.getInstance().open();
        refreshAd();
        loadAd();

        LOG.time("changeCursor");
        reloadShelf();
        LOG.time("changeCursor2");
        if (bookshelfFolderLayout != null && bookshelfFolderLayout.getVisibility() == View.VISIBLE) {
            loadFolderBooks(className, true);
        }

        folderOpened = false;
        isAnimating = false;
        stopCurrentPlay();
        lastSortType = 0;
        digestController.refreshDigest(false);
        if (bannerHelper != null) {
            bannerHelper.resume();
        }
        // A pending select-all flag from BookshelfManager is consumed; a showing detail dialog is
        // closed and reopened when books are selected.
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
        // The status bar layout runs once per created view, on its first resume.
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
        if (openBookView != null) {
            openBookView.clearAnimation();
            openBookView.setVisibility(View.INVISIBLE);
        }
    }

    private void ensureImageView() {
        // Created hidden with FIT_START so the top-third snapshot sits at the top; attached to
        // rootLayout whenever detached, since showCoverImage(false) removes it.
        if (null == coverImage) {
            coverImage = new ImageView(getActivity());
            coverImage.setScaleType(ImageView.ScaleType.FIT_START);
            coverImage.setVisibility(View.GONE);
        }
        if (coverImage.getParent() == null) {
            rootLayout.addView(coverImage, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * 初始化Ad
     */
    private boolean ensureAdBook() {
        // Returns true when the ad view was made or the ad placeholder row inserted. The row uses
        // the fixed path "Ad_Book_Path" that removeAdBook deletes, and it is inserted only when
        // the query finds none.
        boolean changed = false;
        if (null == adView) {
            adView = adProxy.getAdView("BOOKSHELF",
                    getActivity(), getHandler());
            changed = true;
        }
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
        // The adapter receives the ad view only while it has none.
        if (adapter != null && adapter.getAdView() == null && adView != null) {
            adapter.setAdView(adView);
        }
        return changed;
    }

    /**
     * 初始化可左右翻转的文件夹说在的view
     */
    private void initFolderView() {
        // Inflates the drawer and binds its parts: select-all label, folder title, name input,
        // input row, name icon and title. selectAllText and folderNameText become aliases of
        // selectAllBtnDrag and dragTopName. Needs an activity and a root group.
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
        selectAllText = selectAllBtnDrag = bookshelfFolderLayout.findViewById(R.id.tv_folder_select_all);
        selectAllBtnDrag.setOnClickListener(viewClickListener);
        selectAllBtnDrag.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.white_selector)));
        folderNameText = dragTopName = bookshelfFolderLayout.findViewById(R.id.tv_folder_name);
        dragTopName.setOnClickListener(viewClickListener);
        classNameEdit = bookshelfFolderLayout.findViewById(R.id.etv_folder_name);
        classNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        //抽屉顶部右侧展开的分类名称的输入框
        bottomBar2 = bookshelfFolderLayout.findViewById(R.id.ll_folder_name);
        headerView = bookshelfFolderLayout.findViewById(R.id.iv_folder_name);
        bookshelfFolderLayout.setTouchOutsideListener(frameClickListener);
        selectedBooksTitle = bookshelfFolderLayout.findViewById(R.id.title_selected_books);

        // The title takes the edit bar height, with status bar padding on top when the status bar
        // is transparent.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, editBarHeight);
        selectedBooksTitle.setLayoutParams(lp);
        if (isTransparentStatusBarAble()) {
            selectedBooksTitle.setPadding(selectedBooksTitle.getPaddingLeft(),
                    Util.getStatusBarHeight(), selectedBooksTitle.getPaddingRight(),
                    selectedBooksTitle.getPaddingBottom());
        }
        dragLayout = bookshelfFolderLayout.findViewById(R.id.bookshelf_folder_ll);
        //重置抽屉的边距
        updateFolderLayout();
        // With the move bar visible, the drawer goes just below it in z-order.
        if (moveToBar != null && moveToBar.getVisibility() == View.VISIBLE && rootView.indexOfChild(moveToBar) >= 0) {
            rootView.addView(bookshelfFolderLayout, rootView.indexOfChild(moveToBar));
        } else {
            rootView.addView(bookshelfFolderLayout);
        }
        //初始化数目
        updateEditTitle(BookshelfManager.getInstance().getBookCount());
    }

    private void setScrollListener() {
        // Scroll listener, installed through the pause-on-scroll helper, that keeps three overlays
        // in step with the grid.
        APP.setPauseOnScrollListener(gridShelf, new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Top of the first visible child; 0 when the grid is empty.
                int scrollTop = view.getChildAt(0) == null ? 0 : view.getChildAt(0).getTop();
                if (getDragView(BookShelfFragment.this) != null) {
                    // Drag view offset: y = -top + firstVisiblePosition × cached item height +
                    // extra height, clamped at 0; e.g. top -40, position 0 and extra 20 give 60,
                    // so the view moves up 60 px.
                    int dragviewY = -scrollTop
                            + view.getFirstVisiblePosition()
                            * BookImageView.cachedHeight
                            + getGridShelf(BookShelfFragment.this).getExtraHeight();
                    if (dragviewY < 0) {
                        dragviewY = 0;
                    }
                    getDragView(BookShelfFragment.this).setTranslationY(-dragviewY);
                }
                int childTop = scrollTop >= 0 ? scrollTop : 0;
                if (getShelfHeadParent(BookShelfFragment.this).getScrollY() >= 0) {
                    // Title bar offset while the head is not pulled and the first item is visible:
                    // ratio = (paddingTop - childTop) / editBarHeight, clamped to [0,
                    // titleBarHeight / editBarHeight]. Example: padding 300, childTop 260, edit
                    // bar 100, title 150 give 0.4 within [0, 1.5], so the title moves up 40 px.
                    // With another first item the last offset stays.
                    if (firstVisibleItem == 0) {//第一项
                        float toTop = (getGridShelf(BookShelfFragment.this).getPaddingTop() - childTop) * 1.0f
                                / getEditBarHeight(BookShelfFragment.this);
                        float defaultToTop = (1.0f * getTitleBarHeight(BookShelfFragment.this))
                                / (1.0f * getEditBarHeight(BookShelfFragment.this));
                        float offsetRatio = Math.max(0, Math.min(toTop, defaultToTop));
                        setHeaderOffset(BookShelfFragment.this, -offsetRatio * getEditBarHeight(BookShelfFragment.this));
                    }
                } else {
                    // A pulled head puts the title bar back at 0.
                    setHeaderOffset(BookShelfFragment.this, 0);
                }
                if (getContentLayout(BookShelfFragment.this) != null) {
                    // The move panel content moves up by the scroll offset, clamped to [0, its own
                    // height].
                    int scrollOffset = Math.max(0, computeScrollOffset());
                    int contentHeight = getContentLayout(BookShelfFragment.this).getHeight();
                    scrollOffset = Math.min(scrollOffset, contentHeight);
                    forwardHeadOffset(BookShelfFragment.this, (float) -scrollOffset);
                }
            }
        });
    }

    /**
     * 初始化书架GridView
     */
    private void initGridView() {

        // Grid setup: -1 columns is GridView.AUTO_FIT, children and padding are not clipped so
        // covers can draw past their cells, and the fragment's click, long-click and change
        // listeners are attached. The adapter goes into both adapter and bookAdapter. Pull refresh
        // runs onCursorChanged(true), which marks the data dirty and reloads at once.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        gridShelf = new ViewGridBookShelf(getActivity());
        gridShelf.setLayoutParams(params);

        gridShelf.setCacheColorHint(0);
        gridShelf.setClipChildren(false);
        gridShelf.setClipToPadding(false);

        gridShelf.setColumnWidth(IreaderApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_item_with));
        gridShelf.setFadingEdgeLength(0);
        gridShelf.setHorizontalSpacing(IreaderApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.bookshelf_gridview_item_horizontalSpacing));
        gridShelf.setSelector(R.color.transparent);

        gridShelf.setNumColumns(-1);

        gridShelf.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridShelf.setFastScrollEnabled(false);
        gridShelf.setOverScrollMode(View.OVER_SCROLL_NEVER);
        gridShelf.setBookShelfFragment(this);
        gridShelf.setDispatchDrawListener(drawListener);
        gridShelf.setBookClickListener(bookClickListener);
        gridShelf.setBookLongClickListener(longClickListener);
        gridShelf.setShelfChangeListener(operationCallback);
        gridShelf.setScrollingCacheEnabled(false);
        gridShelf.setVerticalScrollBarEnabled(false);
        gridShelf.setHorizontalScrollBarEnabled(false);
        gridShelf.setHeadParent(headParent);
        adapter = bookAdapter = new BookShelfAdapter(getActivity(), this);
        gridShelf.setAdapter(adapter);
        gridShelf.setOnRefreshListener(new OnGridRefreshListener() {
            @Override
            public void onRefresh() {
                onCursorChanged(true);
            }
        });
        headParent.addView(gridShelf, params);
    }

    private void trackCalendarClick() {
        // Reports a click on the digest calendar.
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
        // Top margin 60 dp in multi-window mode, 120 dp otherwise; the panel sits at the bottom
        // and wraps its content.
        if (dragLayout != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            lp.topMargin = Util.dipToPixel(APP.getAppContext(), APP.isInMultiWindowMode ? 60 : 120);
            dragLayout.setLayoutParams(lp);
        }
    }

    /**
     * 收起分类名称输入框并刷新书架
     */
    private void resetEditMode() {
        // Order: collapse the input, save the rename, restore select-all in edit modes, reload.
        hideFolderNameLayout();
        renameClass();
        if (editMode == ShelfMode.Edit_Normal || editMode == ShelfMode.Eidt_Drag) {
            selectAllBtnDrag.setVisibility(View.VISIBLE);
        }
        reloadShelf();
    }

    private void updateHeadScrollable() {
        // Passes true in Normal mode and false in either edit mode.
        if (editMode != ShelfMode.Normal) {
            headParent.setHeadDimmed(false);
        } else {
            headParent.setHeadDimmed(true);
        }
    }

    // 显示打开动画
    private void showOpenBookView() {
        // The first call creates the overlay and attaches it to the root group at full size; later
        // calls only make it visible.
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
        // Skipped while a queued dialog shows, both now and after the 800 ms delay. The start
        // point comes from the animating cover; under time sort the opened book is now first, so
        // it takes the first book view's x and the grid's top y. The status bar height is added
        // when not transparent.
        if (rootLayout == null) {
            return;
        }
        if (DialogQueue.getInstance().isShowing()) return;
        rootLayout.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (DialogQueue.getInstance().isShowing()) return;
                int[] pos = forwardItemPosition(BookShelfFragment.this, getBookCover(BookShelfFragment.this));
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
                pos[1] = isTransparentStatusBarAble() ? pos[1] : pos[1] + Util.getStatusBarHeight();
                OpenBookView bookView = getOpenBookView(BookShelfFragment.this);
                if (bookView != null) {
                    bookView.setFirstPoint(new Point(pos[0], pos[1]));
                }
            }
        }, 800L);
    }

    /**
     * 删除文件已不存在的书籍及其缓存
     */
    private void removeInvalidBooks() {
        // Scans hidden-book rows and deletes each whose file is missing; downloaded cartoons,
        // types 26 and 27, the net placeholder and books still downloading are kept. The row,
        // file, cover, chapter list, chapter cache and cached prefs go. Edit mode is left at the
        // end, and the cursor is closed whatever happens.
        Cursor currentCursor = null;
        try {
            currentCursor = new HiddenBookQuery().queryHiddenBooks();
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
                    DBAdapter.getInstance().deleteBook(bookPath);
                    FILE.delete(bookPath);
                    FILE.delete(coverPath);
                    FILE.delete(PATH.getChapListPathName_New(bookId));
                    FILE.clearChapCache(bookId);
                    OpenModeCache.getInstance().remove(String.valueOf(bookId));
                    TmpBookPrefs.getInstance().remove(String.valueOf(bookId));
                }
            }
            setEditState(ShelfMode.Normal, null, null);

        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(currentCursor);
        }
    }

    /**
     * 删除AdBook
     */
    private boolean removeAdBook() {
        // A deleted row also removes the marked item from CloudSyncManager.
        boolean isDelSuc = DBAdapter.getInstance().deleteBook("Ad_Book_Path");
        if (isDelSuc) {
            CloudSyncManager.getInstance().removeMarkedItem();
        }
        return isDelSuc;
    }

    private void hideFolderNameLayout() {
        // Only when the input row shows: the panel click set in showSearchBar goes away, the text
        // watcher is removed, the row scales out over 200 ms, and the keyboard hides once the
        // scale ends.
        if (bottomBar2 != null && bottomBar2.getVisibility() == View.VISIBLE) {
            dragLayout.setOnClickListener(null);// 取消关闭事件
            classNameEdit.removeTextChangedListener(inputWatcher);
            dragTopName.setVisibility(View.VISIBLE);
            bottomBar2.setVisibility(View.INVISIBLE);
            ViewAnimations.animateScale(bottomBar2, 1f, 0f, 1f, 1f, 200L, false, new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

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
        // Posted, so the dismissal runs on the handler's thread.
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
        // Only in edit modes and with no menu dialog; leaves edit mode and reports the finish.
        if (editMode == ShelfMode.Edit_Normal || editMode == ShelfMode.Eidt_Drag) {
            if (isTopPanelShown()) {
                return;
            }
            notifyListeners(null, false);
            ClickStatHelper.report("finish", "", "", "", "", "edit");
            BEvent.event("edit_finish");
        }
    }

    private void captureBlurBackground() {
        // Draws the top third of the root into a new bitmap and blurs it with radius 20 into
        // coverBitmap; e.g. a 1080 × 1920 root gives a 1080 × 640 snapshot. Drawing caches of the
        // first two rows are destroyed first, and the old bitmap is released.
        if (rootLayout == null || gridShelf == null) {
            return;
        }
        final int w = rootLayout.getMeasuredWidth();
        final int h = rootLayout.getMeasuredHeight() / 3;
        releaseCoverBitmap();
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
        // Child 0 when it is a book view; otherwise child 1, the slot after the ad.
        View child = gridShelf.getChildAt(0);
        if (child instanceof BookImageView) {
            return (BookImageView) child;
        }

        if (gridShelf.getChildCount() > 1) {
            child = gridShelf.getChildAt(1);
            return (BookImageView) child;
        }
        return null;
    }

    private BookImageFolderAdapter getFolderAdapter() {
        GridView view = getCurrentFolderView();
        if (view != null) {
            return (BookImageFolderAdapter) view.getAdapter();
        }
        return null;
    }

    private ViewGridFolder getCurrentFolderView() {
        // Pages carry their position as id; the found grid gets the fragment bound.
        if (folderPager != null) {
            int index = folderPager.getCurrentItem();
            ViewGridFolder result = folderPager.findViewById(index);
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
        // Walks the selection: the first book's extra sets the type; a shelf-type type accepts
        // only shelf-type extras, and any other type needs equal extras. Example: extras A, A give
        // A; A then a shelf type gives null. An empty selection also gives null.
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
        // ActivityBookShelf uses its own content group; a delegate or any other host activity
        // (the shelf embedded through IreaderApi) uses the window's android.R.id.content.
        ViewGroup vg = null;
        // Host lookup for where panels and bars are attached.
        if (getActivity() instanceof ActivityBookShelf) {
            vg = ((ActivityBookShelf) getActivity()).getContainer();
        } else if (getActivity() != null && getActivity().getWindow() != null
                && getActivity().getWindow().getDecorView().getRootView() instanceof ViewGroup) {
            vg = getActivity().getWindow().getDecorView().getRootView().findViewById(android.R.id.content);
        }
        return vg;
    }

    private void ensureAdProxy() {
        if (adProxy == null) {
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
        // Also runs before getAdView returns, so the placeholder row follows the current ad
        // switch.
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
        // Built once; contentLayout and shelfBgView point into it for showShelfPanel and
        // hideShelfPanel, and the title bar and new-folder icon click through viewClickListener.
        if (folderOnlyView != null)
            return;
        folderOnlyView = (BookShelfFrameLayout) ((LayoutInflater) APP
                .getAppContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.bookshelf_folder_only, null, false);
        folderOnlyLayout = folderOnlyView.findViewById(R.id.bookshelf_folder_only_ll);
        folderCoverView = folderOnlyView.findViewById(R.id.move_to_folder_view_bg);
        shelfBgView = folderCoverView; // showShelfPanel/hideShelfPanel 淡入淡出的背景和滑动的面板
        contentLayout = folderOnlyLayout;
        moveToBarTitle = folderOnlyView.findViewById(R.id.title_selected_books);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, editBarHeight);
        moveToBarTitle.setLayoutParams(lp);
        if (isTransparentStatusBarAble()) {
            moveToBarTitle.setPadding(moveToBarTitle.getPaddingLeft(), Util.getStatusBarHeight()
                    , moveToBarTitle.getPaddingRight(), moveToBarTitle.getPaddingBottom());
        }
        folderOnlyView.setTouchOutsideListener(frameClickListener);
        classBarLayout = folderOnlyLayout.findViewById(R.id.folder_only_top_bar);
        classBarLayout.setOnClickListener(viewClickListener);
        newFolderIcon = classBarLayout.findViewById(R.id.folder_only_new_folder); // 新建分类
        newFolderIcon.setOnClickListener(viewClickListener);

    }

    private void updateEditBar() {
        // Only in edit modes: the select-all title is disabled with no items, and shows the cancel
        // text when every item is selected.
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
                // Example: 5 items with 6 selected books in drag mode count as all selected.
                isSelectAll = BookshelfManager.getInstance()
                        .countBooks() == itemCount + 1;
            }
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
        // Shows the button only on an empty shelf without an ad; getAdView refreshes the ad row
        // first.
        if (CloudSyncManager.getInstance().getItemCount() <= 0 && getAdView() == null) {
            Util.showViews(findViewById(R.id.id_jump_to_bookstore));
        } else {
            Util.hideView(findViewById(R.id.id_jump_to_bookstore));
        }
    }

    public static int getViewPosition(BookShelfFragment fragment, View source) {
        return fragment.getBookViewX(source);
    }

    private void updateShelfBackground() {
        // A gradient theme gets a colored root and the background layout at index 0 below the
        // status bar; other themes get a transparent root without it.
        if (APP.getResources().getBoolean(R.bool.theme_window_background_gradient)) {
            ThemeUtil.setViewBackground(backgroundLayout);
            rootLayout.setBackgroundColor(getResources().getColor(R.color.theme_window_background_color));
            if (backgroundLayout.getParent() == null) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                if (isTransparentStatusBarAble()) {
                    lp.topMargin = Util.getStatusBarHeight();
                }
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
        // Binds the drawer's name icon and input: losing focus while the input shows hides the
        // keyboard, saves the rename and collapses the row; the frame intercepts touches while the
        // input has focus.
        headerView.setOnClickListener(viewClickListener);

        classNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && BookShelfFragment.getSearchContainer(BookShelfFragment.this) != null
                        && BookShelfFragment.getSearchContainer(BookShelfFragment.this).isShown()) {
                    UiUtil.hideVirtualKeyboard(BookShelfFragment.this.getActivity(),
                            BookShelfFragment.getClassNameEdit(BookShelfFragment.this));
                    BookShelfFragment.saveClassName(BookShelfFragment.this);
                    BookShelfFragment.this.exitSearch();
                }
                if (BookShelfFragment.getOverlayFrame(BookShelfFragment.this) != null) {
                    BookShelfFragment.getOverlayFrame(BookShelfFragment.this).setIntercepting(hasFocus);
                }
            }
        });

        classNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go, Done or an Enter key saves through submitSearch; every editor action is
                // consumed.
                if (actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_NULL) {
                    BookShelfFragment.submitSearch(BookShelfFragment.this);
                }
                return true;
            }
        });

    }

    public static void accessRefreshShelf(BookShelfFragment fragment, boolean animOnly) {
        fragment.refreshBookShelf(animOnly);
    }

    /**
     * Moves the folder pager to the given page first (ignored when out of range), then rebinds it.
     */
    private void refreshFolder(int index) {
        if (folderPager != null && folderPager.getAdapter() != null && index >= 0
                && index < folderPager.getAdapter().getCount() && folderPager.getCurrentItem() != index) {
            folderPager.setCurrentItem(index, false);
        }
        refreshFolder();
    }

    private void refreshFolder() {
        // Rebinds the current folder grid: className follows the page, listeners point at the
        // fragment, and edit mode is on only for Edit_Normal, with a redraw.
        ViewGridFolder gridView = getCurrentFolderView();
        if (gridView != null) {
            className = gridView.getFolderName();
            gridView.setTextListener(folderListener);
            gridView.setDragEndListener(dragListener);
            gridView.setLongPressListener(longClickListener);
            gridView.setBookClickListener(bookClickListener);
            BookImageFolderAdapter adapter = (BookImageFolderAdapter) gridView.getAdapter();
            adapter.setSelectListener(adapterListener);
            if (BookshelfManager.getInstance().getViewMode() == ShelfMode.Edit_Normal) {
                gridView.setEditMode(true);
                adapter.notifyDataSetChanged();
            } else {
                gridView.setEditMode(false);
            }
        }
        updateSelectAllButton();
    }

    public static boolean setShelfLoaded(BookShelfFragment fragment, boolean value) {
        fragment.shelfLoaded = value;
        return value;
    }

    private void addJumpToStoreView() {
        digestLayout.setVisibility(View.VISIBLE);

        // Jump-to-store button that dims to 0.8 alpha while pressed.
        TextView headRightTxt = new TextView(getContext()) {
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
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
                // Leaves edit mode first, then switches to the store tab.
                BookShelfFragment fragment = BookShelfFragment.this;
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
        // This rounded drawable replaces the red color set above.
        headRightTxt.setBackgroundDrawable(DrawableUtils.createRoundedRectDrawable(0, 0,
                Util.dipToPixel(getContext(), 22.33f), getResources().getColor(R.color.color_common_accent)));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.topMargin = firstVisibleIndex;
        headParent.addView(headRightTxt, lp);
        // Starts hidden; updateJumpToStoreVisibility decides right after.
        Util.hideView(headRightTxt);
        updateJumpToStoreVisibility();
    }

    public static void forwardBookViewAction(BookShelfFragment fragment, BookInfo info) {
        fragment.tryOpenBook(info);
    }

    private void updateBackground() {
        updateShelfBackground();
    }

    public static void accessToggleEditPanel(BookShelfFragment fragment, boolean show) {
        fragment.toggleEditPanel(show);
    }

    /*过滤广告的所有条件*/
    private boolean tryShowAdBook() {
        // Inserts the placeholder only when ads are on; returns whether anything changed.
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
        // Removes the placeholder only when ads are off; returns whether a row was deleted.
        if (!AdUtil.isShowAd(adProxy, "BOOKSHELF")) {
            return removeAdBook();
        }
        return false;
    }

    public static void accessToggleBottomPanel(BookShelfFragment fragment, boolean show) {
        fragment.toggleBottomPanel(show);
    }

    private void sendRefreshMessage() {
        // Posts message 1028756 with arg1 1 to the fragment handler.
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
        // Each step scrolls the head down by GRID_HORIZONTAL_PADDING and reposts message 70100
        // after 10 ms. Example with a 24 px step: -60, -36, -12, then -12 ≥ -24 snaps to 0,
        // clearing back handling and head dragging.
        int scrollY = headParent.getScrollY();
        if (scrollY < 0) {
            int step = GRID_HORIZONTAL_PADDING;
            if (scrollY >= -step) {
                headParent.scrollTo(0, 0);
                backHandled = false;
                headParent.dragging = false;
            } else {
                headParent.scrollBy(0, step);
                getHandler().sendEmptyMessageDelayed(70100, 10L);
            }
        }
    }

    private void finishAndScrollTop() {
        // Collapses the input, reloads data synchronously, then scrolls to the top after 300 ms.
        exitSearch();
        refreshBookShelf(true);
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
        // Ignored while the head is half pulled or back handling is set.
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
        // The cache is cleared now; the view is released and nulled on a later main-loop turn.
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
        // Toggles the open folder's books, choosing the direction by comparing the label with the
        // select-all text. Select adds every book and sets the folder cover's badge to the count;
        // unselect removes them and sets it to 0. Ignored while a drag view shows.
        if (isOverlayShown()) {
            return;
        }

        String text = selectAllText.getText().toString();
        CopyOnWriteArrayList<BookInfo> items = CloudSyncManager.getInstance().getFolder(className);
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        if (getResources().getString(R.string.public_select_all).equals(text)) {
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
        // Reported once for a new user; the preference flag blocks repeats.
        if (!Account.getInstance().isOldUser() && !SPHelper.getInstance().getBoolean("newuser_first_loadshelf", false)) {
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
        refreshAd();
        return adView;
    }

    public void applyTheme() {
        // Reloads the grid background, then adds or removes the shelf decoration per theme. A new
        // decoration is offset like the scroll listener does: -childTop + firstVisiblePosition ×
        // cached height + header offset, clamped at 0, and moved up by that much.
        gridShelf.loadBackground();
        headParent.invalidate();
        if (APP.getResources().getBoolean(R.bool.has_shelf_decoration)) {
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
                            + gridShelf.getFirstVisiblePosition() * BookImageView.cachedHeight
                            + gridShelf.getHeaderOffset();
                    int translation = offset >= 0 ? offset : 0;
                    decorationView.setTranslationY(-translation);
                }
            }
        } else {
            if (decorationView != null && decorationView.getParent() != null) {
                rootLayout.removeView(decorationView);
                decorationView = null;
            }
        }
        if (headParent.getHeadLayout() != null) {
            headParent.getHeadLayout().updateDecoration();
        }
    }

    public boolean isDragging() {
        // True when the shelf grid or the current folder grid shows its drag view.
        AbsViewGridBookShelf shelf = gridShelf;
        if (shelf != null) {
            ImageView view = shelf.dragView;
            if (view != null && view.isShown()) {
                return true;
            }
        }
        AbsViewGridBookShelf folderShelf = (View) getCurrentFolderView() instanceof AbsViewGridBookShelf
                ? (AbsViewGridBookShelf) (View) getCurrentFolderView() : null;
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

    public boolean isBottomBarVisible() {
        return bottomBar != null && bottomBar.isShown();
    }

    public boolean isOverlayShown() {
        // Only the folder grid's drag view counts here.
        AbsViewGridBookShelf folderShelf = (View) getCurrentFolderView() instanceof AbsViewGridBookShelf
                ? (AbsViewGridBookShelf) (View) getCurrentFolderView() : null;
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
        // Half pulled: negative but not the fully open -headHeight. Example with headHeight 400:
        // -150 is true, -400 and 0 are false.
        int scrollY = headParent.getScrollY();
        return scrollY < 0 && scrollY != -ViewShelfHeadParent.headHeight;
    }

    public void showMenuDialog() {
        // Builds a new gallery and dialog each call; the menu key is swallowed, and the gallery's
        // dismiss closes the dialog.
        detailDialogHelper = new BookDetailGallery(getActivity());
        currentDialog = ZYDialog.newDialog(getActivity())
                .setGravity(Gravity.BOTTOM).setContent(detailDialogHelper.getRootView())
                .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                    @Override
                    public boolean onKeyCallback(ZYDialog dlg, int keyCode, KeyEvent event) {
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
        // Only loose books with bookid 0, ordered by ext_txt3; each takes the next number from
        // ORDER_BASE. Example: three rows get ORDER_BASE to ORDER_BASE + 2, and ORDER_BASE + 3 is
        // returned.
        Cursor cursor = DBAdapter.getInstance()
                .execRawQuery(" select shelfItemId , shelfItemType , shelfItemClass , id , name , ext_txt3 from  (select * from shelfitem where shelfItemType == 1 )  a  left join booklist b  on shelfItemId == id where bookid == 0 order by ext_txt3");
        int order = DBAdapter.ORDER_BASE;
        if (cursor != null && cursor.getCount() > 0) {
            int idIndex = -1;
            while (cursor.moveToNext()) {
                if (idIndex == -1) {
                    idIndex = cursor.getColumnIndex("shelfItemId");
                }
                int shelfItemId = cursor.getInt(idIndex);
                DBAdapter.getInstance().updateShelfOrderById(shelfItemId, order);
                order++;
            }
        }
        Util.close(cursor);
        return order;
    }

    public void showEditBar() {
        // The first call builds the edit bar; later calls only re-show an INVISIBLE bar. The bar
        // slides down from above and the themed background fades out and hides.
        LinearLayout bar = editBar;
        Boolean hideAfter = true;
        if (bar == null) {
            editBar = new LinearLayout(APP.getAppContext());
            editBar.setOrientation(LinearLayout.VERTICAL);
            titleBar = new TitleBar(APP.getAppContext());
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
            // The count text starts from the current selection.
            int selectedCount = BookshelfManager.getInstance().getBookCount();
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
            // The bar goes right after classBarLayout in rootLayout; indexOfChild gives -1 when
            // classBarLayout is not a child, putting the bar at index 0. Its height adds 6 dp for
            // the shadow.
            int index = rootLayout.indexOfChild(classBarLayout);
            rootLayout.addView(editBar, index + 1,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            editBarHeight + Util.dipToPixel2(APP.getAppContext(), 6)));
            ViewAnimations.animateTranslate(editBar, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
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
                ViewAnimations.animateAlpha(backgroundLayout, 1.0f, 0.0f, animDuration, hideAfter, null);
            }
        } else if (bar.getVisibility() == View.INVISIBLE) {
            editBar.setVisibility(View.VISIBLE);
            ViewAnimations.animateTranslate(editBar, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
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
                ViewAnimations.animateAlpha(backgroundLayout, 1.0f, 0.0f, animDuration, hideAfter, null);
            }
        }
        // The decoration hides while editing.
        if (decorationView != null) {
            decorationView.setVisibility(View.GONE);
        }
    }

    public boolean isHeadViewActive()
    {
        // Side effect: a fully pulled head starts scrolling back and the answer is false;
        // otherwise true only at scroll 0.
        if (headParent.getScrollY() == -ViewShelfHeadParent.headHeight)
        {
            headParent.animateScrollTo(0);
            return false;
        }
        return headParent.getScrollY() == 0;
    }

    public void updateSelectionTitle()
    {
        // Needs the bottom bar; returns before it exists.
        if (bottomBar == null)
        {
            return;
        }

        int num = BookshelfManager.getInstance().getBookCount();
        int total = CloudSyncManager.getInstance().getItemCount();

        // Equal counts mean all selected, including 0 of 0.
        updateSelectAllTitle(num == total);

        BookshelfManager.getInstance().allSpecialOrUnread();

        updateEditTitle(num);

        updateSelectedCount(num);

        bottomBar.hideDeleteCount(num);

        if (mDeleteButton != null)
        {
            mDeleteButton.setText(num > 0 ? getResources().getString(R.string.fold_selected_num, Integer.valueOf(num)) : getResources().getString(R.string.selected_book));
        }
        // Every button except sort needs a selection.
        bottomBar.setEnabledExceptSort(bottomBar, num <= 0 ? false : true);
    }

    /**
     * Re-orders the shelf items and the books inside every folder on a worker thread.
     * Sort types: 1 by name, 2 folders first, 3 by last read time, 4 by name with local books first.
     */
    private void sortBookListOrShelf(final int sortType)
    {
        // Runs the database work off the UI thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // SQL per type; each lists shelf items (type 1) and folders (type 2) in the new
                // order. Type 4 first renumbers local loose books through resetBookOrder and
                // continues after them with online books and folders.
                String sql = "";
                int startOrder = DBAdapter.ORDER_BASE;
                if (sortType != 1)
                {
                    if (sortType != 2)
                    {
                        if (sortType != 3)
                        {
                            if (sortType == 4)
                            {
                                startOrder = resetBookOrder();
                                sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin  from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id where  case when shelfItemType = 1 then bookid != 0 else shelfItemType == 2 end  order by  sortpinyin ";
                            }
                        }
                        else
                        {
                            sql = " select shelfItemId , shelfItemType , shelfItemClass , id ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin , case when shelfItemType = 1 then  b.readlasttime else ( select readlasttime from booklist where class = shelfItemClass order by readlasttime desc  limit 1 offset 0 ) end as time  from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id order by  time desc , sortpinyin";
                        }
                    }
                    else
                    {
                        sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin  from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id order by shelfItemType desc  ,  sortpinyin ";
                    }
                }
                else
                {
                    sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin  from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id order by  sortpinyin ";
                }
                // Item orders and folder contents change in one transaction while holding the
                // DBAdapter lock.
                synchronized (DBAdapter.getInstance())
                {
                    DBAdapter.getInstance().beginTransaction();
                    updateShelfOrder(sql, startOrder);
                    sortFolderBooks(sortType);
                    DBAdapter.getInstance().setTransactionSuccessful();
                    DBAdapter.getInstance().endTransaction();
                }
                // Back on the UI thread: the busy flag clears and the shelf reloads, the progress
                // dialog closes and the grid scrolls to the top.
                BookShelfFragment.this.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BookShelfFragment.onSortFinished(BookShelfFragment.this);
                        BookShelfFragment.getProgressDialog(BookShelfFragment.this).dismissDialog();
                        gridShelf.smoothScrollToPosition(0);
                        mSorting = false;
                    }
                });
            }
        }).start();
    }

    public void reloadShelf()
    {
        // Reload without forcing a synchronous data reload.
        this.onCursorChanged(false);
    }

    public void scrollToLastItem()
    {
        // Animates the last visible child back into place.
        gridShelf.animateRestore(gridShelf.getChildCount() - 1, 0);
    }

    public int computeScrollOffset()
    {
        // Pixels scrolled: rows above × row height + hidden part of the first child + top padding.
        // Example: first position 8, 4 columns, 300 px rows, first child at -50 and padding 20
        // give 2 × 300 + 50 + 20 = 670.
        int row = gridShelf.getFirstVisiblePosition() / gridShelf.getNumColumns();
        View v = gridShelf.getChildAt(0);
        int offset = v != null ? 0 - v.getTop() : 0;

        return row * BookImageView.viewHeightPx + offset + gridShelf.getPaddingTop();
    }

    private void showMoveToFolder(int count)
    {
        // Closes menus and prepares the panel first. The folder query depends on the open folder:
        // none lists every folder; a shelf-type folder excludes three fixed classes; any other
        // excludes itself, with single quotes doubled. Only an open shelf-type folder turns off
        // animationFolder.
        closeMenus();
        resetFolderPanel();
        String currentFolder = getCurrentOpenFolder();
        String sql = TextUtils.isEmpty(currentFolder) ? "select * from shelfitem where shelfItemType == 2 order by shelfItemOrder"
                : DBAdapter.isFolderTypeBookShelf(currentFolder)
                ? "select * from shelfitem where shelfItemType == 2 and shelfItemClass != '\u5168\u90e8\u5206\u7c7b' and shelfItemClass != '\u5168\u90e8\u56fe\u4e66' and shelfItemClass != '\u4e66\u67b6' order by shelfItemOrder"
                : "select * from shelfitem where shelfItemType == 2 and shelfItemClass != '" + currentFolder.replace("'", "''")
                + "' order by shelfItemOrder";
        Cursor cs = DBAdapter.getInstance().execRawQuery(sql);
        if (cs == null)
        {
            return;
        }
        ViewGridMoveToFolder moveToFolderGrid = folderOnlyLayout.findViewById(R.id.floder_only_grid_view);
        boolean animationFolder;
        if (!TextUtils.isEmpty(currentFolder) && DBAdapter.isFolderTypeBookShelf(currentFolder))
        {
            animationFolder = false;
        }
        else
        {
            animationFolder = true;
        }
        moveToFolderGrid.setAdapter(new FolderMoveAdapter(APP.getAppContext(), moveToFolderGrid, cs, animationFolder));
        // Attached once, below the bottom bar when it shows.
        if (folderOnlyView.getParent() == null)
        {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1, 80);
            ViewGroup v = getRootGroup();
            if (v == null)
            {
                return;
            }
            if (bottomBar != null && bottomBar.isShown() && v.indexOfChild(bottomBar) >= 0)
            {
                v.addView(folderOnlyView, v.indexOfChild(bottomBar), lp);
            }
            else
            {
                v.addView(folderOnlyView, lp);
            }
        }
        moveToFolderGrid.setOnItemClickListener(folderItemClickListener);
        // animationFolder false means a user-driven panel; any folder rows make the type 1.
        setMoveFolderPanelVisible(animationFolder, cs.getCount());
    }

    private void unselectBook(BookInfo bookInfo)
    {
        BookshelfManager.getInstance().removeBook(bookInfo);
    }

    private void updateSelectedCount(int count)
    {
        // Only while the move panel shows.
        FrameLayout folderFrame = folderOnlyView;
        if (folderFrame != null && folderFrame.getVisibility() == View.VISIBLE)
        {
            TextView selected = moveToBarTitle;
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
        // Each folder is renumbered from ORDER_BASE.
        ArrayList<String> folders = DBAdapter.getInstance().queryShelfItemAllClass();
        if (folders != null && !folders.isEmpty())
        {
            for (String folder : folders)
            {
                int order = updateFolderBookOrder(sql, folder, DBAdapter.ORDER_BASE);
                if (sortType == 4)
                {
                    updateFolderBookOrder(bookSql, folder, order);
                }
            }
        }
    }

    private void updateEditTitle(int count)
    {
        TextView editTitle = this.editTitleView;
        if (editTitle != null)
        {
            if (editMode == ShelfMode.Normal)
            {
                editTitle.setVisibility(View.GONE);
            }
            else
            {
                editTitle.setVisibility(View.VISIBLE);
                this.editTitleView.setText(count <= 0 ? getResources().getString(R.string.selected_book)
                        : getResources().getString(R.string.fold_selected_num, Integer.valueOf(count)));
            }
        }
        updateBottomBarState();
    }

    private void deleteEmptyFolder(BookInfo bookInfo)
    {
        // Deletes the book's folder if empty, reloads, and on the next pre-draw clears the grid's
        // deleting flag and reports state 2; the listener removes itself first.
        if (bookInfo != null)
        {
            DBAdapter.getInstance().deleteFolderIfIsEmpty(bookInfo.className);
            reloadShelf();
            final ViewTreeObserver observer = gridShelf.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    observer.removeOnPreDrawListener(this);
                    gridShelf.isDeleting = false;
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
        // The message obj is the open state; the loading dialog closes first. Only outside time
        // sort and for openType 1 with animation.
        mBookOpenTask = (BookState) msg.obj;
        dismissLoadingDialog();
        if (!BookSHUtil.isTimeSort())
        {
            BookState bookState = mBookOpenTask;
            if (bookState.openType == 1 && bookState.needAnimation)
            {
                GridView gallery = gridShelf;
                if (gallery != null && gallery.getChildCount() > 0)
                {
                    firstPoint = new Point();
                    int found = 0;
                    // The loop does not stop on a match, so the last matching child sets the
                    // point.
                    for (int i = 0; i < gridShelf.getChildCount(); i++)
                    {
                        BookImageView child = (BookImageView) gridShelf.getChildAt(i);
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
                                openBookView.setFirstPoint(point);
                                found = 1;
                            }
                        }
                    }
                    // When the book is not among the visible children, the DB order against the
                    // first visible child's first book decides the start point. A returned path
                    // equal to the opened book puts the start point below the screen; any other
                    // path puts it above. An empty result leaves openBookView without a new
                    // point.
                    if (found == 0)
                    {
                        String firstPath = DBAdapter.getInstance()
                                .compareOrderByBookId(mBookOpenTask.filePath, ((BookImageView) gridShelf.getChildAt(0)).bookList.get(0).filePath);
                        if (!TextUtils.isEmpty(firstPath))
                        {
                            if (firstPath.equals(mBookOpenTask.filePath))
                            {
                                firstPoint.y = DeviceInfor.DisplayHeight() + BookImageView.viewHeightPx;
                            }
                            else
                            {
                                firstPoint.y = -BookImageView.viewHeightPx;
                            }
                            // x centers a cover: (display width - cover width) / 2, e.g. (1080 -
                            // 240) / 2 = 420.
                            firstPoint.x = (DeviceInfor.DisplayWidth() - BookImageView.viewWidthPx) / 2;
                            openBookView.setFirstPoint(firstPoint);
                        }
                    }
                }
            }
        }
    }

    private void handleAlreBexMessage(Message msg)
    {
        // A temporary path in the bundle finishes its download task.
        if (msg.getData() != null)
        {
            String tmpPath = msg.getData().getString("alreBexPathTmp");
            if (tmpPath != null)
            {
                DownloadTask task = BookDownloadManager.getInstance().getTask(tmpPath);
                if (task != null)
                {
                    task.finish();
                }
            }
        }
        // Reloads only for a non-empty path in obj, plus the open folder.
        if (StringUtil.isEmpty((String) msg.obj))
        {
            return;
        }
        reloadShelf();
        if (isFolderOpen())
        {
            loadFolderBooks(className, true);
        }
    }

    private void setBookshelfEditing(boolean editing)
    {
        // The flag is passed as withAnimation, with notifyOpen true.
        openBook(editing, true);
    }

    private void selectBookView(BookImageView view)
    {
        if (view != null)
        {
            // A folder selects every book inside it; a book view selects its own book.
            boolean isFolder = view.folderMode;
            int i = 0;
            if (isFolder)
            {
                CopyOnWriteArrayList<BookInfo> books = CloudSyncManager.getInstance().getFolder(view.getClickPath());
                int size = books == null ? 0 : books.size();
                for (; i < size; i++)
                {
                    BookInfo bookInfo = books.get(i);
                    if (bookInfo != null)
                    {
                        BookshelfManager.getInstance().addBook(bookInfo);
                    }
                }
            }
            else
            {
                BookInfo bookInfo = view.getBookAt(0);
                if (bookInfo != null)
                {
                    BookshelfManager.getInstance().addBook(bookInfo);
                }
            }
        }
    }

    private void startShelfDataTask(boolean needSdcard)
    {
        // Needs storage when asked; during cloud sync or restore, downloads pause. Cancelling the
        // dialog tagged with lock cancels the task. The task posts MSG_SHELF_DATA_DONE to the
        // fragment handler.
        if (!StorageUtils.isExternalStorageAvailable() && needSdcard)
        {
            showOkDialog(APP.getString(R.string.no_sdcard), APP.getString(R.string.tip_sdcard_file_not_can), null);
            return;
        }
        if (CloudSyncManager.getInstance().syncing || CloudSyncManager.getInstance().restoring)
        {
            BookDownloadManager.getInstance().pauseAll();
        }
        progressDialog.setDialogListener(new APP.DialogListener()
        {
            @Override
            public void onCancel(Object tag)
            {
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
        // Nulls are ignored.
        if (listener != null)
        {
            pluginLongClickListeners.add(listener);
        }
    }

    private void hideTipView(Message msg)
    {
        // Non-Integer objects count as 0. An attached tip fades over 300 ms, its listener reloads
        // for a positive count, and the view is removed after 2 s; without a tip, a positive count
        // reloads now.
        Object obj = msg.obj;
        int count;
        if (obj instanceof Integer)
        {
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
            mTipView.startAnimation(animation);
            Handler handler = getHandler();
            (handler == null ? new Handler() : handler).postDelayed(removeFloatingViewTask, 2000L);
        }
        else if (count > 0)
        {
            reloadShelf();
        }
    }

    private boolean isFolderNameExist(String folderName)
    {
        // Shelf-type names and the no-category label count as taken, as does any name already in
        // the class list; each refusal shows the same toast.
        String noCategory = getResources().getString(R.string.bookshelf__general__without_category);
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
        // Hides the folder panel, with animate passed as closeWindow, then the shelf panel.
        animateFolderOut(callback, animate);
        animateShelfIn(callback, animate);
    }

    private void onDigestClick(View view)
    {
        // Title or text tapped with the head pulled refreshes the digest. The image's Boolean tag
        // picks next (true) or previous; a default previous digest is skipped.
        if (view != digestLayout.getTitleLayout() && view != digestLayout.getDigestText())
        {
            if (view == digestLayout.getDigestImage())
            {
                if ((Boolean) view.getTag())
                {
                    DigestData current = digestController.nextDigest();
                    switchDigest(digestController.getNextDigest(), current, 0);
                    refreshDigestHead();
                }
                else
                {
                    DigestData previous = digestController.getDigestAt(0);
                    if (previous != null && !previous.isDefault)
                    {
                        switchDigest(previous, digestController.nextDigest(), 1);
                        updateDigest(previous);
                    }
                }
            }
        }
        else if (headParent.getScrollY() < 0)
        {
            digestController.refreshDigest(true);
        }
    }

    private void updateSelectAllTitle(boolean checked) {
        // The title text is set only when it differs.
        allChecked = checked;
        if (checked) {
            if (titleBar != null && !getResources().getString(R.string.public_cancel_select_all).equals(titleBar.getTitle())) {
                titleBar.setTitle(R.string.public_cancel_select_all);
            }
        } else if (titleBar != null && !getResources().getString(R.string.public_select_all).equals(titleBar.getTitle())) {
            titleBar.setTitle(R.string.public_select_all);
        }
    }

    /**
     * 编辑模式下第一次拖动：编辑栏已显示，只切到拖动模式
     */
    private void startDragEdit() {
        // Edit_Normal to drag: bars are already shown.
        setMode(ShelfMode.Eidt_Drag);
    }

    private void startDragEdit(BookImageView view) {
        // Entry from Normal mode: needs the pressed view, selects it and shows both bars.
        if (view == null)
            return;

        setMode(ShelfMode.Eidt_Drag);
        selectBookView(view);
        showEditBars();
    }

    // 网络书籍占位项
    private boolean isNetBook(BookInfo book) {
        if (book != null) {
            String path = book.clickPath;
            if (path != null && path.equals("Net_Book_Path")) {
                return true;
            }
        }
        return false;
    }

    public void showProgressDialog(String message) {
        // progressShowing turns false when the dialog goes away.
        progressDialog.showDialog(message, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                progressShowing = false;
            }
        });
    }

    private void startShelfTask(int type) {
        // A new helper replaces the old; type 0 starts the normal task, type 1 the full task,
        // other types start nothing.
        bookShelfHelper = new BookPlayHelper(this);
        bookShelfHelper.setListener(shelfTaskListener);
        if (type == 0) {
            bookShelfHelper.startTask();
        } else if (type == 1) {
            bookShelfHelper.startFullTask();
        }
    }

    public void scrollToTop() {
        if (headParent != null) {
            headParent.animateScrollTo(0);
        }
    }

    /**
     * 切换到编辑模式
     */
    private void toggleEditMode(BookImageView view) {
        // From Normal with a view: selects it and shows both bars. From drag mode only the mode
        // changes; Edit_Normal stays. Drag selection then turns on for the grid and the current
        // folder page.
        if (editMode == ShelfMode.Normal) {
            if (view == null)
                return;

            setMode(ShelfMode.Edit_Normal);
            selectBookView(view);
            showEditBars();
        } else if (editMode == ShelfMode.Eidt_Drag) {
            setMode(ShelfMode.Edit_Normal);
        }
        gridShelf.startDragSelection(true);
        if (folderPager != null && folderPager.getVisibility() == View.VISIBLE && folderPager.findViewById(folderPager.getCurrentItem()) != null) {
            ((ViewGridFolder) folderPager.findViewById(folderPager.getCurrentItem())).startDragSelection(true);
        }
    }

    private void selectMenuBook(BookInfo book) {
        // Ignored in drag mode and for the net placeholder; otherwise shows the detail dialog.
        if (editMode == ShelfMode.Eidt_Drag) {
            return;
        }
        if (book != null) {
            String path = book.clickPath;
            if (path != null && !path.equals("Net_Book_Path")) {
                selectedBook = null;
                selectedBook = book;
                BEvent.event("mu0204");
                if (selectedBook != null) {
                    showMenuDialog();
                }
            }
        }
    }

    private void setHeaderTranslationY(float y) {
        headerLayout.setTranslationY(y);
    }

    private void openFolder(BookImageView view) {
        // The first open inflates the drawer and binds the input; later opens only collapse the
        // input. The pager opens at the tapped folder.
        if (view == null) {
            return;
        }
        if (folderFrame == null) {
            inflateFolderFrame();
            initFolderViews();
        } else {
            resetFolderFrame();
        }
        initFolderPager(view.getClickPath());
        showFolderPanel();
    }

    private void showCoverImage(boolean show) {
        // Showing needs a live bitmap and skips when already visible. Hiding recycles the bitmap,
        // hides the image and detaches it from rootLayout.
        if (show) {
            if (coverBitmap != null && !coverBitmap.isRecycled() && coverImage.getVisibility() != View.VISIBLE) {
                coverImage.setImageBitmap(coverBitmap);
                coverImage.setVisibility(View.VISIBLE);
            }
        } else {
            releaseCoverBitmap();
            coverImage.setVisibility(View.GONE);
            if (coverImage.getParent() != null) {
                ViewParent parent = coverImage.getParent();
                if (parent == rootLayout) {
                    rootLayout.removeView(coverImage);
                }
            }
        }
    }

    public boolean isShelfBusy() {
        // True while the shelf task helper runs.
        return bookShelfHelper != null && bookShelfHelper.isRunning();
    }

    /** 开书/合书动画或文件夹开合动画进行中: 书架不接受触摸 */
    public boolean isTouchBlocked() {
        return animating2 || folderAnimating;
    }

    public boolean isInTransition() {
        // Like isTouchBlocked, plus a bar sliding away.
        return animating2 || isAnimating || folderAnimating;
    }

    public boolean isFolderOpen() {
        return folderFrame != null && folderFrame.getVisibility() == View.VISIBLE;
    }

    /** 文件夹盖在书架上时, 拖动不带动书架滚动 */
    public boolean canAutoScroll() {
        return !isFolderOpen() && !folderAnimating;
    }

    /**
     * 退出文件夹
     *
     * @param cancelCallback 取消回调
     * @param closeWindow    是否关闭文件夹页面
     */
    private void hideFolderPanel(AnimCallback cancelCallback, final boolean closeWindow) {
        // Slides the edit bar up and away and fades the background back in; the bottom drag view
        // returns. closeWindow reloads after the slide. Without a shown edit bar it reloads at
        // once.
        if (editBar != null && editBar.isShown()) {
            if (isAnimating)
                return;
            ViewAnimations.animateTranslate(editBar, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f, animDuration,
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            isAnimating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            isAnimating = false;
                            editBar.setVisibility(View.GONE);
                            if (closeWindow) {
                                reloadShelf();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });

            if (backgroundLayout != null && backgroundLayout.getParent() == rootLayout) {
                ViewAnimations.animateAlpha(backgroundLayout, 0.0f, 1.0f, animDuration, Boolean.valueOf(true), null);
            }

            if (bottomView != null)
                bottomView.setVisibility(View.VISIBLE);
        } else {
            reloadShelf();
        }
    }

    private void refreshBookShelf(boolean sync) {
        // sync reloads on this thread. Otherwise a pending reload runs on the executor and posts
        // the redraw and the shelf state; without one, only the adapter redraws.
        if (gridShelf == null) {
            return;
        }
        if (sync) {
            CloudSyncManager.getInstance().reload();
            refreshShelfData();
            bookAdapter.notifyDataSetChanged();
        } else if (CloudSyncManager.getInstance().isNeedReload()) {
            // 后台重新加载后回到主线程刷新
            ExecutorManager.execute(new Runnable() {
                @Override
                public void run() {
                    CloudSyncManager.getInstance().reload();
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            refreshShelfData();
                            if (bookAdapter != null) {
                                bookAdapter.notifyDataSetChanged();
                            }
                            applyShelfState(shelfState);
                        }
                    });
                }
            });
        } else if (bookAdapter != null) {
            bookAdapter.notifyDataSetChanged();
        }
    }

    private int[] getViewLocation(BookImageView iv) {
        // Window position adjusted to the cover: top margin and offset added, left padding added,
        // status bar height removed when not transparent. A null view gives 0, 0.
        int[] location = new int[2];
        if (iv == null)
            return location;

        iv.getLocationInWindow(location);
        int extra = 0;
        if (!isTransparentStatusBarAble()) {
            extra = Util.getStatusBarHeight();
        }

        location[1] = location[1] + BookImageView.topMargin + BookImageView.topOffset - extra;
        location[0] = location[0] + BookImageView.leftPadding;
        return location;
    }

    private void reportDigestClick(DigestData item) {
        // Reports a digest click with its text and id.
        EventMapData data = new EventMapData();
        data.page_type = "digest";
        data.page_name = item.mDigest;
        data.page_key = item.mID;
        data.cli_res_type = "digest";
        data.cli_res_name = "书摘";
        Util.clickEvent(data);
    }

    private void openDigestFragment(DigestData item, DigestData next, int from) {
        // Opens the digest plugin fragment with the digest, the next calendar and the origin;
        // nothing happens when it cannot be created.
        Bundle bundle = new Bundle();
        bundle.putSerializable("data_digest", item);
        bundle.putSerializable("data_calendar", next);
        bundle.putInt("location_where", from);
        String pluginId = PluginLauncher.getPluginPath("pluginwebdiff_bookshelfcard");
        String body = "/DigestFragment";
        BaseFragment fragment = PluginLauncher.createFragment(pluginId + body, bundle);
        if (fragment != null) {
            getCoverFragmentManager().startFragment(fragment);
        }
    }

    private void setFolderTranslationY(float y) {
        backgroundLayout.setTranslationY(y);
    }

    private void applyShelfChange(final int type, final boolean flag) {
        // Posts to the UI thread: dismisses the banner, marks data dirty and redraws.
        if (bookAdapter != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bannerHelper != null) {
                        bannerHelper.dismiss();
                        bannerHelper = null;
                    }
                    CloudSyncManager.getInstance().markDirty();
                    if (bookAdapter != null) {
                        bookAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    private void tryOpenBook(BookInfo book) {
        // Placeholder skipped; an available book opens without animation.
        if (isNetBook(book)) {
            return;
        }
        if (checkBookAvailable(book)) {
            openBookOrFix(book, null, BookOpenMode.NONE);
        }
    }

    public void setBannerHelper(BannerHelper helper) {
        bannerHelper = helper;
    }

    private void toggleBookSelected(BookInfo book) {
        BookshelfManager.getInstance().toggleSelected(book);
    }

    private void openOnlinePage(String url) {
        // The online page opens with request code 4099.
        Intent intent = new Intent(getActivity(), ActivityOnline.class);
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("url", url);
        }
        startActivityForResult(intent, 4099);
        Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    public void initFolderPager(String name) {
        // Resets the grid's drag state, loads folder names and picks the page: null opens the
        // first folder, a name its index. Page 0 needs a manual refresh, then the listener keeps
        // title and grid in step.
        bgView = folderFrame.findViewById(R.id.view_bg);
        gridShelf.resetDragState();
        ViewGridBookShelf shelf = gridShelf;
        shelf.dragPosition = -1;
        shelf.invalidateViews();
        ArrayList<String> list = DBAdapter.getInstance().queryShelfItemAllClass();
        classNames = list;
        int index = 0;
        if (name == null) {
            className = list.get(0);
        } else {
            className = name;
            index = list.indexOf(name);
        }
        folderNameText.setText(className);
        (folderPager = folderFrame.findViewById(R.id.folder_view_pager)).setFragment(this);
        if (folderAdapter == null) {
            folderAdapter = new FolderPagerAdapter(getActivity(), classNames);
        } else {
            folderAdapter.setFolderNames(classNames);
        }
        folderPager.setAdapter(folderAdapter);
        // 第一页不会触发 onPageSelected
        if (index == 0) {
            refreshFolder();
        }
        folderPager.setCurrentItem(index);
        folderPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                folderNameText.setText((CharSequence) classNames.get(position));
                refreshFolder();
            }

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        });
    }

    private void highlightBook(String path, boolean highlight) {
        // Scans visible shelf children, then the current folder grid's children, stopping at the
        // first view holding the path; an ad slot at 0 is skipped. An empty path does nothing.
        if (path != null && !path.equals("")) {
            GridView grid = gridShelf;
            int i = 0;
            if (grid != null && grid.isShown()) {
                int firstVisiblePosition = gridShelf.getFirstVisiblePosition();
                int lastVisiblePosition = gridShelf.getLastVisiblePosition();
                for (int j = 0; j <= lastVisiblePosition - firstVisiblePosition; j++) {
                    BookImageView view;
                    if (j == 0) {
                        view = getFirstBookView();
                        if (view == null) {
                            continue;
                        }
                    } else {
                        view = (BookImageView) gridShelf.getChildAt(j);
                    }
                    if (findBookInView(view, path, highlight)) {
                        break;
                    }
                }
            }
            FrameLayout frame = folderFrame;
            if (frame != null && frame.isShown()) {
                GridView folderGrid = getCurrentFolderView();
                if (folderGrid != null) {
                    int firstVisiblePosition = folderGrid.getFirstVisiblePosition();
                    int lastVisiblePosition = folderGrid.getLastVisiblePosition();
                    for (; i <= lastVisiblePosition - firstVisiblePosition
                            && !findBookInView((BookImageView) folderGrid.getChildAt(i), path, highlight); i++) {}
                }
            }
        }
    }

    private void scrollToTopDelayed(long delay) {
        // After the delay: shelf to top under time sort, and the current folder grid to top.
        Handler handler = getHandler();
        (handler == null ? new Handler() : handler).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BookSHUtil.isTimeSort()) {
                    gridShelf.smoothScrollToPosition(0);
                }
                GridView view = getCurrentFolderView();
                if (view != null) {
                    view.smoothScrollToPosition(0);
                }
            }
        }, delay);
    }

    private void showShelfPanel(final boolean fromUser, final int type) {
        // Builds the panel if needed, shows it over the snapshot and slides the content up. The
        // selected count is set when the slide starts; at its end a guide may show for type 0 when
        // not user-driven, once.
        inflateShelfFrame();
        ensureImageView();
        Boolean fillAfter = false;
        shelfPanelHidden = false;
        shelfFrame.setVisibility(View.VISIBLE);
        shelfBgView.setVisibility(View.VISIBLE);
        initShelfPanel();
        showCoverImage(true);
        ViewAnimations.animateAlpha(shelfBgView, 0.0F, 1.0F, animationDuration, fillAfter, null);
        ViewAnimations.animateAlpha(coverImage, 0.0F, 1.0F, animationDuration, fillAfter, null);
        ViewAnimations.animateTranslate(contentLayout, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F, animationDuration, new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (type == 0 && !fromUser && !guideShowing && !guideDisabled) {
                    showShelfGuide(getActivity());
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
                updateSelectedCount(BookshelfManager.getInstance().getBookCount());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    private void moveBookToShelf(BookInfo book, BookDragView view) {
        // Both needed: the book's row gets shelf type 4 and the grid takes over the drag; the view
        // is marked dropped.
        if (book != null && view != null) {
            DBAdapter.getInstance().updateShelftype(book.createTime, 4);
            gridShelf.attachExternalDrag(book, view);
            view.isDropped = true;
        }
    }

    /**
     * 退出编辑模式
     *
     * @param cancelCallback 取消回调
     * @param closeWindow    是否关闭当前页面
     */
    private void hideEditBar(final AnimCallback cancelCallback, final boolean closeWindow) {
        // Slides the bottom bar down by its own height. After the slide, closeWindow leads to
        // exitEditMode(), which reports onCancel(). Without closeWindow, the callback is
        // told directly. If the bar is not shown, the shelf only reloads.
        LinearLayout layout = bottomBar;
        // Ignored while a bar is sliding.
        if (layout != null && layout.isShown()) {
            if (isAnimating)
                return;

            ViewAnimations.animateTranslate(bottomBar, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, animDuration, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            isAnimating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            isAnimating = false;
                            if (closeWindow) {
                                exitEditMode(cancelCallback);
                            } else if (cancelCallback != null) {
                                cancelCallback.onCancel();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
        } else {
            reloadShelf();
        }
    }

    private void exitEditMode(AnimCallback cancelCallback) {
        // Order: title and flag cleared, listener removed, bottom bar detached, panel released,
        // Normal mode, drag selection off, selection cleared, reload, callback, head dimmed.
        allChecked = false;
        updateSelectAllTitle(false);
        BookshelfManager.getInstance().removeListener(freeModeListener);
        BottomRelativeLayout layout = bottomBar;
        if (layout != null) {
            BookSHUtil.removeFromParent(layout);
            bottomBar = null;
        }
        releaseShelfFrame();
        setMode(ShelfMode.Normal);
        gridShelf.startDragSelection(false);
        BookshelfManager.getInstance().clearBooks();
        reloadShelf();
        if (cancelCallback != null)
            cancelCallback.onCancel();
        updateHeadScrollable();
    }

    private void closeOpenBookView(boolean first, boolean second) {
        // Without a start point the overlay is released at once; otherwise its end animation runs
        // first.
        OpenBookView view = openBookView;
        if (view == null) {
            return;
        }
        if (!view.isFirstPointSetted()) {
            onOpenBookAnimEnd();
        } else {
            openBookView.endAnim(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    onOpenBookAnimEnd();
                }

                @Override
                public void onAnimationCancel(Animator animator) {}

                @Override
                public void onAnimationRepeat(Animator animator) {}

                @Override
                public void onAnimationStart(Animator animator) {}
            }, bookOpenTask);
        }
    }

    public void updateShelf(boolean sync) {
        // Marks data dirty and refreshes; errors are logged.
        try {
            CloudSyncManager.getInstance().markDirty();
            refreshBookShelf(sync);
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
            LOG.I("LOG", " book shelf changeCursor Exception");
        }
    }

    private void updateFolder(int index) {
        // Same as updateShelf, for one folder page.
        try {
            CloudSyncManager.getInstance().markDirty();
            refreshFolder(index);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            LOG.I("LOG", " book shelf changeCursor Exception");
        }
    }

    private void hideShelfPanel(boolean animate, final AnimCallback callback) {
        // Only when the panel shows: background hides and fades, content slides down. At start the
        // flag sets and the shelf refreshes; at the end the frame hides, detaches, and the
        // callback runs on a later main-loop turn.
        FrameLayout frame = shelfFrame;
        if (frame != null && frame.isShown()) {
            shelfBgView.setVisibility(View.INVISIBLE);
            ViewAnimations.animateAlpha(shelfBgView, 1.0F, 0.0F, animationDuration, Boolean.valueOf(false), null);
            ViewAnimations.animateTranslate(contentLayout, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F, animationDuration, new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    shelfPanelAnimating = false;
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            shelfFrame.setVisibility(View.INVISIBLE);
                            BookSHUtil.removeFromParent(shelfFrame);
                            if (callback != null) {
                                callback.onCancel();
                            }
                        }
                    });
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    shelfPanelAnimating = true;
                    refreshBookShelf(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }
    }

    private void updateShelfOrder(String query, int start) {
        // Each row takes the next number: type 1 by id, type 2 by class; column indexes are looked
        // up once.
        Cursor cursor = DBAdapter.getInstance().execRawQuery(query);
        if (cursor != null && cursor.getCount() > 0) {
            int cIndex = -1;
            int tIndex = -1;
            int sIndex = -1;
            while (cursor.moveToNext()) {
                if (cIndex == -1) {
                    cIndex = cursor
                        .getColumnIndex("shelfItemId");
                }
                if (tIndex == -1) {
                    tIndex = cursor
                        .getColumnIndex("shelfItemType");
                }
                if (sIndex == -1) {
                    sIndex = cursor
                        .getColumnIndex("shelfItemClass");
                }

                int id = cursor.getInt(cIndex);
                int type = cursor.getInt(tIndex);
                String fName = cursor.getString(sIndex);
                if (type == 1) {
                    DBAdapter.getInstance().updateShelfOrderById(id, start);
                } else if (type == 2) {
                    DBAdapter.getInstance()
                            .updateShelfOrderByClass(fName, start);
                }
                start++;
            }
        }
        Util.close(cursor);
    }

    private void dropBook(BookInfo book, BookDragView view) {
        // Closes the drawer and reloads afterwards.
        dropBook(book, view, true);
    }

    private void dropBook(final BookInfo book, BookDragView view, final boolean refresh) {
        // Only with a visible drawer: keyboard and input hide, a dragged book goes to the shelf,
        // the background fades and the panel slides down. At start folderAnimating sets, the view
        // mode syncs and the shelf refreshes; at the end the frame hides, the flag clears, the
        // book is marked, the snapshot goes and, with refresh, a reload follows.
        FrameLayout frame = folderFrame;
        if (frame != null && frame.getVisibility() == View.VISIBLE) {
            prepareFolderClose();
            bgView.setVisibility(View.INVISIBLE);
            moveBookToShelf(book, view);
            ViewAnimations.animateAlpha(bgView, 1.0F, 0.0F, animationDuration, Boolean.valueOf(false), null);
            ViewAnimations.animateTranslate(dragLayout, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F, animationDuration, new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    folderFrame.setVisibility(View.INVISIBLE);
                    folderAnimating = false;
                    highlightDroppedBook(book);
                    resetFolderViews();
                    if (refresh) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                refreshAfterFolderClose();
                            }
                        });
                    }
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    folderAnimating = true;
                    BookshelfManager.getInstance().setViewMode(editMode);
                    refreshBookShelf(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }
    }

    public void setEditState(ShelfMode state, BookImageView imageView, AnimCallback callback) {
        // The quick-click timer is reset before and after the switch.
        Util.resetLastClickTime();
        if (state == ShelfMode.Normal) {
            exitDragMode(callback);
        } else if (state == ShelfMode.Eidt_Drag) {
            if (editMode == ShelfMode.Edit_Normal) {
                // 编辑模式，第一次触发拖动操作，会导致编辑模式进入拖动模式
                startDragEdit();
            } else if (editMode == ShelfMode.Normal) {
                // 第一次进入编辑模式
                startDragEdit(imageView);
            }
            updateHeadScrollable();
        } else if (state == ShelfMode.Edit_Normal) {
            toggleEditMode(imageView); // 由一般模式进入编辑模式
            if (bannerHelper != null && bookAdapter != null) {
                bookAdapter.notifyDataSetChanged();
            }
            updateHeadScrollable();
        }
        Util.resetLastClickTime();
    }

    private int updateFolderBookOrder(String fromClass, String toClass,
                                      int start) {
        // fromClass is the SQL and toClass the folder bound to its placeholder. Each book takes
        // the next in-folder order; returns the next free one. Example: start 100 with three books
        // gives 100 to 102 and returns 103.
        Cursor cursor = DBAdapter.getInstance().queryShelfFolderBooks(
                fromClass,
                new String[]{toClass});
        int idIndex = -1;
        while (cursor.moveToNext()) {
            if (idIndex == -1) {
                idIndex = cursor.getColumnIndex("id");
            }

            int id = cursor.getInt(idIndex);

            DBAdapter.getInstance().updateShelfOrderInFolderById(id, start++);
        }

        Util.close(cursor);
        return start;
    }

    /**
     * Order matters: the shelf panel is hidden first, then any open folder is closed without
     * moving a book, then the shelf reloads and the edit bar slides away, leaving edit mode.
     * exitEditMode releases the panel before its slide ends, so the callback goes with the edit bar.
     */
    private void exitDragMode(AnimCallback cancelCallback) {
        hideShelfPanel(true, null);
        dropBook(null, null);
        reloadShelf();
        // 底栏收起后 exitEditMode: 回到一般模式, 清掉选中, 再告诉 cancelCallback
        hideEditBar(cancelCallback, true);
    }

    @Override
    public void setProgress(int progress)
    {
        // ReadTimeView progress redraws the digest layout with that value.
        digestLayout.refresh(progress);
    }

    private boolean findBookInView(BookImageView bookImageView, String clickPath, boolean selected)
    {
        if(bookImageView == null)
            return false;
        if(!bookImageView.folderMode)
            return updateBookAt(bookImageView, clickPath, selected, 0);
        // A folder cover shows at most four books
        int  count = bookImageView.getBookCount();
        // Example: 6 books check slots 0 to 3; 2 books check 0 and 1.
        int maxCount = 4;
        if(count <= 4)
            maxCount = bookImageView.getBookCount();
        for(int i = 0;i < maxCount;i++)
        {
            if(updateBookAt(bookImageView, clickPath, selected, i))
                return true;
        }
        return false;
    }

    private void loadFolder(String folderId)
    {
        // showToast false, so an empty folder keeps the drawer open.
        loadFolderBooks(folderId, false);
    }

    private boolean checkBookAvailable(BookInfo info)
    {
        // Sets selectedBook. A book whose file state is not 0 toggles its download and redraws. A
        // missing file that is not a downloaded cartoon or type 26/27 is resubmitted when online,
        // or offered for deletion when local. Otherwise true; null info also returns true.
        selectedBook = info;
        if(info != null && info.bookFile.state != 0)
        {
            BookDownloadManager.getInstance().toggleTask(selectedBook.uuid);
            highlightBook(selectedBook.uuid, false);
            return false;
        }
        if( selectedBook != null
                && !TextUtils.isEmpty(selectedBook.uuid)
                && !new File(selectedBook.uuid).exists()
                && !CartoonUtils.isStatusDownloaded(selectedBook.totalSize)
                && (selectedBook.bookType != 26 && selectedBook.bookType != 27))
        {
            if(info.bookId != 0)
            {
                mPresenter.submitItem(info);
                highlightBook(info.uuid, false);
            }
            else
                showDeleteBookDialog(selectedBook.uuid, selectedBook.bookName, selectedBook.bookId);
            return false;
        }
        return true;
    }

    private boolean updateBookAt(BookImageView bookImageView, String clickPath, boolean selected, int idx)
    {
        // Matches by uuid, reloads position and state from the database, marks the cover slot
        // (slot 10 as fallback) and redraws.
        BookInfo bookInfo = bookImageView.getBookAt(idx);
        if(bookInfo != null && !TextUtils.isEmpty(bookInfo.uuid) && bookInfo.uuid.equals(clickPath))
        {
            BookProgress initState = DBAdapter.getInstance().initState(bookInfo.uuid);
            bookInfo.bookFile.position = initState.position;
            bookInfo.bookFile.state = initState.state;
            BookCoverDrawable drawable = bookImageView.getCoverSlot(idx);
            if(drawable == null)
                drawable = bookImageView.getCoverSlot(10);
            if(drawable != null && selected)
                drawable.setSerial(true);
            bookImageView.postInvalidate();
            return true;
        }
        return false;
    }

    public void setFolderDropListener(IntListener listener)
    {
        this.folderDropListener = listener;
    }

    private void setMode(ShelfMode mode)
    {
        // The only writer of editMode.
        this.editMode = mode;
        BookshelfManager.getInstance().setViewMode(this.editMode);
    }

    private void openBookOrFix(final BookInfo bookInfo, final View view, final BookOpenMode mode)
    {
        // Types 9 and 10 with an open-fail marker get a fix dialog; OK with a network deletes
        // cache and file and, for a book with an online id, downloads chapter 1 under a cancelable
        // progress dialog. Any other button calls openBookOrFix again with the same arguments.
        if(bookInfo == null)
            return;
        // A book whose last opening failed may be repaired by downloading its first chapter again
        if((bookInfo.bookType == 9 || bookInfo.bookType == 10)
                && FILE.isExist(PATH.getBookNameCheckOpenFail(bookInfo.uuid)))
        {
            APP.showDialog(getString(R.string.title_fix_lastopen), getString(R.string.tips_lastopen_fail),
                    R.array.alert_btn_fix_openfail, new IDefaultFooterListener()
                    {
                        @Override
                        public void onEvent(int event, Object obj)
                        {
                            if(event == IDefaultFooterListener.EVENT_OK)
                            {
                                if(Device.getNetType() == -1)
                                {
                                    APP.showToast(R.string.tips_cannot_fix_net_invalid);
                                }
                                else
                                {
                                    FILE.delete(PATH.getBookCachePathNamePostfix(bookInfo.uuid));
                                    FILE.delete(bookInfo.uuid);
                                    BookItem queryBook;
                                    if((queryBook = DBAdapter.getInstance().queryBook(bookInfo.uuid)) != null && queryBook.mBookID > 0)
                                    {
                                        final String fetch = PATH.getChapPathName(queryBook.mBookID, 1);
                                        final String appendURLParam = URL.appendURLParam(
                                                Util.getBookChapTmpDownloadURL(queryBook.mBookID, 1));
                                        final ChapDownloadBlock task = new ChapDownloadBlock(
                                                appendURLParam, bookInfo.uuid, fetch, queryBook.mBookID, 1);
                                        final APP.ProgressCallback callback = new APP.ProgressCallback(){
                                            @Override
                                            public void onCancel(Object obj)
                                            {
                                                task.cancel();
                                            }
                                        };
                                        task.setCallback(new DownloadListener(){
                                            @Override
                                            public void onFinish()
                                            {
                                                APP.hideProgressDialog();
                                                FILE.delete(PATH.getBookNameCheckOpenFail(bookInfo.uuid));
                                                APP.showToast(R.string.tips_fix_success);
                                            }

                                            @Override
                                            public void onStart()
                                            {
                                                APP.showProgressDialog("", callback, task);
                                            }

                                            @Override
                                            public void onError()
                                            {
                                                APP.hideProgressDialog();
                                                APP.showToast(R.string.tips_fix_fail);
                                            }
                                        });
                                        task.start();
                                    }
                                    else
                                    {
                                        APP.showToast(R.string.tips_cannot_fix);
                                    }
                                }
                            }
                            else
                                openBookOrFix(bookInfo, view, mode);
                        }
                    }, null);
            return;
        }
        // No fix needed: opens by mode.
        openBookByMode(bookInfo, view, mode);
    }

    private void onSortMenuSelected(MenuItem item)
    {
        // Ignored while a sort runs; onSortFinished clears the flag.
        if(folderScrollPending)
            return;
        folderScrollPending = true;
        progressDialog.showDialog(APP.getString(R.string.barcode_processing), false, null);
        ArrayMap<String, String> eventParams = new ArrayMap<String, String>();
        // Menu ids to sort types: 1→1, 2→2, 3→4, 4→3, each saved as the shelf sort mode.
        switch(item.mId)
        {
            case 1:
            {
                eventParams.put("tg", "2");
                sortBookListOrShelf(1);
                ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(1);
                break;
            }
            case 2:
            {
                eventParams.put("tg", "3");
                sortBookListOrShelf(2);
                ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(2);
                break;
            }
            case 3:
            {
                eventParams.put("tg", "4");
                sortBookListOrShelf(4);
                ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(4);
                break;
            }
            case 4:
            {
                eventParams.put("tg", "1");
                sortBookListOrShelf(3);
                ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(3);
                break;
            }
        }
        BEvent.event("mu04", eventParams);
    }

    private void dismissDialogAndRun(Runnable runnable)
    {
        // Dismisses the delete dialog, then runs the action if any.
        ZYDialog dialog = deleteConfirmDialog;
        if(dialog != null)
            dialog.dismiss();
        if(runnable != null)
            runnable.run();
    }

    private void onBookItemClick(final int state, final BookImageView bookImageView)
    {
        // Edit_Normal only; type 13 items are ignored. A book flips between Selected and Edit with
        // a scale animation and updates the selection. State 1 moves the badge of the shelf view
        // found by this view's click path; state 0 updates the edit bar. A folder opens instead.
        if(BookshelfManager.getInstance().getViewMode() != ShelfMode.Edit_Normal)
            return;
        final BookInfo bookInfo = bookImageView.getBookAt(0);
        if(bookInfo == null)
            return;
        if(bookInfo.bookType == 13)
            return;
        if(!bookImageView.folderMode)
        {
            if(bookImageView.folderMode)
            {
                toggleSelectAll();
            }
            else
            {
                final BookImageView.ViewState viewState = bookImageView.getViewState();
                if(viewState == BookImageView.ViewState.Selected)
                {
                    ArrayMap<String, String> eventParams = new ArrayMap<String, String>();
                    // offset 1 reports length as id, else bookId.
                    if(bookInfo.offset == 1)
                        eventParams.put("bid", String.valueOf(bookInfo.length));
                    else
                        eventParams.put("bid", String.valueOf(bookInfo.bookId));
                    eventParams.put("tg", String.valueOf(0));
                    BEvent.event("mu020101", eventParams);
                    bookImageView.setViewState(BookImageView.ViewState.Edit);
                    bookImageView.animateScaleIn(0.0f, 1.0f, 0.0f, 1.0f, 255.0f, 255.0f, null);
                    unselectBook(bookImageView.getBookAt(0));
                }
                else if(viewState == BookImageView.ViewState.Edit)
                {
                    ArrayMap<String, String> eventParams = new ArrayMap<String, String>();
                    if(bookInfo.offset == 1)
                        eventParams.put("bid", String.valueOf(bookInfo.length));
                    else
                        eventParams.put("bid", String.valueOf(bookInfo.bookId));
                    eventParams.put("tg", String.valueOf(1));
                    BEvent.event("mu020101", eventParams);
                    bookImageView.setViewState(BookImageView.ViewState.Selected);
                    bookImageView.animateScaleIn(0.0f, 1.0f, 0.0f, 1.0f, 255.0f, 255.0f, null);
                    selectBook(bookImageView.getBookAt(0));
                }
            }
            updateSelectionTitle();
            if(state == 1)
            {
                final BookImageView childAtBookPath = this.gridShelf.findFolderView(bookImageView.getClickPath());
                if(childAtBookPath != null)
                {
                    if(bookImageView.getViewState() == BookImageView.ViewState.Edit)
                        childAtBookPath.decrementBadge();
                    else
                        childAtBookPath.incrementBadge();
                    childAtBookPath.invalidate();
                }
                updateSelectAllButton();
            }
            if(state == 0)
                updateEditBar();
        }
        else
        {
            if(Util.inQuickClick())
                return;
            openFolder(bookImageView);
        }
    }

    @Override
    public void show()
    {
        // Opens the head shelf with the grid at the top.
        if(headParent == null)
            return;
        gridShelf.smoothScrollToPosition(0);
        headParent.setShelfEnabled(true);
        headParent.openShelf();
    }

    private void updateCurrentSelection(int delta, boolean selected)
    {
        // Only with an open drawer: moves the open folder's badge by one.
        if(folderFrame != null && folderFrame.getVisibility() == View.VISIBLE && editTitleView != null)
        {
            final BookImageView shelfView = gridShelf.findFolderView(className);
            if(shelfView != null)
            {
                if(selected)
                {
                    shelfView.incrementBadge();
                }
                else
                {
                    shelfView.decrementBadge();
                }
                shelfView.invalidate();
            }
        }
    }

    private void loadFolderBooks(String folderId, boolean showToast)
    {
        // showToast with an empty folder closes the drawer instead of filling it.
        BookImageFolderAdapter adapter = getFolderAdapter();
        if(adapter != null)
        {
            CopyOnWriteArrayList<BookInfo> books = CloudSyncManager.getInstance().loadFolder(folderId);
            if(showToast && (books == null || books.size() == 0))
                dropBook(null, null);
            else
                adapter.setBooks(books);
        }
    }

    private void openBookByMode(BookInfo info, View view, BookOpenMode mode)
    {
        // Multi-window and types 26/27 force NONE.
        if (!APP.isInMultiWindowMode)
        {
            if(info != null && (info.bookType == 26 || info.bookType == 27))
                mode = BookOpenMode.NONE;
        }
        else
        {
            mode = BookOpenMode.NONE;
        }

        switch(mode)
        {
            case NONE:
            {
                // NONE: start point from the first child and grid top, then opens without
                // animation.
                firstPoint = new Point();
                if(gridShelf != null && gridShelf.getChildCount() > 0)
                {
                    final View shelfItem = gridShelf.getChildAt(0);
                    firstPoint.x = getBookViewX(shelfItem);
                }
                firstPoint.y = gridShelf.getTop() + gridShelf.getPaddingTop() + headParent.getTop() + BookImageView.topPadding + BookImageView.topOffset - headParent.getScrollY();
                if(openBookView != null)
                {
                    openBookView.setFirstPoint(firstPoint);
                }
                setBookshelfEditing(false);
                break;
            }
            case Animation:
            {
                playOpenAnimation(info, view);
                break;
            }
            default:
                break;
        }
    }

    private void openBook(boolean withAnimation, boolean notifyOpen)
    {
        // Saves recover data (type 2, id, time) for onCreate. Request code 4 with animation
        // outside multi-window, else 6.
        if(selectedBook == null)
            return;
        StateRecover.setRecoverType(2);
        SPHelperTemp.getInstance().setLong("state_recover_key_id", selectedBook.createTime);
        SPHelperTemp.getInstance().setLong("state_recover_time", System.currentTimeMillis());
        bookOpenTask = null;
        boolean isInMultiWindowMode = APP.isInMultiWindowMode;
        int isAudio = 0;
        int requestCode;
        if(isInMultiWindowMode ? false : withAnimation)
            requestCode = 4;
        else
            requestCode = 6;
        // Downloaded cartoons open through CartoonUtils with the position from ext.
        if(CartoonUtils.isStatusDownloaded(selectedBook.totalSize))
        {
            int[] position = CartoonUtils.parseOpenPosition(selectedBook.ext); // 书架的 BookInfo 把 readposition 放在 ext
            CartoonUtils.openCartoonForResult(selectedBook.bookId, position[0], position[1], requestCode);
            Util.overridePendingTransition(getActivity(), 0, 0);
            if(notifyOpen)
                FreeLimitManager.getInstance().showRemainingTime(String.valueOf(selectedBook.bookId));
            resetOpenStateDelayed(500L);
            ArrayMap<String, String> eventParams = new ArrayMap<String, String>();
            eventParams.put("bid", String.valueOf(selectedBook.bookId));
            eventParams.put("src", String.valueOf(selectedBook.source));
            eventParams.put("bookname", selectedBook.bookName);
            BEvent.event("bkCartoon", eventParams);
            return;
        }
        ArrayMap<String, String> eventParams = new ArrayMap<String, String>();
        Intent intent;
        if(selectedBook.bookType != 26 && selectedBook.bookType != 27)
        {
            intent = new Intent(getActivity(), Activity_BookBrowser_TXT.class);
        }
        else
        {
            isAudio = selectedBook.bookType == 26 ? 1 : 0;
            intent = new Intent(getActivity(), ClubPlayerActivity.class);
            intent.putExtra("reqType", selectedBook.bookType);
            intent.putExtra("albumId", selectedBook.bookId);
            intent.putExtra("plugin_version", 0);
        }
        // eventParams is empty at this point, so only audio (type 26) reports.
        if(eventParams.size() > 0 || isAudio != 0)
        {
            if(selectedBook.offset == 1)
                eventParams.put("bid", String.valueOf(selectedBook.length));
            else
                eventParams.put("bid", String.valueOf(selectedBook.bookId));
            eventParams.put("src", String.valueOf(selectedBook.source));
            eventParams.put("bookname", selectedBook.bookName);
            BEvent.event(isAudio != 0 ? "openTing" : "bk", eventParams);
        }
        intent.putExtra("FilePath", selectedBook.uuid);
        try
        {
            if(selectedBook.bookType != 26 && selectedBook.bookType != 27)
            {
                // offset 0 prefetches audio info.
                if(selectedBook.offset == 0)
                    PluginRely.fetchSameAudioInfo(String.valueOf(selectedBook.bookId));
                startActivityForResult(intent, requestCode);
                Util.overridePendingTransition(getActivity(), R.anim.anim_book_read_in, R.anim.anim_book_read_in);
                // Without a free-time notice, feature task 1 is added.
                if(notifyOpen && !FreeLimitManager.getInstance().showRemainingTime(String.valueOf(selectedBook.bookId)))
                    TaskMgr.getInstance().addFeatureTask(1);
            }
            else
            {
                PluginLauncher.launch(getActivity(), PluginLauncher.getPluginUrl("pluginwebdiff_bookstore") + "/ClubPlayerFragment", intent.getExtras());
            }
            resetOpenStateDelayed(500L);
        }
        catch(Throwable e)
        {
            LOG.E("log", e.getMessage());
        }
    }

    private void playOpenAnimation(BookInfo info, View view)
    {
        // Animations off open directly; a running animation ignores the tap. Start point: the
        // tapped cover, or the first book under time sort.
        if(ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation)
        {
            setBookshelfEditing(false); // 关了动画: 直接打开
        }
        else if(!this.animating2)
        {
            showOpenBookView();
            animatingView = (BookImageView)view;
            int[] pos = getViewLocation(animatingView);
            if(BookSHUtil.isTimeSort())
            {
                firstPoint = new Point();
                if(gridShelf != null && gridShelf.getChildCount() > 0)
                {
                    final BookImageView bookImageView = getFirstBookView();
                    if(bookImageView != null)
                        firstPoint.x = getBookViewX(bookImageView);
                }
                firstPoint.y = gridShelf.getTop() + gridShelf.getPaddingTop() +
                        headParent.getTop() + BookImageView.topPadding + BookImageView.topOffset - headParent.getScrollY();
                openBookView.setFirstPoint(firstPoint);
            }
            else
            {
                firstPoint = new Point();
                firstPoint.x = pos[0];
                firstPoint.y = pos[1];
                openBookView.setFirstPoint(firstPoint);
            }
            this.animating2 = true;

            BookCoverDrawable cover = animatingView.getSingleCover();
            openBookView.startAnim(new Animator.AnimatorListener(){
                @Override
                public void onAnimationCancel(Animator animator)
                {
                }

                @Override
                public void onAnimationEnd(Animator animator)
                {
                    // Opens with animation request code 4, and the opening flag clears after 200
                    // ms.
                    setBookshelfEditing(true); // 动画结束打开书
                    Handler handler = getHandler();
                    if(handler == null)
                        handler = new Handler();
                    handler.postDelayed(new Runnable(){
                        @Override
                        public void run()
                        {
                            setBookOpening(BookShelfFragment.this, false);
                        }
                    }, 200L);
                }

                @Override
                public void onAnimationRepeat(Animator animator)
                {
                }

                @Override
                public void onAnimationStart(Animator animator)
                {
                }
            }, cover.renderToBitmap(), cover.getBoundsWidth(), cover.getBoundsHeight(), pos[0], pos[1], info.bookPath);
        }
    }

    private int getBookViewX(View view)
    {
        return gridShelf.getLeft() + view.getLeft() + BookImageView.leftPadding;
    }

    private void showConfirmDialog(Activity activity, final boolean bSelectAll, final int selectCount)
    {
        // OK with Boolean data deletes the selected books, data meaning delete files; only when
        // bSelectAll is set.
        DialogHelper.showRemoveBooksDialog(activity, new IDefaultFooterListener(){
            @Override
            public void onEvent(int code, Object data)
            {
                boolean ok = code == IDefaultFooterListener.EVENT_OK;
                if(ok && data != null)
                {
                    if(bSelectAll)
                    {
                        setEditOpen(BookShelfFragment.this, ((Boolean)data).booleanValue());
                    }
                }
            }
        });
    }

    private void showOkDialog(String title, String content, IDefaultFooterListener listener)
    {
        // Progress hidden before the dialog.
        progressDialog.dismissDialog();
        APP.showDialog_OK_new(title, content, listener, true);
    }

    private void showLoadingDialog(String text, DialogInterface.OnDismissListener listener)
    {
        progressDialog.showDialog(text, listener);
    }

    public boolean isPulledDown()
    {
        // Any negative scroll counts as pulled.
        return (headParent != null) && (headParent.getScrollY() < 0);
    }

    private void runOnBookThread(BookImageView imageView, String bookPath, Runnable onComplete)
    {
        // BookTask queries off the main thread.
        new Thread(new BookTask(this, bookPath, imageView, onComplete)).start();
    }

    private void showAddFolderDialog(Activity activity)
    {
        DialogHelper.showAddFolderDialog(activity, APP.getString(R.string.add_new_folder_name), newFolderListener);
    }

    private void showDeleteBookDialog(final String uuid, final String title, final int removeBookId)
    {
        // Online books get the redownload label.
        String btnTxt = APP.getString(R.string.btn_ok);
        if(removeBookId > 0)
            btnTxt = APP.getString(R.string.dialog_bookshelf_del_redownload);
        DialogHelper.showDeleteConfirmDialog(getActivity(), APP.getString(R.string.clear_book_byBookshelf),
                APP.getString(R.string.clear_other_book), APP.getString(R.string.btn_cancel), btnTxt, new IDefaultFooterListener(){
                    @Override
                    public void onEvent(int code, Object data)
                    {
                        // Cancel does nothing. OK opens the online detail page for online books; a
                        // checked box leaves edit mode and reloads, otherwise the book row, cache
                        // and empty folder go.
                        boolean ok = code == IDefaultFooterListener.EVENT_CANCEL;
                        if(!ok && data != null)
                        {
                            ok = code == IDefaultFooterListener.EVENT_OK;
                            boolean checkChanged = (Boolean)data;
                            if(ok)
                            {
                                if(removeBookId > 0)
                                    PluginLauncher.launch(getActivity(), URL.URL_BOOK_ONLINE_DETAIL + removeBookId, null);
                                if(checkChanged)
                                {
                                    updateBookshelfLayout(BookShelfFragment.this);
                                }
                                else
                                {
                                    String classId = DBAdapter.getInstance().queryBookListClassById(uuid);
                                    DBAdapter.getInstance().deleteBook(uuid);
                                    BookCacheManager.getInstance().remove(uuid);
                                    if (!TextUtils.isEmpty(classId))
                                        DBAdapter.getInstance().deleteFolderIfIsEmpty(classId);
                                    setEditState(ShelfMode.Normal, null, null);
                                }
                            }
                        }
                    }
                });
    }

    // ---- members the merged pieces call under these names ----

    /** Listener told of shelf state changes (2: an emptied folder was removed). */
    public interface ShelfStateListener {
        void onStateChanged(int state);
    }

    /**
     * Passed to the listener after a background reload.
     */
    public ShelfStateListener shelfStateListener;
    public int shelfState;
    public boolean progressShowing = false;
    public boolean shelfPanelAnimating = false;
    public boolean guideShowing = false;
    public boolean guideDisabled = false;

    /** Fades the tip view out; a positive count refreshes the shelf afterwards. */
    private static class TipFadeOutListener implements Animation.AnimationListener {
        private final BookShelfFragment mFragment;
        private final int mCount;

        TipFadeOutListener(BookShelfFragment fragment, int count) {
            mFragment = fragment;
            mCount = count;
        }

        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mFragment.mTipView != null) {
                mFragment.mTipView.setVisibility(View.GONE);
            }
            if (mCount > 0) {
                mFragment.reloadShelf();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    }

    /** Refreshes one book's cover off the main thread, then runs onComplete on the UI thread. */
    private static class BookTask implements Runnable {
        private final BookShelfFragment mFragment;
        private final String mBookPath;
        private final BookImageView mView;
        private final Runnable mOnComplete;

        BookTask(BookShelfFragment fragment, String bookPath, BookImageView view, Runnable onComplete) {
            mFragment = fragment;
            mBookPath = bookPath;
            mView = view;
            mOnComplete = onComplete;
        }

        @Override
        public void run() {
            // Queries on this worker thread, then posts; the cover refreshes only when the row
            // exists.
            BookItem item = DBAdapter.getInstance().queryBook(mBookPath);
            Handler handler = mFragment.getHandler();
            (handler == null ? new Handler(Looper.getMainLooper()) : handler).post(new Runnable() {
                @Override
                public void run() {
                    if (item != null && mView != null) {
                        mView.refreshCover(null, mBookPath);
                    }
                    if (mOnComplete != null) {
                        mOnComplete.run();
                    }
                }
            });
        }
    }

    public static void forwardScrollToPosition(BookShelfFragment fragment, int bookId, boolean playing) {
        // The play state of a shelf item is redrawn from the player; only the adapter is refreshed.
        if (fragment.bookAdapter != null) {
            fragment.bookAdapter.notifyDataSetChanged();
        }
    }

    public static void onAdClick(BookShelfFragment fragment) {
        // Loads the ad.
        if (fragment.adView != null) {
            fragment.adView.loadAd();
        }
    }

    public static void openFolder(BookShelfFragment fragment, BookImageView view) {
        fragment.openFolder(view);
    }

    public static boolean interceptOpen(BookShelfFragment fragment, BookInfo book) {
        return fragment.isNetBook(book);
    }

    public static void setPendingOpen(BookShelfFragment fragment, BookInfo book) {
        fragment.selectedBook = book;
    }

    public static boolean checkCanOpen(BookShelfFragment fragment, BookInfo book) {
        return book != null && fragment.checkBookAvailable(book);
    }

    public static void openBook(BookShelfFragment fragment, BookInfo book, View view, BookOpenMode mode) {
        fragment.openBookOrFix(book, view, mode);
    }

    public static void onBookStateClick(BookShelfFragment fragment, BookInfo book) {
        fragment.selectMenuBook(book);
    }

    public static void onEditItemClick(BookShelfFragment fragment, int state, BookImageView view) {
        fragment.onBookItemClick(state, view);
    }

    public static boolean isShelfLoading(BookShelfFragment fragment) {
        return fragment.isShelfBusy();
    }

    public static void showNewFolderDialog(BookShelfFragment fragment, Activity activity) {
        fragment.showAddFolderDialog(activity);
    }

    public static View getCloseView(BookShelfFragment fragment) {
        return fragment.selectAllBtnDrag;
    }

    public static View getMenuButton(BookShelfFragment fragment) {
        return fragment.dragTopName;
    }

    public static void showShelfMenu(BookShelfFragment fragment) {
        fragment.showSearchBar();
    }

    public static void hideOverlay(BookShelfFragment fragment) {
        fragment.hideFolderNameLayout();
    }

    public static View getClearButton(BookShelfFragment fragment) {
        return fragment.folderDeleteText;
    }

    public static View getSearchButton(BookShelfFragment fragment) {
        return fragment.backIcon;
    }

    public static void triggerSearch(BookShelfFragment fragment) {
        fragment.onSearchClicked();
    }

    /**
     * Maps to backHandled.
     */
    public static void setProcessing(BookShelfFragment fragment, boolean processing) {
        fragment.backHandled = processing;
    }

    /**
     * Inverted: not scrollable sets folderScrollPending.
     */
    public static void setFolderScrollable(BookShelfFragment fragment, boolean scrollable) {
        fragment.folderScrollPending = !scrollable;
    }

    /**
     * Maps to isFolderMode.
     */
    public static void setMovingToFolder(BookShelfFragment fragment, boolean moving) {
        fragment.isFolderMode = moving;
    }

    public static void showProgressDialog(BookShelfFragment fragment, String message) {
        fragment.showProgressDialog(message);
    }

    public static void hideProgressDialog(BookShelfFragment fragment) {
        fragment.progressDialog.dismissDialog();
    }

    /** Moves every selected book into the folder name, then runs onMoved on the main thread. */
    public static void moveBooksToFolder(final BookShelfFragment fragment, BookImageView folderView,
                                         final String name, final Runnable onMoved) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A shelf-type target puts books back on the shelf: default class, shelf order and
                // book type. Otherwise folder class and in-folder order. Example: two books into A
                // get folder orders ORDER_BASE and ORDER_BASE + 1. Emptied source folders are
                // deleted; the dialog closes before onMoved.
                ArrayList<String> sources = new ArrayList<>();
                int order = DBAdapter.ORDER_BASE;
                // 全部分类 是书架本身: 书回到书架上, 存法同拖出分类 (ViewGridBookShelf: 书架, 类型 1)
                boolean toShelf = DBAdapter.isFolderTypeBookShelf(name);
                String to = toShelf ? DBAdapter.SHELF_CLASS_DEFAULT : name;
                for (Map.Entry<Long, BookInfo> entry : BookshelfManager.getInstance().getBookMap().entrySet()) {
                    Long key = entry.getKey();
                    String from = DBAdapter.getInstance().queryShelfItemClassById(key);
                    if (!DBAdapter.isFolderTypeBookShelf(from) && !sources.contains(from)) {
                        sources.add(from);
                    }
                    if (entry.getValue() != null) {
                        entry.getValue().className = to;
                    }
                    DBAdapter.getInstance().updateBookClass(key, to);
                    DBAdapter.getInstance().updateShelfItemAll(key, to, toShelf ? -1 : order, toShelf ? order : -1, toShelf ? DBAdapter.SHELF_TYPE_BOOK : DBAdapter.SHELF_TYPE_IN_FOLDER);
                    order++;
                }
                DBAdapter.getInstance().deleteFolderIfIsEmpty(sources);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog(fragment);
                        if (onMoved != null) {
                            onMoved.run();
                        }
                    }
                });
            }
        }).start();
    }

    public static void closeFolder(BookShelfFragment fragment, BookInfo book, BookDragView view) {
        fragment.dropBook(book, view);
    }

    public static void closeShelfFrame(BookShelfFragment fragment, boolean animate, AnimCallback callback) {
        fragment.hideShelfPanel(animate, callback);
    }

    public static void resetDragState(BookShelfFragment fragment) {
        fragment.dragging = false;
    }

    public static boolean isFolderClosing(BookShelfFragment fragment) {
        return fragment.folderAnimating;
    }

    public static void dragOutOfFolder(BookShelfFragment fragment, BookInfo book, BookDragView view, boolean refresh) {
        fragment.dropBook(book, view, refresh);
    }

    public static void onClassNameChanged(BookShelfFragment fragment, String name) {
        fragment.updateFolderTitle(name);
    }

    public static void onFolderNameChanged(BookShelfFragment fragment, String name) {
        fragment.updateFolderTitle(name);
    }

    /** Empty names and names already in use are refused with a toast. */
    public static boolean isInvalidFolderName(BookShelfFragment fragment, String name) {
        // Example: "  " trims to empty and is refused.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim())) {
            APP.showToast(R.string.bookshelf__general__without_category);
            return true;
        }
        return fragment.isFolderNameExist(name.trim());
    }

    public static void showBookDetail(BookShelfFragment fragment, BookInfo book) {
        fragment.selectedBook = book;
        fragment.showMenuDialog();
    }

    public static void showMoveDialog(BookShelfFragment fragment, int count) {
        fragment.showMoveToFolder(count);
    }

    public static void showDeleteDialog(BookShelfFragment fragment, Activity activity, boolean selectAll, int count) {
        fragment.showConfirmDialog(activity, selectAll, count);
    }

    public static View getFloatingView(BookShelfFragment fragment) {
        return fragment.mTipView;
    }

    public static void setFloatingView(BookShelfFragment fragment, View view) {
        fragment.mTipView = view;
    }

    public static void onFolderTaskDone(BookShelfFragment fragment, int type, boolean success) {
        fragment.progressDialog.dismissDialog();
        if (success) {
            fragment.reloadShelf();
        }
    }

    public static void applyHeadLayout(BookShelfFragment fragment) {
        fragment.applyStatusBarLayout();
    }

    public static void forwardPositionScroll(BookShelfFragment fragment, int index, boolean selected) {
        fragment.updateCurrentSelection(index, selected);
    }

    public static void forwardRunnable(BookShelfFragment fragment, Runnable runnable) {
        if (fragment.menuDialog != null) {
            fragment.menuDialog.dismiss();
        }
        fragment.dismissDialogAndRun(runnable);
    }

    public static void setMenuHelper(BookShelfFragment fragment, BookShelfMenuHelper helper) {
        fragment.menuHelper = helper;
    }

    public static void refreshSelectAllButton(BookShelfFragment fragment) {
        fragment.updateSelectAllButton();
    }

    public static FolderViewPager getFolderPager(BookShelfFragment fragment) {
        return fragment.folderPager;
    }

    public static void forwardEditMode(BookShelfFragment fragment, boolean withAnimation, boolean notifyOpen) {
        fragment.openBook(withAnimation, notifyOpen);
    }

    public static void forwardDigestClick(BookShelfFragment fragment, View view) {
        fragment.onDigestClick(view);
    }

    public static int getEditBarHeight(BookShelfFragment fragment) {
        return fragment.editBarHeight;
    }

    public static int getTitleBarHeight(BookShelfFragment fragment) {
        return fragment.firstVisibleIndex;
    }

    public static void setHeaderOffset(BookShelfFragment fragment, float offset) {
        if (fragment.emptyLayout != null) {
            fragment.emptyLayout.setTranslationY(offset);
        }
    }

    public static RelativeLayout getContentLayout(BookShelfFragment fragment) {
        return fragment.contentLayout;
    }

    public static void forwardHeadOffset(BookShelfFragment fragment, float offset) {
        if (fragment.contentLayout != null) {
            fragment.contentLayout.setTranslationY(offset);
        }
    }

    public static int[] forwardItemPosition(BookShelfFragment fragment, BookImageView view) {
        return fragment.getViewLocation(view);
    }

    public static void submitSearch(BookShelfFragment fragment) {
        fragment.resetEditMode();
    }

    public static void jumpToBookStore(BookShelfFragment fragment) {
        if (fragment.getActivity() instanceof ActivityBookShelf) {
            ((ActivityBookShelf) fragment.getActivity()).selectTab(MainTabConfig.TAB_BOOKSTORE);
        }
    }

    public static OpenBookView getOpenBookView(BookShelfFragment fragment) {
        return fragment.openBookView;
    }

    public static void setOpenBookView(BookShelfFragment fragment, OpenBookView view) {
        fragment.openBookView = view;
    }

    public static void accessSelectAll(BookShelfFragment fragment) {
        fragment.selectAllBooks();
    }

    public static void accessFinishEditing(BookShelfFragment fragment) {
        fragment.finishEdit();
    }

    public static void onSortFinished(BookShelfFragment fragment) {
        // Clears the sort busy flag and reloads.
        fragment.folderScrollPending = false;
        fragment.reloadShelf();
    }

    public static ProgressDialogHelper getProgressDialog(BookShelfFragment fragment) {
        return fragment.progressDialog;
    }

    public static ShelfStateListener getShelfStateListener(BookShelfFragment fragment) {
        return fragment.shelfStateListener;
    }

    /** Tag of the progress dialog the shelf data task runs under. */
    public static Object getDialogTag() {
        return lock;
    }

    public static ShelfDataTask getDataTask(BookShelfFragment fragment) {
        return fragment.mClassifyDataTask;
    }

    public static void setEditModeFlag(BookShelfFragment fragment, boolean editing) {
        fragment.isEditing = editing;
    }

    public static void setBookOpening(BookShelfFragment fragment, boolean opening) {
        fragment.mBookOpening = opening;
    }

    /** Deletes the selected books (with their files when deleteFiles) and leaves edit mode. */
    public static void setEditOpen(BookShelfFragment fragment, boolean deleteFiles) {
        // Emptied folders are deleted, the selection cleared, edit mode left, and the shelf
        // reloads.
        ArrayList<String> classes = new ArrayList<>();
        for (BookInfo book : BookshelfManager.getInstance().getBookMap().values()) {
            if (book == null) {
                continue;
            }
            // 书架的 BookInfo: uuid 是书的文件, extra 是分类, createTime 是 booklist 的 id
            if (!TextUtils.isEmpty(book.extra) && !classes.contains(book.extra)) {
                classes.add(book.extra);
            }
            // 删除原文件时连同书签、划线、文件、封面、缓存
            if (deleteFiles) {
                BaseBook.deleteBook(DBAdapter.getInstance().queryBook(book.createTime), true);
            } else {
                DBAdapter.getInstance().deleteBook(book.createTime);
            }
            BookCacheManager.getInstance().remove(book.uuid);
        }
        DBAdapter.getInstance().deleteFolderIfIsEmpty(classes);
        BookshelfManager.getInstance().clearBooks();
        fragment.setEditState(ShelfMode.Normal, null, null);
        fragment.reloadShelf();
    }

    public static void updateBookshelfLayout(BookShelfFragment fragment) {
        fragment.setEditState(ShelfMode.Normal, null, null);
        fragment.reloadShelf();
    }

    @Override
    public boolean isShowing2() {
        return isShowing();
    }

    @Override
    public void hide() {
        if (headParent != null) {
            // Scrolls the head back.
            headParent.animateScrollTo(0);
        }
    }

    private boolean isTopPanelShown() {
        return menuDialog != null && menuDialog.isShowing();
    }

    private void toggleTopPanel(boolean show) {
        if (show) {
            showMenu();
        } else if (menuDialog != null) {
            menuDialog.dismiss();
        }
    }

    private void toggleEditPanel(boolean show) {
        // Hiding slides only the bottom bar.
        if (show) {
            showEditBars();
        } else {
            hideEditBar(null, false);
        }
    }

    private void toggleBottomPanel(boolean show) {
        if (show) {
            showBottomMenu();
        } else if (bottomBar != null) {
            bottomBar.setVisibility(View.INVISIBLE);
        }
    }

    private void showEditBars() {
        showEditBar();
        showBottomMenu();
    }

    private void selectBook(BookInfo book) {
        BookshelfManager.getInstance().addBook(book);
    }

    private void updateFolderTitle() {
        updateFolderTitle(className);
    }

    private void updateFolderTitle(String name) {
        // A null name is ignored; the call also sets className.
        if (name == null) {
            return;
        }
        className = name;
        if (folderNameText != null) {
            folderNameText.setText(name);
        }
        if (dragTopName != null) {
            dragTopName.setText(name);
        }
    }

    private void onFolderOpened() {
        refreshFolder();
    }

    /** Leaves edit mode, running callback once the bars are gone. */
    private void notifyListeners(AnimCallback callback, boolean animate) {
        setEditState(ShelfMode.Normal, null, callback);
    }

    private void exitSearch() {
        hideFolderNameLayout();
    }

    private void setScrollProgress(float progress) {
        setHeaderTranslationY(progress);
    }

    private void onCursorChanged(boolean sync) {
        // sync marks data dirty before the refresh.
        if (sync) {
            CloudSyncManager.getInstance().markDirty();
        }
        updateShelf(sync);
    }

    private void closeMenus() {
        if (menuDialog != null) {
            menuDialog.dismiss();
        }
        if (sortDialog != null) {
            sortDialog.dismiss();
        }
    }

    private void resetFolderPanel() {
        inflateShelfFrame(); // showMoveToFolder 先用面板里的视图, 再显示面板
        hideFolderNameLayout();
    }

    private String getCurrentOpenFolder() {
        return isFolderOpen() ? className : null;
    }

    private void setMoveFolderPanelVisible(boolean animate, int count) {
        // Any folder rows give type 1.
        showShelfPanel(!animate, count > 0 ? 1 : 0);
    }

    private void updateBottomBarState() {
        if (bottomBar != null) {
            bottomBar.setEnabledExceptSort(bottomBar, BookshelfManager.getInstance().getBookCount() > 0);
        }
    }

    private void animateFolderOut(AnimCallback callback, boolean animate) {
        hideFolderPanel(callback, animate);
    }

    private void animateShelfIn(AnimCallback callback, boolean animate) {
        hideShelfPanel(animate, callback);
    }

    private void switchDigest(DigestData to, DigestData from, int direction) {
        // Redraws only for a different target.
        if (to != null && to != from && digestLayout != null) {
            digestLayout.refresh(1);
        }
    }

    private void refreshDigestHead() {
        digestController.advanceShowNumber();
    }

    private void updateDigest(DigestData digest) {
        digestController.refreshDigest(false);
    }

    private void inflateFolderFrame() {
        // folderFrame becomes the drawer.
        initFolderView();
        folderFrame = bookshelfFolderLayout;
    }

    private void initFolderViews() {
        bindListeners();
    }

    private void resetFolderFrame() {
        hideFolderNameLayout();
    }

    private void showFolderPanel() {
        showFolder();
    }

    private void refreshShelfData() {
        updateJumpToStoreVisibility();
        updateSelectionTitle();
    }

    private void applyShelfState(int state) {
        if (shelfStateListener != null) {
            shelfStateListener.onStateChanged(state);
        }
    }

    private void inflateShelfFrame() {
        if (shelfFrame == null) {
            folderOnlyView = null; // releaseShelfFrame 清空了旧面板: 重新填充
            initFolderOnlyView();
            shelfFrame = folderOnlyView;
        }
    }

    private void initShelfPanel() {
        updateSelectedCount(BookshelfManager.getInstance().getBookCount());
    }

    private void showShelfGuide(Activity activity) {
        // No guide layout ships with the shelf; the guide counts as shown once per fragment.
        guideShowing = true;
        guideDisabled = true;
    }

    private void onOpenBookAnimEnd() {
        // Releases the overlay.
        animating2 = false;
        releaseOpenBookView();
    }

    private void prepareFolderClose() {
        UiUtil.hideVirtualKeyboard(getActivity(), classNameEdit);
        hideFolderNameLayout();
    }

    private void highlightDroppedBook(BookInfo book) {
        if (book != null) {
            highlightBook(book.filePath, true);
        }
    }

    private void resetFolderViews() {
        showCoverImage(false);
        folderOpened = false;
    }

    private void refreshAfterFolderClose() {
        reloadShelf();
    }

    private void resetOpenStateDelayed(long delay) {
        // Clears the opening flag after the delay.
        Handler handler = getHandler();
        (handler == null ? new Handler(Looper.getMainLooper()) : handler).postDelayed(new Runnable() {
            @Override
            public void run() {
                mBookOpening = false;
            }
        }, delay);
    }
}

