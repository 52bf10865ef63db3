package com.torbedor.iReader.cartoon.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.DanmuInfoView;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.iReader.ui.window.WindowPdfReadMore;
import com.torbedor.iReader.ui.window.WindowReadBright;

import app.pay.AutoBuyConfig;

import cartoonbase.CartoonActionListener;
import app.cartoon3.CartoonPageAdapter;
import app.cartoon3.ChapterListController;
import app.cartoon3.ReaderMessageActivity;

import app.cartoon.BookCache;
import app.cartoon.BookChargeInfo;
import app.cartoon.CartoonPaintQueue;
import app.cartoon.CartoonUtils;
import app.cartoon.OpenModeCache;
import app.cartoon.PageEventSink;
import cartoondata.PagePosition;

import app.cartoon2.CacheEvent;
import app.cartoon2.CartoonCallback;
import app.cartoon2.CartoonHeadManager;

import app.cloud.sync.CloudSyncManager;

import danmu.DanmuController;

import httpclient.HttpChannel;
import app.http.HttpRequest;
import httpclient.OnHttpEventListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import app.plugin2.PluginLauncher;

import auth.LoginHelper;

import app.mine.MineUrls;

import sync.model.BookNotes;
import notes.NotesCallback;

import org.json.JSONObject;

import reader.pulldown.AutoBuyController;
import reader.pulldown.ReadMoreMenu;

import readtime.ReadDuration;

import scroll.ScrollCallback;

import eventcache.LoginStats;

import app.util2.StringUtil;

import toast.ToastHelper;

import web.WebNavigator;

/**
 * 漫画阅读页面
 */
public class ActivityCartoon extends ReaderMessageActivity implements CartoonActionListener, CartoonSaleView.SaleListener {
    public static final int MODE_PAGER = 1;
    public static final int MODE_LIST = 2;

    /**
     * These constants are the values stored in orientationState, where -1 means not yet known.
     * Both the orientation listener and adjustForNotch map display rotation 1 to
     * ORIENTATION_PORTRAIT and rotation 3 to ORIENTATION_LANDSCAPE, and that state decides which
     * menu padding is applied.
     */
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;
    public static final int ORIENTATION_REVERSE = 3;

    /**
     * Static debounce stamp for the end-of-book jump in pagerScrollListener. It starts at -1, so
     * the first reach-end event always passes, because now minus -1 is far above one second.
     */
    public static long lastClickTime = -1L;
    /**
     * 是否应当刷新
     **/
    public static boolean shouldRefreshPage = true;

    /**
     * Created only in onCreate on devices that DiffShapeScreenUtil marks as diff-screen, so it
     * stays null elsewhere and every use is guarded. It is enabled in landscape and disabled in
     * portrait and in onPause.
     */
    public OrientationEventListener orientationListener;
    /**
     * Filled lazily by getDisplayRotation on first use and kept for later rotation queries.
     */
    public Display display;
    /**
     * Created on the first onResume and restarted on every resume. onPause and onStop call it
     * without a null check, which relies on resume having run before them.
     */
    public ReadDuration readingTimer;
    /**
     * Set by onDrmError when the DRM status in the message data is 3. The dialog listener reads it
     * to tell the single acknowledge button apart from the buy button.
     */
    public boolean singleButtonDrm;
    public View contentView;
    /**
     * Written by ListScrollListener with the latest list scroll state, not an item position.
     */
    public int listPosition;
    public CartoonViewPager pagerView;
    public CartoonListView listView;
    /**
     * Full-screen page view used while the first chapter loads, and the fallback target for
     * reload, refresh and the charge view whenever no pager or list page is available.
     */
    public CartoonPageView loadingView;
    /**
     * 当前错误页
     **/
    public CartoonPageView currentPageView;
    public CartoonInfoView infoView;
    public DanmuInfoView danmuView;
    public FrameLayout bottomViewContainer;
    /**
     * Both adapters are created lazily by initContentView once the first chapter arrives, so
     * either one may be null before that.
     */
    public CartoonPagerAdaper pagerAdapter;
    public CartoonPageAdapter listAdapter;
    /**
     * Set when the menu's Pre or Next button is tapped. While it is set, onChapterDataLoaded jumps
     * to the start of the chapter that answers the current request instead of keeping the present
     * page. Closing the menu or opening the fee page clears it.
     */
    public boolean chapterLoading;
    public NightShadowFrameLayout nightShadowLayout;
    public boolean nightMode;
    public boolean danmuEnabled;
    /**
     * openCartoon resets these three flags. firstChapterReached and lastChapterReached make
     * onLoadPreChapterFail and onReadOver do their list rework only once, and they gate the start
     * and end callbacks in pagerScrollListener.
     */
    public boolean readOver;
    public boolean firstChapterReached;
    public boolean lastChapterReached;
    /**
     * Ensures that the cloud-progress restore triggered by message 910008 runs only once per
     * activity instance. openCartoon does not reset it.
     */
    public boolean chapterInfoFetched;
    public boolean batchPurchased;
    /**
     * Taken from the first loaded chapter (0 when isCompleted(), otherwise its pageSize) or from
     * the cached open mode. It is passed to CartoonHelper to choose the orientation and whether
     * pager mode applies.
     */
    public int pageMode;
    /**
     * Seeded from the first chapter's status and saved with the open mode. switchScreenOrientation
     * and onChapterDataLoaded use it as the read mode when no cached record exists.
     */
    public int currentPageIndex;
    public int pageIndexState;
    public ConfigChanger configChanger;
    /**
     * The chapter and page loader for the open book. onNewIntent replaces it when a different book
     * id arrives, and otherwise only resets it.
     */
    public PageEventSink cartoonReader;
    /**
     * The page entry last shown in the bottom info bar. reportBook reads it to name the chapter
     * and page.
     */
    public BookCache.PageEntry currentPageData;
    public WindowCartoonRead cartoonReadWindow;
    /**
     * 漫画章节数据缓存信息
     */
    public SparseArray<BookCache> chapterCache;
    public SystemBarTintManager systemBarManager;
    public BroadcastReceiver timeReceiver;
    /**
     * Network type name shown in the info bar. updateInfoTime replaces null or empty with "" and
     * shows an offline label instead when the chapter's images are on disk.
     */
    public String timeString;
    /**
     * Set when the DRM dialog sends the user to the VIP page. onResume then clears the DRM flags,
     * reloads the current page and resets this flag.
     */
    public boolean reloadOnResume;
    /**
     * Set by the menu's add-to-shelf action so canAddToBookshelf stops offering the shelf dialog
     * on exit.
     */
    public boolean bookshelfAdded;
    /**
     * Ensures the audio-button exposure event is sent at most once per activity instance.
     */
    public boolean audioExposed;
    /**
     * The more-window while it is open. Its close listener sets this back to null, and
     * refreshMoreWindow acts only while it is shown.
     */
    public WindowBase activeWindow;
    public ZyEditorView danmuEditor;
    /**
     * DanmuController created in initViews. Many lifecycle paths call it without a null check, so
     * initViews has to run before any of them.
     */
    public DanmuController interactionTracker;
    /**
     * Charge info taken from AutoBuyConfig when message 600 arrives. showChargeView,
     * showChargeInfo, onBuyClick and setCurrentPage read it.
     */
    public BookChargeInfo chapterInfo;
    /**
     * Limits the page-load error toast of message 910016 to one showing per activity.
     */
    public boolean showLoadErrorToast = true;
    /**
     * Set by a manual brightness change. The more-window's close listener sends one brightness
     * event and clears it.
     */
    public boolean brightnessChanged = false;
    /**
     * 当前阅读模式
     **/
    public int readMode = -1;
    /**
     * Adapters subscribe to this observable through setObservable. It sends true on resume and
     * while scrolling is idle or being dragged, and false on pause and while a scroll settles
     * (state 2).
     */
    public ChapterObservable chapterObservable = new ChapterObservable();
    /**
     * Set by onDrmError while a DRM dialog or a reload for it is pending. It stops a second
     * dialog, sends message 600 to the fee activity instead of the inline sale view, and lets
     * messages 910017 and 910018 reload the page once.
     */
    public boolean chapterLoadingRequested = false;
    public boolean showingDrmDialog = false;
    /**
     * Starts at -1. adjustForNotch or the orientation listener fills it from the display rotation,
     * and toggleMenu uses it to pad the menu in landscape.
     */
    public int orientationState = -1;
    /**
     * Set when a purchase page is opened and cleared on each resume. While it is set, the idle
     * branch of ListScrollListener returns before updating the position.
     */
    public boolean orderPending = false;
    /**
     * Read once from SPHelper key "readFeePageSwitch" (default true). When it is false, message
     * 600 always opens the fee activity rather than the inline sale view.
     */
    public boolean readFeePageEnabled = true;

    /**
     * Shared by the pager and the list: reaching the end opens the more-books page once the last
     * chapter is known, and reaching the start shows a toast once the first chapter is known.
     */
    public ScrollCallback pagerScrollListener = new ScrollCallback() {
        @Override
        public void onReachEnd() {
            // 一秒内的重复触发不再跳转
            if (lastChapterReached && !(System.currentTimeMillis() - lastClickTime > 0L
                    && System.currentTimeMillis() - lastClickTime < 1000L)) {
                openMoreBook();
                lastClickTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onReachStart() {
            if (firstChapterReached) {
                APP.showToast(R.string.tip_already_first_chapter);
            }
        }
    };

    /**
     * Retry hooks from the page views: reload one page, or request a whole chapter again.
     */
    public CartoonPageView.PageCallback pageCallback = new CartoonPageView.PageCallback() {
        @Override
        public void onReload(BookCache.PageEntry pageEntry) {
            // Network type -1 only triggers the no-network toast. The retry still goes ahead.
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.booklist_nonet_toast);
            }
            // Clears the load manager's state before requesting the page again, using the same
            // load mode 11 this class passes everywhere.
            cartoonReader.loadManager.reset();
            cartoonReader.loadPage(pageEntry, 11);
        }

        @Override
        public void onLoadChapter(int chapterId) {
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.booklist_nonet_toast);
            }
            loadChapter(chapterId, 11);
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key press restarts the keep-screen-on timer.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            restScreenOn();
        }

        // In immersive mode, Back with the menu open does not just close the menu. It removes the
        // menu without animation and finishes the activity 100 ms later.
        if (mControl.isShowing(WindowControl.ID_MENU) && isEnableImmersive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            mControl.dismissWithoutAnimation(WindowControl.ID_MENU);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100L);
            return true;
        }
        // WindowControl sees every key first. The activity handles the key only if no window
        // consumes it.
        return mControl.dispathKey(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // A touch down also restarts the keep-screen-on timer.
        if (me.getAction() == MotionEvent.ACTION_DOWN) {
            restScreenOn();
        }
        // ACTION_MASK removes the pointer index, so secondary-finger events are
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP and fall through the switch. DanmuController
        // is told only about the first finger going down and the whole gesture ending.
        final int action = me.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                DanmuController.onTouchDown();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                DanmuController.onTouchUp();
                break;
        }

        return super.dispatchTouchEvent(me);
    }

    @Override
    public void finish() {
        // When the book qualifies for the shelf prompt, leaving waits on the dialog result instead
        // of closing right away.
        if (canAddToBookshelf()) {
            APP.showDialog(APP.getString(R.string.add_to_bookshelf), APP.getString(R.string.wether_add_shelf), new IDefaultFooterListener() {
                @Override
                public void onEvent(int eventCode, Object extend) {
                    // Cancelling the dialog keeps the reader open. The negative or neutral button
                    // adds the book to the shelf before leaving, and any other button leaves
                    // without adding it.
                    if (eventCode != IDefaultFooterListener.EVENT_CANCEL) {
                        if ((eventCode == IDefaultFooterListener.EVENT_NEGATIVE || eventCode == IDefaultFooterListener.EVENT_NEUTRAL) && cartoonReader != null) {
                            cartoonReader.addToBookshelf();
                        }
                        finishReading();
                    }
                }
            }, null);
            return;
        }
        finishReading();
    }

    @Override
    public ArrayList<View> getBottomView() {
        // Collects the bottom views of the menu window, the more-window and the bottom container,
        // in that order, skipping missing ones. It returns null rather than an empty list when
        // none exist.
        ArrayList<View> list = new ArrayList<View>(2);
        if (cartoonReadWindow != null && cartoonReadWindow.getBottomView() != null) {
            list.add(cartoonReadWindow.getBottomView());
        }
        if (activeWindow != null && activeWindow.getBottomView() != null) {
            list.add(activeWindow.getBottomView());
        }

        if (bottomViewContainer != null) {
            list.add(bottomViewContainer);
        }
        return list.size() == 0 ? null : list;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message codes come from the reader and the load pipeline. Each handled case sets done,
        // and anything left unhandled goes to the parent handler.
        int what = msg.what;
        boolean done;
        switch (what) {
            case 412:
                onDrmError(msg);
                done = true;
                break;
            case 600:
                // The charge info is shown inline only when no DRM request is pending, no Pre/Next
                // chapter load is running and the fee-page switch is on. Otherwise the fee
                // activity opens under request code 4096.
                if (!chapterLoadingRequested && !chapterLoading && readFeePageEnabled) {
                    APP.hideProgressDialog();
                    if ((chapterInfo = AutoBuyConfig.getInstance().getChargeInfo()) != null) {
                        // When a DRM dialog led here, showingDrmDialog makes showChargeInfo put
                        // the sale view on the current pager view or first list child rather than
                        // scanning for the charged chapter.
                        showChargeInfo(showingDrmDialog);
                    } else {
                        // Without charge info there is nothing to sell, so the loading view is
                        // simply refreshed.
                        CartoonPageView pageView = loadingView;
                        if (pageView != null) {
                            pageView.refresh();
                        }
                    }
                    if (showingDrmDialog) {
                        showingDrmDialog = false;
                    }
                    done = true;
                    break;
                }
                // The result comes back in onActivityResult under 4096. A pending Pre/Next load is
                // dropped at this point.
                startActivityForResult(feeIntent(AutoBuyConfig.getInstance().getChargeInfo()), 4096);
                if (chapterLoading) {
                    chapterLoading = false;
                }
                done = true;
                break;
            case 90061:
                // A parse error closes the reader after a toast.
                APP.showToast(R.string.book_parse_error);
                hideProgressDialog();
                finish();
                done = true;
                break;
            case 910008:
            case 910011:
                // Both codes are consumed, but only 910008 starts the cloud progress restore, and
                // only the first time.
                if (cartoonReader != null && 910008 == what && !chapterInfoFetched) {
                    chapterInfoFetched = true;
                    restoreCloudProgress();
                }
                done = true;
                break;
            case 910009:
                ToastHelper.showToast(R.string.chapterlist_update_fail);
                done = true;
                break;
            case 910012:
            case 910017:
            case 910018: {
                // Chapter data arrived, so the page refresh flag is raised again before the data
                // is merged.
                setShouldRefreshPage(true);
                hideProgressDialog();
                CartoonCallback cartoonCallback = (CartoonCallback) msg.obj;
                onChapterDataLoaded(cartoonCallback);
                // For 910017 and 910018 after a DRM request, the page the reader was on is loaded
                // again. The size check keeps get(pageIndex - 1) in range: pageIndex 3 needs at
                // least 3 pages and loads list index 2.
                if (910012 != msg.what && chapterLoadingRequested) {
                    chapterLoadingRequested = false;
                    showingDrmDialog = false;
                    if (cartoonCallback != null
                            && cartoonCallback.chapter != null
                            && cartoonCallback.chapter.pages != null
                            && cartoonCallback.chapter.pages.size() >= cartoonReader.pageIndex) {
                        cartoonReader.loadManager.reset();
                        cartoonReader.loadPage(cartoonCallback.chapter.pages.get(cartoonReader.pageIndex - 1), 11);
                    }
                }
                done = true;
                break;
            }
            case 910015:
                onPaintLoaded((CacheEvent) msg.obj);
                done = true;
                break;
            case 910016:
                // The error toast is shown once and not while a DRM flow is pending, but the event
                // still reaches onPaintLoaded so the page view gets whatever bitmap the event
                // carries.
                if (showLoadErrorToast && !chapterLoadingRequested) {
                    APP.showToast(R.string.chapter_page_load_error);
                    showLoadErrorToast = false;
                }
                onPaintLoaded((CacheEvent) msg.obj);
                done = true;
                break;
            case 910019:
                // msg.obj must be a Boolean here. It decides whether onReadOver shows its toast.
                onReadOver(((Boolean) msg.obj).booleanValue());
                done = true;
                break;
            case 910020:
                onLoadPreChapterFail();
                done = true;
                break;
            case 910021: {
                Object obj = msg.obj;
                // A null object becomes 0, which matches no case in handleScreenAction and is
                // ignored.
                handleScreenAction(obj == null ? 0 : ((Integer) obj).intValue());
                done = true;
                break;
            }
            case 910025:
                showNetAlertDialog();
                done = true;
                break;
            case 910026:
                onNetworkChanged();
                done = true;
                break;
            case 920008:
                closeNavigationBarIfIdle();
                done = true;
                break;
            case 920014:
                // Falls through on purpose: after the publish toast, the pages of the chapter
                // DanmuController last loaded are refreshed as for 920015.
                onDanmuPublished();
            case 920015:
                refreshChapterPages(interactionTracker.getLoadedChapterId());
                done = true;
                break;
            case 920027: {
                // The danmu controller is switched to state 8 and a long-press close click is
                // reported with the book's name and id, or empty strings when the book item is
                // missing.
                interactionTracker.setState(8);
                EventMapData mapData = new EventMapData();
                BookItem item = cartoonReader.getBookItem();
                String bookname = "";
                String bookid;
                if (item != null && cartoonReader != null) {
                    bookname = cartoonReader.getBookItem().mName;
                    bookid = cartoonReader.getBookId();
                } else {
                    bookid = "";
                }
                mapData.page_type = "reading";
                mapData.page_name = bookname;
                mapData.page_key = bookid;
                mapData.cli_res_type = "close_barrage";
                mapData.cli_res_name = "长按关闭弹幕";
                Util.clickEvent(mapData);
                done = true;
                break;
            }
            case 920028:
                interactionTracker.setState(0);
                done = true;
                break;
            case 920029:
                interactionTracker.setPlaying(false);
                done = true;
                break;
            case 920030:
                interactionTracker.setStateFromTouch(0, true);
                done = true;
                break;
            default:
                done = false;
                break;
        }
        // Returns true when a case here handled the message, otherwise whatever the parent handler
        // returns.
        return done || super.handleMessage(msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 4096 is the fee activity, 36866 is the settings screen opened from the
        // push-permission dialog. 8451 and 28672 are not started in this class.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4096:
                // -1 is Activity.RESULT_OK. After a successful payment the book detail is marked
                // for refresh and the page that showed the sale view is reloaded.
                if (-1 == resultCode) {
                    PluginRely.mRefreshBookDetail = true;
                    if (currentPageView != null) {
                        currentPageView.reload();
                    }
                } else {
                    // A cancelled fee page (RESULT_CANCELED, 0) reloads the loading view only
                    // while the fee-page switch is on. Any non-OK result clears both DRM flags.
                    if (resultCode == 0 && readFeePageEnabled) {
                        loadingView.reload();
                    }
                    chapterLoadingRequested = false;
                    showingDrmDialog = false;
                }
                break;
            case 8451:
            case 28672:
                // The DRM flags and the head cache are cleared for any result. On OK the loading
                // view reloads with shouldRefreshPage lowered first.
                chapterLoadingRequested = false;
                showingDrmDialog = false;
                CartoonHeadManager.getInstance().clearHeadCache();
                if (-1 == resultCode) {
                    shouldRefreshPage = false;
                    loadingView.reload();
                }
                break;
            case 36866:
                // Returning OK from the settings screen requests the order again.
                if (-1 == resultCode && cartoonReader != null) {
                    cartoonReader.requestOrder();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses any danmu popup. If the danmu editor is open, it only hides the
        // editor and does not leave.
        if (interactionTracker != null) {
            interactionTracker.dismiss();
        }
        if (danmuEditor.getVisibility() == View.VISIBLE) {
            danmuEditor.setVisibility(View.INVISIBLE);
            closeNavigationBarIfIdle();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The same portrait flag drives the sale view's layout, the notch padding and the
        // orientation listener, which runs only in landscape.
        boolean isScreenPortrait = isScreenPortrait();
        if (currentPageView != null) {
            currentPageView.setPortrait(isScreenPortrait);
        }
        adjustForNotch();

        if (orientationListener != null) {
            if (isScreenPortrait) {
                orientationListener.disable();
            } else {
                orientationListener.enable();
            }
        }
        // Navigation-bar and danmu adjustments apply only after at least one chapter is in the
        // cache.
        if (chapterCache != null && chapterCache.size() != 0) {
            if (isScreenPortrait) {
                SystemBarUtil.closeNavigationBar(this);
            }

            interactionTracker.onConfigChanged();
            if (danmuEditor != null) {
                danmuEditor.onConfigurationChanged(newConfig);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cutout mode is set before super.onCreate so the window is created with it.
        DiffShapeScreenUtil.setDisplayCutoutShortEdges(getWindow());
        super.onCreate(savedInstanceState);
        // Read once per activity. onNewIntent does not read it again.
        readFeePageEnabled = SPHelper.getInstance().getBoolean("readFeePageSwitch", true);
        hideSoftInput();

        // The window and decor backgrounds are cleared so only the reader's own layout paints the
        // screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getDecorView().setBackgroundDrawable(null);

        setContentView(R.layout.browser_cartoon);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        danmuEditor = findViewById(R.id.cartoon_page_editor);

        // The danmu editor is used only for text. Image and book insertion do nothing, and submit
        // hands the text to DanmuController.
        danmuEditor.initControlBar(3, 30, new ZyEditorHelper.IInteractListener() {
            @Override
            public void insertImg(ZyEditorView view) {
            }

            @Override
            public void insertBook(ZyEditorView view, String bookId) {
            }

            @Override
            public void submit(ZyEditorView view, String msg) {
                interactionTracker.sendDanmu(msg);
            }
        });
        danmuEditor.updateEditTextHint("", getString(R.string.editor_danmu_hint));

        // When the editor hides, the navigation bar closes again if no menu or window is showing.
        danmuEditor.setUIListener(new ZyEditorHelper.IUIListener() {
            @Override
            public void hide() {
                closeNavigationBarIfIdle();
            }

            @Override
            public void show(int top, int height) {
            }
        });
        danmuEditor.setVisibility(View.INVISIBLE);

        restScreenOn();
        // Stale pending callbacks and cache events from an earlier reader session are dropped
        // before the new reader starts, because onResume replays whatever is stored there.
        CartoonHelper.setPendingCallback(null);
        CartoonHelper.clearCacheEvents();
        batchPurchased = false;
        audioExposed = false;
        chapterCache = new SparseArray<BookCache>();
        chapterInfoFetched = false;
        configChanger = new ConfigChanger();
        // Views and DanmuController are set up before the extras check, since finish() and the
        // lifecycle methods use them even when the activity closes right away.
        initViews();
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        // Clears the chapter ids that onDrmError queued for reload in an earlier session.
        CartoonHeadManager.getInstance().pendingIds.clear();

        String bookId = bundle.getString("cartoonId");
        // Missing int extras read as 0. openCartoon later raises a chapter id below 1 to 1.
        int currentChapterId = bundle.getInt("paintId");
        int pageIndex = bundle.getInt("pageId");
        if (StringUtil.isBlank(bookId)) {
            APP.showToast(R.string.book_open_error);
            finish();
            return;
        }

        // Order matters: the reader is prepared and its load manager initialised before
        // openCartoon requests the first chapter through it.
        cartoonReader = new PageEventSink(bookId, currentChapterId, pageIndex);
        cartoonReader.prepare();
        cartoonReader.loadManager.init();
        openCartoon(bookId, currentChapterId, pageIndex);

        // Refreshes the book-circle post count at most every 12 hours. See updateCircleCount.
        updateCircleCount(bookId);
        APP.mNeedRefreshReadTime = true;
        mStartOpenBookTime = System.currentTimeMillis();

        // The danmu editor's event data and the download-record cleanup need the book item, so
        // both are skipped when the reader has none.
        if (null != cartoonReader.getBookItem()) {
            danmuEditor.initBEvent(bookId, cartoonReader.getBookItem().mName, 3);
            FileDownloadManager.getInstance().removeRecommedDb(cartoonReader.getBookItem().mFile, cartoonReader.getBookItem().mType, cartoonReader.getBookItem().mBookID);
        }

        //为齐刘海、水滴屏设备横竖屏切换
        if (DiffShapeScreenUtil.mIsDiffScreen) {
            // On diff-screen devices the sensor is watched so the notch padding follows a flip
            // between the two landscape directions.
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_GAME) {
                @Override
                public void onOrientationChanged(int i) {
                    // The listener reports degrees from 0 to 359 (or -1 when the angle is unknown,
                    // which matches neither range). For example, 290 falls in the 260–315 band.
                    int orientation = i % 360;

                    // 判断是横屏还是反向横屏
                    if (orientation > 260 && orientation < 315) {
                        // The state changes, and adjustForNotch runs, only when the display
                        // rotation already agrees and the state actually differs. Repeated sensor
                        // events in the same band do nothing.
                        if ((orientationState == ORIENTATION_LANDSCAPE || orientationState == -1) && getDisplayRotation() == 1) {
                            orientationState = ORIENTATION_PORTRAIT;
                            adjustForNotch();
                        }
                    } else if (orientation > 80 && orientation < 135) {
                        if ((orientationState == ORIENTATION_PORTRAIT || orientationState == -1) && getDisplayRotation() == 3) {
                            orientationState = ORIENTATION_LANDSCAPE;
                            adjustForNotch();
                        }
                    }
                }
            };
            orientationListener.enable();
        }
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        super.onCustomMultiWindowChanged(isInMultiWindowMode);
        // Entering or leaving multi-window mode re-applies the system bars if a window is showing,
        // and passes the change to the danmu editor.
        refreshSystemBarsForWindow();
        if (danmuEditor != null) {
            danmuEditor.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }

    @Override
    public void onDestroy() {
        // Restores the system brightness, releases charge state and read-time tracking, then stops
        // danmu playback and detaches it from both adapters before the activity is destroyed.
        setBrightnessToSystem();
        AutoBuyConfig.getInstance().release();
        dealWithRefreshReadTime();
        interactionTracker.setPlaying(false);
        interactionTracker.release(listAdapter, pagerAdapter);
        orientationListener = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys turn pages only when no window is showing, volume-key paging is enabled
        // and the active adapter holds pages. Otherwise the system handles them.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (mControl.hasShowWindow()) {
                return false;
            }
            ChapterListController c = getChapterAdapter();
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && null != c && c.getSize() > 0) {
                turnPageDown();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mControl.hasShowWindow()) {
                return false;
            }
            ChapterListController c = getChapterAdapter();
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && null != c && c.getSize() > 0) {
                turnPageUp();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key toggles the reader menu on release.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleMenu();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (mControl.hasShowWindow()) {
                return super.onKeyUp(keyCode, event);
            }
            ChapterListController c = getChapterAdapter();
            // Key-up for the volume keys is consumed under the same conditions as the matching
            // key-down, so the system does not also change the volume.
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && null != c && c.getSize() > 0) {
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mControl.hasShowWindow()) {
                return super.onKeyUp(keyCode, event);
            }
            ChapterListController c = getChapterAdapter();
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && null != c && c.getSize() > 0) {
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Registers this activity again as the current one, clears stale charge info and opens the
        // book from the new extras. openCartoon replaces the reader only when the book id differs.
        setCurrAcvitity();
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        String bookId = bundle.getString("cartoonId");
        int chapterId = bundle.getInt("paintId");
        int pageIndex = bundle.getInt("pageId");

        AutoBuyConfig.getInstance().clearChargeInfo();
        openCartoon(bookId, chapterId, pageIndex);
    }

    @Override
    public void onPause() {
        // Adapters are told to stop before super.onPause, matching the true notification sent
        // before super.onResume.
        chapterObservable.notifyObservers(Boolean.valueOf(false));
        super.onPause();
        unregisterTimeReceiver();
        if (cartoonReader != null) {
            // The reading position is saved on every pause.
            cartoonReader.saveReadPosition();
        }
        danmuEditor.onPause();
        interactionTracker.setPlaying(false);

        if (orientationListener != null) {
            orientationListener.disable();
        }
        readingTimer.pause();
    }

    @Override
    public void onResume() {
        // A purchase page that was opened has returned by now, so ListScrollListener may update
        // the position again.
        orderPending = false;
        adjustForNotch();
        chapterObservable.notifyObservers(Boolean.valueOf(true));
        super.onResume();
        // The network name and battery/time receiver are refreshed, because they were stopped in
        // onPause.
        timeString = CartoonUtils.getNetTypeName();
        updateInfoTime();
        registerTimeReceiver();
        setupStatusBar();
        closeNavigationBarIfIdle();

        // A batch purchase made elsewhere prevents the shelf prompt in canAddToBookshelf.
        if (AutoBuyConfig.getInstance().isBatchBought()) {
            batchPurchased = true;
        }

        checkAutoOrder();
        applyLandscapeOrientation();
        setBrightnessToConfig();

        // Chapter data that arrived while the screen was in the background is merged now, then
        // cleared so it is not applied twice.
        CartoonCallback callback = CartoonHelper.getPendingCallback();
        if (null != callback) {
            onChapterDataLoaded(callback);
            CartoonHelper.setPendingCallback(null);
        }

        // Of the stored page-image events, only the first one for the reader's current chapter and
        // page is applied. All others are discarded when the list is cleared.
        List<CacheEvent> events = CartoonHelper.getCacheEvents();
        if (events != null && events.size() > 0) {
            for (CacheEvent event : events) {
                if (event != null && event.chapterId == cartoonReader.getChapterId() && event.pageIndex == cartoonReader.getPageIndex()) {
                    onPaintLoaded(event);
                    break;
                }
            }
            CartoonHelper.clearCacheEvents();
        }

        // Set when the DRM dialog sent the user to the VIP page. The current page is reloaded once
        // on return.
        if (reloadOnResume) {
            chapterLoadingRequested = false;
            showingDrmDialog = false;
            reloadCurrentPage();
            reloadOnResume = false;
        }

        if (readingTimer == null) {
            readingTimer = ReadDuration.create();
        }
        // The reading timer is told the book and current chapter before it starts. onPaintLoaded
        // adds each chapter that later shows an image.
        readingTimer.setReadType("read").setBookId(cartoonReader.getBookId()).addChapter(cartoonReader.getChapterIdText()).setBookType("epub");
        readingTimer.start();
        danmuEditor.onResume();
        cartoonReader.resume();
        interactionTracker.setPlaying(true);

        // The orientation listener runs only in landscape, so it is enabled again here only when
        // the screen is not portrait.
        if (null != orientationListener && DiffShapeScreenUtil.mIsDiffScreen && !isScreenPortrait()) {
            orientationListener.enable();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Read-time tracking stops when the activity leaves the screen.
        readingTimer.stop(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Regaining focus re-applies the bars for any open window. Losing focus, for example
            // to a dialog, saves the reading position.
            refreshSystemBarsForWindow();
        }
        if (cartoonReader != null && !hasFocus) {
            cartoonReader.saveReadPosition();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    private void initViews() {
        // Binds the bottom views and creates DanmuController, which every later danmu call depends
        // on.
        this.nightShadowLayout = findViewById(R.id.layout_cartoon_browser);
        this.infoView = findViewById(R.id.cartoon_bottom_info_layout);
        this.danmuView = findViewById(R.id.tv_cartoon_bottom_danmu_info);
        this.loadingView = findViewById(R.id.cartoon_loading_error_view);
        this.bottomViewContainer = findViewById(R.id.fl_bottom_view);
        this.interactionTracker = new DanmuController();
        // With the UGC switch off, danmu is disabled and the off state is written to the read
        // config. Otherwise the saved preference decides.
        if (!PluginRely.getUGCSwitch()) {
            bottomViewContainer.setVisibility(View.GONE);
            danmuEnabled = false;
            interactionTracker.setEnabled(false);
            ConfigMgr.getInstance().getReadConfig().changeCartoonDanmu(false);
        } else {
            danmuEnabled = ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened();
        }
        danmuView.setDanmuClosed(!danmuEnabled);
        // The danmu entry starts hidden. In this class only the mobile-data dialog's OK branch
        // makes it visible.
        danmuView.setVisibility(View.GONE);
        initDanmuClick();
    }

    private boolean canAddToBookshelf() {
        // The shelf prompt is offered only for a book opened online that is not on the shelf, was
        // not added from the menu and was not batch-purchased in this session.
        return !bookshelfAdded && CartoonHelper.isOnlineOpen() && CartoonHelper.isNotInShelf() && !batchPurchased && !CartoonHelper.isInShelf();
    }

    private boolean isBookOver() {
        // A missing reader or book item counts as finished. finishReading returns this as the
        // isOverStatus extra.
        return cartoonReader == null || null == cartoonReader.getBookItem()
                || cartoonReader.getBookItem().mBookOverStatus == 1;
    }

    private void switchScreenOrientation() {
        // Orientation cannot be changed in multi-window mode, so only a toast is shown.
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            return;
        }
        // 切换屏幕状态
        boolean isPortrait = !isScreenPortrait();
        setScreenOrientation(isPortrait);

        // 查询是否有阅读模式缓存记录
        PagePosition pagePosition = OpenModeCache.getInstance().query(cartoonReader.getBookId(), isPortrait);
        if (pagePosition == null) {
            readMode = currentPageIndex;
        } else {
            currentPageIndex = pagePosition.currentPageIndex;
            readMode = pagePosition.readMode;
        }
        initContentView(CartoonHelper.getOrientation(pageMode, readMode, isPortrait));

        saveOpenMode();
    }

    private void openReaderSetting() {
        // Both callers dismiss the more-window right after calling this, so the settings screen
        // opens 200 ms later.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BEvent.event("moreSetup");
                Intent intent = new Intent(ActivityCartoon.this, ActivityReaderSetting.class);
                intent.putExtra("setting_type", "cartoon");
                startActivity(intent);
                Util.overridePendingTransition(ActivityCartoon.this, R.anim.push_left_in, R.anim.push_left_out);
            }
        }, 200L);
    }

    private void toggleDanmu() {
        // Flips the danmu state and pushes it to the read config, DanmuController, the bottom
        // danmu button and, if open, the menu checkbox.
        danmuEnabled = !danmuEnabled;
        ConfigMgr.getInstance().getReadConfig().changeCartoonDanmu(danmuEnabled);
        interactionTracker.setEnabled(danmuEnabled);
        danmuView.setDanmuClosed(!danmuEnabled);
        if (cartoonReadWindow != null && cartoonReadWindow.isShown()) {
            cartoonReadWindow.setCartoonDanmuCheck(danmuEnabled);
        }
        APP.showToast(danmuEnabled ? R.string.menu_setting_cartoon_danmu_open : R.string.menu_setting_cartoon_danmu_close);
    }

    /**
     * 切换夜间模式，菜单窗口打开时同步刷新
     */
    private void toggleNightMode() {
        nightMode = !nightMode;
        // The config change carries the night state. The menu window, when it exists, redraws
        // itself and its night checkbox.
        configChanger.enableNightMode(nightMode, false);
        if (null != cartoonReadWindow) {
            cartoonReadWindow.refreshWhenNightChanged();
        }

        TaskMgr.getInstance().addFeatureTask(9);
        nightShadowLayout.setShadowEnabled(nightMode);
        if (null != cartoonReadWindow) {
            cartoonReadWindow.setNightCheck(nightMode);
        }
        // Day and night keep separate brightness settings in the read config, so the brightness is
        // applied again after the switch.
        setBrightnessToConfig();

        Map<String, String> properties = new ArrayMap<>();
        properties.put("bar", "mutil");
        properties.put("page_type", "reading");
        properties.put("cli_res_type", "switch_day_and_night");
        // The reported mode is read back from the config after the change, not from the local
        // flag.
        properties.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
        properties.put("book_type", "cartoon");
        BEvent.clickEvent(properties, true, null);
    }

    private void showMoreWindow() {
        // Builds a fresh more-window each time, with read-mode buttons, orientation switch,
        // settings and brightness controls.
        if (null != cartoonReader && null != cartoonReader.getBookItem()) {
            LoginStats.clickEvent("reading", cartoonReader.getBookItem().mName, "" + cartoonReader.getBookItem().mBookID, "set_up", "设置", "button_bar", "底部按钮栏", null);
        }
        final WindowPdfReadMore pdfReadMore = new WindowPdfReadMore(this);
        this.activeWindow = pdfReadMore;
        pdfReadMore.isImmersive = isEnableImmersive();
        pdfReadMore.setOnMenuOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                // Buttons are told apart by view tag. The two read-mode buttons switch the layout,
                // store the chosen read mode, save it as the open mode and refresh the buttons'
                // enabled state.
                if ("LEFT_RIGHT".equals(tag)) {
                    switchReadMode(true);
                    readMode = 0;
                    saveOpenMode();
                    pdfReadMore.setReadModeByPage(true, isReadModeSupported(true));
                } else if ("UP_DOWN".equals(tag)) {
                    switchReadMode(false);
                    readMode = 1;
                    saveOpenMode();
                    pdfReadMore.setReadModeByPage(false, isReadModeSupported(false));
                } else if ("ADJUST_SCREEN_LL".equals(tag)) {
                    switchScreenOrientation();
                    mControl.dissmiss(pdfReadMore.getId());
                } else if ("SETTING".equals(tag)) {
                    openReaderSetting();
                    mControl.dissmiss(pdfReadMore.getId());
                }
            }
        });
        setupBrightWindow(pdfReadMore.getWindowReadBright());
        pdfReadMore.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int id) {
                if (null != cartoonReader && null != cartoonReader.getBookItem()) {
                    LoginStats.showWindowEvent(cartoonReader.getBookItem().mName, "" + cartoonReader.getBookItem().mBookID, "1");
                }
            }

            @Override
            public void onClosed(int id) {
                // One brightness event is sent per window session, however many times the slider
                // moved.
                if (brightnessChanged) {
                    brightnessChanged = false;
                    Map<String, String> properties = new ArrayMap<>();
                    properties.put("bar", "mutil");
                    properties.put("page_type", "reading");
                    properties.put("cli_res_type", "change_brightness");
                    properties.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                    properties.put("book_type", "cartoon");
                    BEvent.clickEvent(properties, true, null);
                }
                activeWindow = null;
                // With status bars configured off, the bars shown for the window are hidden again
                // and the navigation bar closes.
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) { //关闭状态栏
                    SystemBarUtil.setSystemBarEnabled(systemBarManager, false);
                    hideSystemStatusBar();
                }

                SystemBarUtil.closeNavigationBar(ActivityCartoon.this);
            }
        });

        // Window id 900000001 is the more-window. closeNavigationBarIfIdle and the menu's close
        // listener check for this same id.
        pdfReadMore.setNeedRefresh(!APP.isScreenPortrait);
        mControl.show(900000001, pdfReadMore);

        pdfReadMore.getWindowReadBright().showPDFSystemLight();
        pdfReadMore.switchAdjustScreenStatus(isScreenPortrait());
        // The read-mode buttons show pager or list from the current read mode and orientation.
        // isReadModeSupported says whether the selected choice can be used for this book.
        boolean readMode_left = CartoonHelper.isPagerMode(readMode, pageMode, isScreenPortrait());
        pdfReadMore.setReadModeByPage(readMode_left, isReadModeSupported(readMode_left));
    }

    private void reportBook() {
        if (cartoonReader != null) {
            // The report names the chapter from the current page's owner fields when known, and
            // otherwise the book name with an empty chapter name. The page index is sent both as
            // cid and as page.
            String name = currentPageData != null && currentPageData.owner != null ? currentPageData.owner.title
                    : cartoonReader.getBookItem().mName;
            String paintName = currentPageData != null && currentPageData.owner != null ? currentPageData.owner.url
                    : "";
            String paintId = currentPageData != null ? String.valueOf(currentPageData.index) : "";

            Map<String, String> map = new HashMap<String, String>();
            map.put("bid", cartoonReader.getBookId());
            map.put("bname", name);
            map.put("btype", "2");
            map.put("cid", paintId);
            map.put("cname", paintName);
            map.put("page", paintId);

            Bundle bundle = new Bundle();
            bundle.putString("url", URL.appendURLParam(URL.URL_BOOK_REPORT));
            // The parameters are sent as sorted post data to the report web page, opened in a new
            // activity.
            bundle.putString("postData", Util.getSortedParamStr(map));
            bundle.putBoolean("newActivity", true);

            EventMapData data = new EventMapData();
            data.page_type = "reading";
            data.page_name = name;
            data.page_key = cartoonReader.getBookId();
            data.cli_res_type = "report";
            data.cli_res_name = "举报";
            data.block_id = "window";
            data.block_pos = "查看更多弹窗";
            Util.clickEvent(data);
            PluginLauncher.startWeb(this, URL.URL_BOOK_REPORT, bundle);
        }
    }

    private void onNetworkChanged() {
        // The network name in the info bar is refreshed for any change. Pages are retried only
        // when getNetTypeImmediately reports 3.
        int connType = DeviceInfor.getNetTypeImmediately(getApplicationContext());
        timeString = CartoonUtils.getNetTypeName();
        updateInfoTime();
        if (connType == 3) {
            boolean needAnima = false;
            ViewGroup group = getContentGroup();
            if (group != null) {
                int count = group.getChildCount();
                if (count > 0) {
                    // Visible pages are checked from last to first. The first one that is neither
                    // downloaded nor showing a bitmap causes the active adapter to rebind, so its
                    // pages load again.
                    for (int i = count - 1; i >= 0; i--) {
                        CartoonPageView pageView = (CartoonPageView) group.getChildAt(i);
                        if (!CartoonUtils.isPageDownloaded((BookCache.PageEntry) pageView.getTag(R.id.tag_key))
                                && pageView.getBitmap() == null) {
                            needAnima = true;
                            break;
                        }
                    }
                }
            }
            if (needAnima) {
                if (CartoonHelper.isPagerMode(readMode, pageMode, isScreenPortrait())) {
                    pagerAdapter.notifyDataSetChanged();
                } else {
                    listAdapter.notifyDataSetInvalidated();
                }
            }
        }
    }

    private void turnPageDown() {
        // The pager turns one page. The list scrolls by half its height over 200 ms, with a
        // negative distance here and a positive one in turnPageUp.
        if (CartoonHelper.isPagerMode(readMode, pageMode, isScreenPortrait())) {
            if (pagerView != null) {
                pagerView.turnDown();
            }
        } else {
            if (listView != null) {
                listView.scrollByDistance(-listView.getHeight() / 2, 200);
            }
        }
    }

    private void toggleMenu() {
        // A second call while the menu can be closed closes it. A call while it can be neither
        // closed nor opened does nothing.
        if (mControl.canCloseMenu()) {
            mControl.dissmiss(WindowControl.ID_MENU);
            return;
        }
        if (!mControl.canOpenMenu()) {
            return;
        }

        SystemBarUtil.openNavigationBar(this);

        // A new menu window is built on every open and thrown away by its close listener. Its
        // landscape padding follows orientationState.
        cartoonReadWindow = new WindowCartoonRead(this, (cartoonReader == null ? "" : cartoonReader.getBookId()),
                cartoonReader != null && cartoonReader.isInShelf());
        cartoonReadWindow.setNeedAdjustPadding(orientationState == ORIENTATION_LANDSCAPE);

        cartoonReadWindow.setIRedPointListener(new WindowMenu_Bar.IRedPointListener() {
            @Override
            public void onViewShow(int id, View v) {
                // The red dot on item 36 shows while the book circle has recent posts counted by
                // updateCircleCount. Opening the circle resets that count to 0.
                if (id == 36) {
                    if (ReadMoreMenu.getCircleRecentCount(Integer.parseInt(cartoonReader.getBookId())) > 0) {
                        v.setVisibility(View.VISIBLE);
                    } else {
                        v.setVisibility(View.GONE);
                    }
                }
            }
        });

        // With status bars configured off, they are shown while the menu is open and the menu
        // leaves room for them. The close listener hides them again.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) { //关闭状态栏
            SystemBarUtil.setSystemBarEnabled(systemBarManager, true);
            showSystemStatusBar();
            cartoonReadWindow.setBarPadding(IMenu.MENU_HEAD_HEI);
        }
        nightMode = ConfigMgr.getInstance().getReadConfig().isNightMode();
        TaskMgr.getInstance().addFeatureTask(9);

        cartoonReadWindow.isImmersive = isEnableImmersive();
        cartoonReadWindow.setCol(4);
        cartoonReadWindow.setMenus(IMenu.initCartoonReadMenu());
        cartoonReadWindow.setNightCheck(nightMode);
        cartoonReadWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {

            }

            @Override
            public void onClosed(int id) {
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) { //关闭状态栏
                    SystemBarUtil.setSystemBarEnabled(systemBarManager, false);
                    hideSystemStatusBar();
                }
                // The navigation bar stays open if the more-window is still up. Closing the menu
                // also cancels a pending Pre/Next jump.
                if (!mControl.isShowing(900000001)) {
                    SystemBarUtil.closeNavigationBar(ActivityCartoon.this);
                }
                chapterLoading = false;
                cartoonReadWindow = null;
            }
        });
        cartoonReadWindow.setListenerMenuBar(new ListenerMenuBar() {

            @Override
            public void onMenuBar(int id, int viewId, int x, int y) {
                // Menu-bar buttons are told apart by view id. Most of them also send a click
                // report.
                switch (viewId) {
                    case 3: {// 添加书签
                        addBookmark();
                        if (cartoonReader != null && null != cartoonReader.getBookItem()) {
                            ArrayMap<String, String> properties = new ArrayMap<>();
                            properties.put("type", "open");
                            LoginStats.clickEventWithExt("reading", cartoonReader.getBookItem().mName, "" + cartoonReader.getBookItem().mBookID, "mark", "书签", "window", "查看更多弹窗", null, properties);
                        }
                        break;
                    }
                    case 8: {// 书圈
                        if (cartoonReader != null) {
                            SPHelper.getInstance().setInt("circle_recent_count" + cartoonReader.getBookId(), 0);
                            if (null != cartoonReader.getBookItem()) {
                                LoginStats.clickEvent("reading", cartoonReader.getBookItem().mName, "" + cartoonReader.getBookItem().mBookID, "circle", "书圈", "window", "查看更多弹窗", null);
                            }
                        }
                        // The circle page opens 250 ms later with the current chapter id in the
                        // URL.
                        final String bbsUrl = URL.URL_BOOK_BBS + cartoonReader.getBookId() + "&cid="
                                + cartoonReader.getChapterId() + "&pk=client_Cartoon";
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                WebNavigator.open(ActivityCartoon.this, bbsUrl, false);
                            }
                        }, 250L);
                        break;
                    }
                    case 12: {// 打赏
                        ArrayMap<String, String> properties = new ArrayMap<>();
                        properties.put("type", "cartoon");
                        BEvent.event("bkReward", properties);
                        String url = URL.URL_BOOK_REWARD + cartoonReader.getBookId() + "&pk=client_reReward&type=cartoon";
                        WebNavigator.open(ActivityCartoon.this, url, false);
                        break;
                    }
                    case 16: {// 删除书签
                        if (cartoonReader.deleteBookmark() && cartoonReader.getBookItem() != null) {
                            ArrayMap<String, String> properties = new ArrayMap<>();
                            properties.put("type", "close");
                            LoginStats.clickEventWithExt("reading", cartoonReader.getBookItem().mName, "" + cartoonReader.getBookItem().mBookID, "mark", "书签", "window", "查看更多弹窗", null, properties);
                        }
                        break;
                    }
                    case 36: {// 更多
                        BEvent.event("func_more");
                        // The more-menu height is 170 dp on screens with density at most 1.5 and
                        // 150 dp otherwise.
                        int height = Util.dipToPixel(APP.getAppContext(), getResources().getDisplayMetrics().density <= 1.5 ? 170 : 150);
                        // The old share image for this position is deleted before the current
                        // page's bitmap is handed to the more-menu.
                        FILE.delete(CartoonUtils.getShareCachePath(cartoonReader.getReadPosition()));
                        Bitmap bitmap = getCurrentPageBitmap();
                        ReadMoreMenu readMoreMenu = new ReadMoreMenu(cartoonReader.getBookItem());
                        readMoreMenu.showMoreMenuWithBitmap(ActivityCartoon.this, mControl, this, !cartoonReader.isFinished(), cartoonReader.getBookStatus(), false, false, y, height, bitmap, cartoonReader.hasBookmark());
                        break;
                    }
                    case 18: {// 加书架
                        bookshelfAdded = true;
                        APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
                        ArrayMap<String, String> properties = new ArrayMap<>();
                        properties.put("page_type", "reading");
                        properties.put("page_key", cartoonReader.getBookId());
                        properties.put("cli_res_type", "fn_join_bookshelf");
                        PluginRely.clickEvent(properties, true, null);
                        break;
                    }
                    case 19:// 夜间模式
                        toggleNightMode();
                        break;
                    case 21:// 购买
                        // Buying needs a logged-in user. Otherwise the login flow starts and the
                        // menu action ends.
                        if (!PluginRely.isLoginSuccess()) {
                            PluginRely.login(ActivityCartoon.this);
                            return;
                        }
                        cartoonReader.requestOrder();
                        break;
                    case 22:// 举报
                        reportBook();
                        break;
                    case 33:// 关闭按钮
                        mControl.dissmiss(id);
                        // The menu is dismissed first and the activity finishes 200 ms later,
                        // through finish() and its shelf check.
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 200L);
                        break;
                    case 34:// 下载
                        mControl.dissmiss(id);
                        CartoonUtils.showSelectionsFragment(cartoonReader.getBookId(), "", 0);
                        BEvent.event("dwnBar_click");
                        break;
                    default:
                        break;
                }
            }
        });
        cartoonReadWindow.setIWindowMenu(new IWindowMenu() {
            @Override
            public void onClickItem(MenuItem menuItem, View v) {
                if (menuItem == null) {
                    return;
                }
                // Grid menu items are told apart by MenuItem.mId: 1 catalog, 4 more-window, 14
                // night mode, 15 danmu.
                switch (menuItem.mId) {
                    case 1:
                        if (mControl != null && cartoonReadWindow != null) {
                            mControl.dissmiss(cartoonReadWindow.getId());
                        }
                        BEvent.event("catalog");
                        // The chapter list opens 200 ms after the menu is dismissed, with the book
                        // id, name and current chapter.
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(ActivityCartoon.this,
                                        ActivityCartoonChapters.class);
                                intent.putExtra("cartoonId", cartoonReader.getBookId());
                                intent.putExtra("bookName",
                                        cartoonReader.getBookItem().mName);
                                intent.putExtra("readingChapterId",
                                        cartoonReader.getChapterId());
                                startActivity(intent);
                                BEvent.event("catalog_view");
                            }
                        }, 200L);
                        break;
                    case 4:
                        if (mControl != null && cartoonReadWindow != null) {
                            mControl.dissmiss(cartoonReadWindow.getId());
                        }
                        showMoreWindow();
                        break;
                    case 14:
                        toggleNightMode();
                        break;
                    case 15:
                        if (null != cartoonReader && null != cartoonReader.getBookItem()) {
                            ArrayMap<String, String> properties = new ArrayMap<>();
                            // The reported type is the state being switched to, because it is
                            // taken before toggleDanmu flips the flag.
                            properties.put("type", !danmuEnabled ? "open" : "close");
                            trackClick("reading", cartoonReader.getBookItem().mName, cartoonReader.getBookId(), "danmaku_set", properties);
                        }

                        toggleDanmu();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onLongClickItem(MenuItem menuItem, View v) {

            }
        });

        setupReadWindow(cartoonReadWindow);
        cartoonReadWindow.setAudioShowClickListener(new PlayTrendsView.IEventListener() {
            @Override
            public void onFirstVisible() {
                // The audio entry's exposure is reported only once per activity. Clicks are
                // reported every time.
                if (!audioExposed) {
                    Map<String, String> map = new ArrayMap<>();
                    map.put("page_type", "reading");
                    map.put("page_key", cartoonReader.getBookId());
                    map.put("cli_res_type", "expose");
                    map.put("block_type", "fn_play");
                    BEvent.showEvent(map, true, null);
                    audioExposed = true;
                }
            }

            @Override
            public void onClick() {
                Map<String, String> map = new ArrayMap<>();
                map.put("page_type", "reading");
                map.put("page_key", cartoonReader.getBookId());
                map.put("cli_res_type", "fn_play");
                BEvent.clickEvent(map, true, null);
            }
        });

        // Showing is delayed by 100 ms in immersive mode, so the open/close checks run again when
        // the delay ends.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (mControl.canCloseMenu()) {
                    mControl.dissmiss(WindowControl.ID_MENU);
                    return;
                }
                if (!mControl.canOpenMenu()) {
                    return;
                }
                mControl.show(WindowControl.ID_MENU, cartoonReadWindow);
            }
        }, cartoonReadWindow.isImmersive ? 100L : 0L);
    }

    private void turnPageUp() {
        if (CartoonHelper.isPagerMode(readMode, pageMode, isScreenPortrait())) {
            if (pagerView != null) {
                pagerView.turnUp();
            }
        } else {
            if (listView != null) {
                listView.scrollByDistance(listView.getHeight() / 2, 200);
            }
        }
    }

    /**
     * 横屏时按传感器设置横屏方向
     */
    private void applyLandscapeOrientation() {
        // Applies only in landscape: requested orientation 6 (sensor landscape) when the sensor is
        // enabled, otherwise 0 (fixed landscape). It is set only when it differs from the current
        // request.
        if (!isScreenPortrait()) {
            int orien = CartoonHelper.isSensorEnable() ? 6 : 0;
            if (orien != getRequestedOrientation()) {
                setRequestedOrientation(orien);
                APP.isScreenPortrait = false;
            }
        }
    }

    private void refreshSystemBarsForWindow() {
        // Runs only while some window is open. It re-opens the navigation bar, resizes the window
        // for multi-window mode and shows the status bar unless the app sits in the bottom
        // multi-window pane.
        if (null != mControl && mControl.hasShowWindow()) {
            SystemBarUtil.openNavigationBar(this);
            mControl.resetByMultiWindow(isEnableImmersive());
            // 多窗口模式，不走全屏
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar && !APP.isInMultiWindowBottom) {
                SystemBarUtil.setSystemBarEnabled(systemBarManager, true);
                showSystemStatusBar();
            }
        }

    }

    private void reloadCurrentPage() {
        // Page indexes are 1-based, so page 3 of the current chapter is getPage(2). The entry is
        // tagged on the loading view before reload so it reloads that page.
        if (cartoonReader != null && chapterCache != null) {
            BookCache bookCache = chapterCache.get(cartoonReader.getChapterId());
            if (bookCache == null) {
                return;
            }
            BookCache.PageEntry pageEntry = bookCache.getPage(cartoonReader.getPageIndex() - 1);
            if (pageEntry == null) {
                return;
            }
            loadingView.setTag(R.id.tag_key, pageEntry);
            loadingView.reload();
        }
    }

    private void saveOpenMode() {
        // The cached open mode is stored per book and orientation: screenType 1 for portrait, 2
        // for landscape. switchScreenOrientation and onChapterDataLoaded read it back.
        PagePosition ps = new PagePosition();
        ps.bookId = cartoonReader.getBookId();
        ps.currentPageIndex = currentPageIndex;
        ps.readMode = readMode;
        ps.pageMode = pageMode;
        boolean isPortrait = isScreenPortrait();
        ps.screenType = isPortrait ? 1 : 2;
        ArrayMap<String, String> properties = new ArrayMap<>();
        properties.put("tg", isPortrait ? "0" : "1");
        BEvent.event("bkmu_Screen_Rotation", properties);
        OpenModeCache.getInstance().insert(ps);
    }

    private void showNetAlertDialog() {
        // Asks whether mobile data may be used for images. The checkbox toggles its selected
        // state, and the reminder setting is stored as its opposite.
        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
        ViewGroup group = (ViewGroup) mInflater.inflate(R.layout.cartoon_window_net_alert, null);
        Util.applyAlertDialogCenterMargin(group);
        ((TextView) group.findViewById(R.id.delete_source_show)).setText(R.string.chapter_net_not_remind);
        ((CheckBox) group.findViewById(R.id.delete_source_checkbox)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                CartoonHelper.setNetAlertRemind(!v.isSelected());
            }
        });
        getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object obj) {
                // Cancel forbids mobile data and hides the danmu entry. The OK button allows it
                // and shows the entry. Any other button forbids it and leaves the entry as it is.
                if (which == IDefaultFooterListener.EVENT_CANCEL) {
                    // 取消
                    cartoonReader.loadManager.setAllowMobileNet(false);
                    ArrayMap<String, String> eventParams = new ArrayMap<>();
                    eventParams.put("set", "2");
                    BEvent.event("readTip_click", eventParams);
                    if (danmuView != null) {
                        danmuView.setVisibility(View.GONE);
                    }
                } else {
                    // 使用流量
                    boolean nextKnow = which == IDefaultFooterListener.EVENT_OK;
                    if (nextKnow) {
                        cartoonReader.loadManager.setAllowMobileNet(true);
                        if (danmuView != null) {
                            danmuView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        cartoonReader.loadManager.setAllowMobileNet(false);
                    }

                    ArrayMap<String, String> eventParams = new ArrayMap<>();
                    eventParams.put("set", nextKnow ? "1" : "2");
                    BEvent.event("readTip_click", eventParams);

                }

            }
        });
        getAlertDialogController().showDialog(this, group, "", R.array.cartoon_net_alert, true, false);
    }


    private void unregisterTimeReceiver() {
        // Unregistering a receiver that is not registered throws, so the error is logged and the
        // stored receiver stays as it was.
        try {
            unregisterReceiver(timeReceiver);
            timeReceiver = null;
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void updateInfoTime() {
        if (cartoonReader == null) {
            return;
        }
        // When the current chapter's image directory exists on disk, the info bar shows the
        // offline label instead of the network name.
        String paintPath = PATH.getPaintPath(String.valueOf(cartoonReader.getBookId()),
                String.valueOf(cartoonReader.getChapterId()));
        if (FILE.isExist(paintPath)) {
            infoView.setStatusText(APP.getString(R.string.chapter_read_offline));
            return;
        }
        if (StringUtil.isNullOrEmpty(timeString)) {
            timeString = "";
        }
        if (infoView != null) {
            infoView.setStatusText(timeString);
        }
    }

    /**
     * @param isPagerMode 是否把阅读模式切换为翻页
     */
    private void switchReadMode(boolean isPagerMode) {
        // Orientation codes 1 and 4 select the pager and 2 and 8 the list, for portrait and
        // landscape, as in initContentView. The view changes only when the mode actually changes
        // and CartoonHelper supports it for this pageMode.
        boolean isPortrait = isScreenPortrait();
        if (isPagerMode) {
            if (!CartoonHelper.isPagerMode(readMode, pageMode, isScreenPortrait())) {
                int currentOrientation = isPortrait ? 1 : 4;
                if (CartoonHelper.isModeSupported(pageMode, currentOrientation)) {
                    readMode = 1;
                    initContentView(currentOrientation);
                    CartoonHelper.saveReadMode(isPortrait, pageMode, currentOrientation);
                }
            }
        }
        // 条漫
        else {
            if (CartoonHelper.isPagerMode(readMode, pageMode, isScreenPortrait())) {
                int currentOrientation = isPortrait ? 2 : 8;
                if (CartoonHelper.isModeSupported(pageMode, currentOrientation)) {
                    readMode = 1;
                    initContentView(currentOrientation);
                    CartoonHelper.saveReadMode(isPortrait, pageMode, currentOrientation);
                }
            }
        }
        TaskMgr.getInstance().addFeatureTask(12);

        ArrayMap<String, String> eventParams = new ArrayMap<>();
        // The report sends set 2 for pager and 1 for list, tg 2 when currentPageIndex is 0, and
        // type 1 when pageMode is 0.
        eventParams.put("set", String.valueOf(isPagerMode ? 2 : 1));
        eventParams.put("tg", String.valueOf(currentPageIndex == 0 ? 2 : 1));
        eventParams.put("type", String.valueOf(pageMode == 0 ? 1 : 2));
        BEvent.event("pageTurn_mode", eventParams);
    }

    /**
     * 跳转到漫画更多界面
     */
    private void openMoreBook() {
        try {
            // The book name is URL-encoded into the more-books address. The encoding exception can
            // only come from an unsupported charset name.
            String url = URL.appendURLParam(URL.URL_MORE_BOOK + cartoonReader.getBookId() + "&bn=" + URLEncoder.encode(cartoonReader.getBookItem().mName, "UTF-8"));
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            if (CartoonHelper.isNotInShelf()) {
                URL.URL_NAVI_BOOKBROWSER_2_ONLINE = url;
            }
            CartoonHelper.setOnlineOpen(false);
            // Opens the chapter-tail fragment with the book id, current chapter, name and an
            // overStatus of 1 for finished books or 0 otherwise.
            Bundle bundle = new Bundle();
            bundle.putString("id", cartoonReader.getBookId());
            bundle.putInt("chapterId", cartoonReader.chapterId);
            bundle.putInt("fromType", 1);

            if (null != cartoonReader.getBookItem()) {
                bundle.putString("name", cartoonReader.getBookItem().mName);
            }
            if (!cartoonReader.isFinished()) {
                bundle.putInt("overStatus", 0);
            } else {
                bundle.putInt("overStatus", 1);
            }

            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            PluginLauncher.startFragment(true, this, PluginLauncher.getPluginHost("pluginwebdiff_bookstore2") + "/ChapterTailFragment", bundle, -1, true);

        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
    }

    /**
     * 加载上一章节失败
     */
    private void onLoadPreChapterFail() {
        // The toast shows on every failure. The list change below happens only on the first one.
        APP.showToast(R.string.tip_already_first_chapter);

        if (firstChapterReached) {
            return;
        }
        // After the chapter list refreshes, the view moves back one position, clamped at 0. For
        // example, pager page 3 becomes 2, and list position 0 stays 0.
        ChapterListController catalog = getChapterAdapter();
        if (catalog != null) {
            catalog.refreshChapters();
            if (CartoonHelper.isPagerMode(readMode, pageMode, isScreenPortrait())) {
                int pos = pagerView.getCurrentPage() - 1 >= 0 ? pagerView.getCurrentPage() - 1 : 0;
                pagerAdapter.notifyDataSetChanged();
                pagerView.scrollToPage(pos);
            } else {
                int pos = listView.getFirstVisiblePosition() - 1 >= 0 ? listView.getFirstVisiblePosition() - 1 : 0;
                listView.setSelection(pos);
            }
        }
        firstChapterReached = true;
    }

    /**
     * 把自动订阅开关状态同步到当前书籍
     */
    private void syncAutoOrder() {
        if (cartoonReader != null) {
            BookItem bookItem = cartoonReader.getBookItem();
            if (bookItem != null && AutoBuyController.getInstance().hasRecord(bookItem.mBookID)) {
                bookItem.mAutoOrder = AutoBuyController.getInstance().isAutoOrderOpen(bookItem.mBookID) ? 1 : 0;
            }
        }
    }

    private void resetAdapters() {
        // Clears cached chapters and both adapters and attaches the pager adapter to the current
        // reader, so nothing from the previous book or position stays.
        if (chapterCache != null) {
            chapterCache.clear();
        }
        if (pagerAdapter != null) {
            pagerAdapter.clearData();
            pagerAdapter.setReader(cartoonReader);
            pagerView.setPagerAdapter(pagerAdapter);
        }
        if (listAdapter != null) {
            listAdapter.clearChapters();
            listView.setAdapter(listAdapter);
        }
    }

    private void restoreCloudProgress() {
        PageEventSink reader = cartoonReader;
        // Id -1 means there is no reader, and the restore is skipped.
        long id = reader == null ? -1L : reader.getBookIdNum();
        if (id == -1L)
            return;
        CloudSyncManager.getInstance().restoreBook(null, id, new NotesCallback() {
            @Override
            public void onSuccess(ArrayList list) {
                // Only the first note returned is used, and the prompt appears only when its read
                // position is valid for this book.
                if ((list == null ? 0 : list.size()) > 0) {
                    BookNotes notes = (BookNotes) list.get(0);
                    if (notes != null && !StringUtil.isNullOrEmpty(notes.readPosition) && null != cartoonReader
                            && cartoonReader.isValidPosition(notes.readPosition)) {
                        showSyncProgressDialog(notes);
                    }
                }
            }

            @Override
            public void onFail(int errorCode) {
            }
        });
    }


    private void finishReading() {
        // Clears the static charge, online and shelf state that CartoonHelper and AutoBuyConfig
        // keep between sessions, so the next opened book starts clean.
        AutoBuyConfig.getInstance().clearAll();
        CartoonHelper.setOnlineOpen(false);
        CartoonHelper.setInShelf(false);
        AutoBuyController.getInstance().clear();
        batchPurchased = false;

        if (cartoonReader != null) {
            // Uploads the book id with the device brand and model, then saves and closes the
            // reader.
            CloudSyncManager.getInstance().uploadBookId(cartoonReader == null ? -1L : cartoonReader.getBookIdNum(), DeviceInfor.mBrand
                    + DeviceInfor.mModelNumber);
            cartoonReader.saveReadPosition();
            cartoonReader.close();
        }

        Intent intent = new Intent();
        // The caller receives result code 4 with isOverStatus, and observers and pending DRM ids
        // are dropped before the activity ends.
        intent.putExtra("isOverStatus", isBookOver());
        setResult(4, intent);
        chapterObservable.deleteObservers();
        CartoonHeadManager.getInstance().pendingIds.clear();
        super.finish();
        Util.overridePendingTransition(this, 0, R.anim.anim_book_read_out);
    }

    /**
     * 获取当前章节目录数据（Pager或List）
     */
    private ChapterListController getChapterAdapter() {
        // Returns the adapter that matches the current read mode. It is null before
        // initContentView has created that adapter.
        if (CartoonHelper.isPagerMode(readMode, pageMode, isScreenPortrait())) {
            return pagerAdapter;
        }

        return listAdapter;
    }

    public static void setShouldRefreshPage(boolean refresh) {
        shouldRefreshPage = refresh;
    }

    public static boolean getShouldRefreshPage() {
        return shouldRefreshPage;
    }

    /**
     * 获取当前漫画页面截图
     */
    private Bitmap getCurrentPageBitmap() {
        // Scans the visible page views from last to first for the one tagged with the reader's
        // current chapter and page. It returns null when that page is not on screen.
        ViewGroup group = getContentGroup();
        if (group != null) {
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                CartoonPageView pageView = (CartoonPageView) group.getChildAt(i);
                BookCache.PageEntry pageEntry = (BookCache.PageEntry) pageView.getTag(R.id.tag_key);
                if (pageEntry != null && pageEntry.index == cartoonReader.getPageIndex() && pageEntry.owner.chapterCount == cartoonReader.getChapterId()) {
                    return pageView.getBitmap();
                }
            }
        }
        return null;
    }

    private ViewGroup getContentGroup() {
        // The content group is the pager in pager mode and the list otherwise. Either may be null
        // before initContentView runs.
        if (CartoonHelper.isPagerMode(readMode, pageMode, isScreenPortrait())) {
            return pagerView;
        }
        return listView;
    }

    private int getDisplayRotation() {
        if (display == null) {
            display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }
        // Returns the display rotation (0 to 3, where 1 and 3 are the two landscape rotations), or
        // -1 when no display is available.
        return null != display ? display.getRotation() : -1;
    }

    private void onDanmuPublished() {
        // Called when a danmu has been published. It clears the progress dialog, shows success and
        // closes the editor.
        APP.hideProgressDialog();
        APP.showToast(R.string.publish_danmu_success);
        if (null != danmuEditor) {
            danmuEditor.disapear();
        }
    }

    private void hideSoftInput() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides any keyboard left open from the previous screen. Errors are only logged.
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void setupStatusBar() {
        // Does nothing while the menu is showing, because the menu manages the bars itself.
        // Otherwise it applies fullscreen or forced non-fullscreen flags from the read config.
        if (mControl.hasShowMenu()) {
            return;
        }
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) { //关闭状态栏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            systemBarManager = SystemBarUtil.getSystemBar(this, false);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            SystemBarUtil.setSystemBarNoFull(this);
        }
    }

    private void checkAutoOrder() {
        // The book's auto-order flag is synced only when AutoBuyController has a record for this
        // book. Otherwise the stored value is kept.
        if (cartoonReader != null && cartoonReader.getBookItem() != null) {
            int bookid = cartoonReader.getBookItem().mBookID;
            if (AutoBuyController.getInstance().hasRecord(bookid)) {
                if (AutoBuyController.getInstance().isAutoOrderOpen(bookid)) {
                    updateAutoOrder(1);
                } else {
                    updateAutoOrder(0);
                }
            }
        }
    }

    private void registerTimeReceiver() {
        timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Time ticks update the clock every minute. The battery broadcast is sticky, so
                // one arrives right after registration, and level/scale default to 0 and 100 when
                // missing.
                if (Intent.ACTION_TIME_TICK.equals(action)) {
                    infoView.updateTime();
                } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    int level = intent.getIntExtra("level", 0);
                    int scale = intent.getIntExtra("scale", 100);

                    infoView.updateBattery(level, scale);
                }

            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(timeReceiver, filter);
    }

    private void initDanmuClick() {
        danmuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 800 ms of the previous one are ignored.
                if (Util.inQuickClick(800L)) {
                    return;
                }

                if (null != cartoonReader && null != cartoonReader.getBookItem()) {
                    trackClick("reading", cartoonReader.getBookItem().mName, cartoonReader.getBookId(), danmuEnabled ? "danmaku_edit" : "danmaku_open", null);
                }
                // With danmu on, a logged-in user gets the editor and the navigation bar. Others
                // are sent to log in. With danmu off, the tap turns it on.
                if (danmuEnabled) {
                    if (PluginRely.isLoginSuccess()) {
                        danmuEditor.setVisibility(View.VISIBLE);
                        SystemBarUtil.openNavigationBar(ActivityCartoon.this);
                    } else {
                        LoginHelper.login(ActivityCartoon.this);
                    }
                } else {
                    toggleDanmu();
                }
            }
        });
    }

    /**
     * @param isToRight 点击右侧按钮，即切换成左右
     */
    private boolean isReadModeSupported(boolean isToRight) {
        // true checks the list codes 2/8 and false the pager codes 1/4, each for the current
        // orientation, against this book's pageMode.
        boolean isPortrait = isScreenPortrait();
        if (isToRight) {
            int currentOrientation = isPortrait ? 2 : 8;
            return CartoonHelper.isModeSupported(pageMode, currentOrientation);
        }
        int currentOrientation = isPortrait ? 1 : 4;
        return CartoonHelper.isModeSupported(pageMode, currentOrientation);
    }

    private void addBookmark() {
        TaskMgr.getInstance().addFeatureTask(7);
        // The current chapter's url text becomes the bookmark's chapter name, or "" when the
        // chapter is not cached. An existing bookmark or a failed add both show the fail toast.
        BookCache bookCache = chapterCache.get(cartoonReader.getChapterId());
        String chapterName = bookCache == null ? "" : bookCache.url;
        if (cartoonReader.hasBookmark()) {
            String delMarkFailed = getResources().getString(R.string.toast_read_add_mark_fail);
            APP.showToast(delMarkFailed);
        } else if (!cartoonReader.addBookmark(chapterName)) {
            String delMarkFailed = getResources().getString(R.string.toast_read_add_mark_fail);
            APP.showToast(delMarkFailed);
        }
    }

    /**
     * 没有菜单、设置窗口和弹幕输入框时关闭导航栏
     */
    public void closeNavigationBarIfIdle() {
        // Window 800000000 is the third window id checked here, together with the more-window and
        // the menu.
        if (!mControl.isShowing(900000001) && !mControl.isShowing(WindowControl.ID_MENU)
                && !mControl.isShowing(800000000) && danmuEditor.getVisibility() != View.VISIBLE) {
            SystemBarUtil.closeNavigationBar(this);
        }
    }

    public void showPushPermissionDialog() {
        // Asks the user to enable push permission. The negative button only reports, and the OK
        // button opens settings under request 36866, which onActivityResult turns into
        // requestOrder on success.
        AlertDialogController controller = new AlertDialogController();
        String message = getString(R.string.warn_push_permission);
        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object obj) {
                if (which == IDefaultFooterListener.EVENT_NEGATIVE) {
                    if (cartoonReader == null) {
                        return;
                    }
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("page_type", "reading");
                    map.put("page_name", cartoonReader.getBookItem().mName);
                    map.put("page_key", String.valueOf(cartoonReader.getBookItem().mBookID));
                    map.put("cli_res_type", "cancel");
                    map.put("block_type", "window");
                    map.put("block_name", "禁用提示弹窗");
                    map.put("block_id", "");
                    map.put("block_pos", "");
                    PluginRely.clickEvent(map, true, null);
                    return;
                }
                if (which == IDefaultFooterListener.EVENT_OK) {
                    Intent intent = new Intent(ActivityCartoon.this, ActivityMySetting.class);
                    startActivityForResult(intent, 36866);
                    PluginRely.overridePendingTransition();
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("page_type", "reading");
                    map.put("page_name", cartoonReader.getBookItem().mName);
                    map.put("page_key", String.valueOf(cartoonReader.getBookItem().mBookID));
                    map.put("cli_res_type", "set");
                    map.put("block_type", "window");
                    map.put("block_name", "禁用提示弹窗");
                    map.put("block_id", "");
                    map.put("block_pos", "");
                    PluginRely.clickEvent(map, true, null);
                }
            }
        });
        // The exposure report is sent right after the dialog is shown and reads the book item
        // without a null check.
        controller.showDialog(this, message, "", getString(R.string.op_no), getString(R.string.op_go_to_settings), true,
                true);
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading");
        map.put("page_name", cartoonReader.getBookItem().mName);
        map.put("page_key", String.valueOf(cartoonReader.getBookItem().mBookID));
        map.put("cli_res_type", "expose");
        map.put("block_type", "window");
        map.put("block_name", "禁用提示弹窗");
        map.put("block_id", "");
        map.put("block_pos", "");
        PluginRely.showEvent(map, true, null);
    }

    /**
     * 最后一章读完
     */
    private void onReadOver(boolean showToast) {
        // readOver and the optional toast are set every time. The list trimming and repositioning
        // happen only on the first call.
        readOver = true;
        if (showToast) {
            APP.showToast(R.string.cartoon_read_over);
        }
        if (lastChapterReached) {
            return;
        }
        // After releaseResources, the pager clamps its page to the last item. For example, page 12
        // with 10 items moves to 9. The list is only rebound.
        ChapterListController catalog = getChapterAdapter();
        if (catalog != null) {
            catalog.releaseResources();
            if (CartoonHelper.isPagerMode(readMode, pageMode, isScreenPortrait())) {
                int current = pagerView.getCurrentPage();
                int pos = current >= catalog.getSize() ? catalog.getSize() - 1 : current;
                pagerAdapter.notifyDataSetChanged();
                pagerView.scrollToPage(pos);
            } else {
                if (listView.getFirstVisiblePosition() >= catalog.getSize()) {
                    catalog.getSize();
                }
                listAdapter.notifyDataSetChanged();
            }
        }
        lastChapterReached = true;
    }

    private void onPaintLoaded(CacheEvent event) {
        // Events for other books are ignored. A matching event sets the bitmap on the visible
        // page, lets the reader record the page and adds its chapter to the reading timer.
        if (event.bookId.equals(cartoonReader.getBookId()) && event != null) {
            setPageBitmap(event.bitmap, event.chapterId, event.pageIndex);
            BookCache bookCache = chapterCache.get(event.chapterId);
            cartoonReader.onPaintLoaded(bookCache, event.bookId, event.chapterId, event.pageIndex);
            readingTimer.addChapter(String.valueOf(event.chapterId));
        }
    }

    private void refreshMoreWindow(boolean needRefresh) {
        // Only acts while the more-window is open, telling it whether to lay out again.
        if (activeWindow != null && activeWindow instanceof WindowPdfReadMore && activeWindow.isShown()) {
            ((WindowPdfReadMore) activeWindow).setNeedRefresh(needRefresh);
            ((WindowPdfReadMore) activeWindow).refreshLayout();
        }
    }

    private void refreshChapterPages(int chapterId) {
        // Visible pages of the given chapter that are downloaded and not loading are refreshed.
        // With no visible pages the loading view refreshes, and with no content group it refreshes
        // only while no chapter is cached.
        ViewGroup group = getContentGroup();
        if (group != null) {
            int count = group.getChildCount();
            if (count > 0) {
                for (int i = count - 1; i >= 0; i--) {
                    CartoonPageView pageView = (CartoonPageView) group.getChildAt(i);
                    if (CartoonUtils.isPageDownloaded((BookCache.PageEntry) pageView.getTag(R.id.tag_key))
                            && pageView.getChapterId() == chapterId && !pageView.isLoading()) {
                        pageView.refresh();
                    }
                }
            } else if (!loadingView.isLoading()) {
                loadingView.refresh();
            }
        } else {
            if (chapterCache != null && chapterCache.size() < 1 && !loadingView.isLoading()) {
                loadingView.refresh();
            }
        }
    }

    /**
     * 书圈新帖数，12小时内只请求一次
     */
    private void updateCircleCount(final String bookId) {
        // 43200000 ms is 12 hours. The timestamp is stored before the request, so a failed request
        // also waits the full period.
        long lastTime = SPHelper.getInstance().getLong("circle_update_time" + bookId, 0L);
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastTime > 43200000L) {
            SPHelper.getInstance().setLong("circle_update_time" + bookId, currentTimeMillis);
            HttpChannel request = new HttpChannel();
            request.setOnHttpEventListener(new OnHttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel channel, int eventType, Object data) {
                    // Event type 5 carries the response text. Its recentCount (0 when missing) is
                    // stored for the menu's red dot, and parse errors are ignored.
                    if (eventType == 5 && data != null) {
                        String result = (String) data;
                        try {
                            int optInt = new JSONObject(result).optInt("recentCount");
                            SPHelper.getInstance().setInt("circle_recent_count" + bookId, optInt);
                        } catch (Exception e) {
                        }
                    }
                }
            });
            request.getUrlString(URL.appendURLParam(URL.URL_CIRCLE_RECENT_COUNT + "&bid=" + bookId));
        }
    }

    private void setScreenOrientation(boolean isScreenPortrait) {
        // Portrait requests orientation 1 (portrait). Landscape uses the same sensor/fixed choice
        // as applyLandscapeOrientation, and the choice is saved per pageMode. Exceptions from
        // setRequestedOrientation are ignored.
        int orientation = 1;
        if (isScreenPortrait) {
            CartoonHelper.savePortrait(pageMode, true);
        } else {
            orientation = CartoonHelper.isSensorEnable() ? 6 : 0;
            CartoonHelper.savePortrait(pageMode, false);
        }
        try {
            APP.isScreenPortrait = isScreenPortrait;
            adjustForNotch();
            super.setRequestedOrientation(orientation);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaleViewDismiss() {
        // After the sale view closes, the navigation bar closes if nothing else keeps it open.
        closeNavigationBarIfIdle();
    }

    /**
     * @param iAutoOrder 1 开启自动订阅，0 关闭
     */
    private void updateAutoOrder(int iAutoOrder) {
        // Writes the book info only when the flag actually changes.
        if (cartoonReader.getBookItem().mAutoOrder != iAutoOrder) {
            cartoonReader.getBookItem().mAutoOrder = iAutoOrder;
            CartoonUtils.updateBookInfo(cartoonReader.getBookItem());
        }
    }

    /**
     * 初始化列表或翻页
     */
    private void initContentView(int orientation) {
        // The first call finds the pager and list and installs the shared scroll callback. Later
        // calls reuse them.
        if (pagerView == null) {
            pagerView = findViewById(R.id.cartoon_content_vp);
            pagerView.setScrollCallback(pagerScrollListener);
        }

        if (listView == null) {
            listView = findViewById(R.id.cartoon_content_lv);
            listView.setScrollCallback(pagerScrollListener);
            listView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // A second finger on the list pauses danmu playback, and lifting fingers
                    // resumes it.
                    final int action = event.getAction() & MotionEvent.ACTION_MASK;
                    switch (action) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_CANCEL:
                            interactionTracker.setPlaying(true);
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            interactionTracker.setPlaying(false);
                            break;
                    }
                    return false;
                }
            });

        }
        ChapterListController chapterAdapter;
        // Data is taken from whichever view is visible before the switch, so the chapters already
        // loaded carry over to the other adapter.
        if (pagerView != null && pagerView.getVisibility() == View.VISIBLE) {
            chapterAdapter = pagerAdapter;
        } else {
            chapterAdapter = listAdapter;
        }
        switch (orientation) {
            case 2:
            case 8: {
                // The current chapter and page are converted to a position in the old adapter
                // before the views switch, so the new view opens on the same page.
                int position = chapterAdapter == null ? 0 : chapterAdapter.getChapterIndexAt(cartoonReader.getChapterId(), cartoonReader.getPageIndex());
                pagerView.setVisibility(View.GONE);
                pagerView.setPageChangeListener(null);
                listView.setVisibility(View.VISIBLE);
                interactionTracker.attachListView(listView);
                if (listAdapter == null) {
                    listAdapter = new CartoonPageAdapter(getApplicationContext(), cartoonReader,
                            pageCallback);
                    listAdapter.setObservable(chapterObservable);
                    listView.setAdapter(listAdapter);
                }
                listView.setScrollStateListener(new ListScrollListener());
                listAdapter.setChapterList(chapterAdapter != null ? chapterAdapter.getChapterList() : null);
                listAdapter.notifyDataSetChanged();
                listView.setSelection(position);
                // DanmuController is attached again after the list has laid out, as well as right
                // away.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        interactionTracker.attachListView(listView);
                    }
                });
                break;
            }
            case 1:
            case 4: {
                // The pager branch mirrors the list one: the old position is computed, the list
                // listener is removed, and the pager adapter is created on first use and given the
                // shared data.
                int pagePos = chapterAdapter == null ? 0 : chapterAdapter.getChapterIndexAt(cartoonReader.getChapterId(), cartoonReader.getPageIndex());
                listView.setVisibility(View.GONE);
                listView.setScrollStateListener(null);
                pagerView.setVisibility(View.VISIBLE);
                interactionTracker.attachPagerView(pagerView);
                if (pagerAdapter == null) {
                    pagerAdapter = new CartoonPagerAdaper(getApplicationContext(), cartoonReader,
                            pageCallback);
                    pagerAdapter.setObservable(chapterObservable);
                    pagerView.setPagerAdapter(pagerAdapter);
                }
                pagerView.setPageChangeListener(new PagerPageListener());
                pagerAdapter.setData(chapterAdapter != null ? chapterAdapter.getChapterList() : null);

                pagerAdapter.notifyDataSetChanged();
                pagerView.setCurrentPage(pagePos, false);
                interactionTracker.attachPagerView(pagerView);
                break;
            }
            default:
                break;
        }
    }

    private void showChargeInfo(boolean isCacheData) {
        ViewGroup group = getContentGroup();
        if (group != null) {
            // From a DRM flow the sale view goes on the current pager view or the first list
            // child. Otherwise the visible pages are scanned from last to first for a downloaded
            // page of the charged chapter.
            if (isCacheData) {
                if (group instanceof CartoonViewPager) {
                    showChargeView(pagerAdapter.getCurrentView());
                } else if (group instanceof CartoonListView) {
                    CartoonPageView pageView = (CartoonPageView) listView.getChildAt(0);
                    showChargeView(pageView);
                }
            } else {
                int count = group.getChildCount();
                if (count > 0) {
                    for (int i = count - 1; i >= 0; i--) {
                        CartoonPageView pageView = (CartoonPageView) group.getChildAt(i);
                        BookCache.PageEntry pageEntry = (BookCache.PageEntry) pageView.getTag(R.id.tag_key);
                        // Each scanned page becomes the current page, so if no page matches, the
                        // info bar ends on the first child's page.
                        setCurrentPage(pageEntry);

                        if (!isCacheData && CartoonUtils.isPageDownloaded(pageEntry)) {
                            if (pageView.getChapterId() == chapterInfo.chapterId) {
                                pageView.showSaleView(chapterInfo, this);

                                // The sale view sets the orientation from the charge info's book
                                // type and records its page for a later reload.
                                boolean isPortrait = CartoonHelper.isPortraitMode(chapterInfo.bookType);
                                setScreenOrientation(isPortrait);

                                pageView.setPortrait(isPortrait);

                                currentPageView = pageView;
                                return;
                            }
                        }
                    }
                } else {
                    // With no visible pages, or no content group, the sale view goes on the
                    // loading view.
                    showChargeView(loadingView);
                }
            }
        } else {
            showChargeView(loadingView);
        }
    }

    private void updateDanmuInfo(BookCache.PageEntry pageEntry) {
        if (pageEntry != null && pageEntry.owner != null) {
            // The read count is clamped at 0 for the danmu counter.
            danmuView.setDanmuCount(Math.max(pageEntry.getReadCount(), 0));
        }
    }

    private void openCartoon(String bookId, int chapterId, int pageIndex) {
        // Opens a book at a chapter and page. It resets the boundary flags and the info text, and
        // rebuilds the reader only for a different book.
        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        readOver = false;
        firstChapterReached = false;
        lastChapterReached = false;
        setCurrentPage(null);
        LOG.e("!bookId.equals(mCartoonReader.getBookId()) = " + !bookId.equals(cartoonReader.getBookId()));
        if (!bookId.equals(cartoonReader.getBookId())) {
            cartoonReader.close();
            cartoonReader = new PageEventSink(bookId, chapterId, pageIndex);
        } else {
            cartoonReader.reset();
        }
        resetAdapters();
        // Chapter ids below 1 become 1, so a missing paintId extra (0) opens chapter 1.
        int currentChapterId = chapterId < 1 ? 1 : chapterId;
        cartoonReader.setPosition(currentChapterId, pageIndex);
        // The loading view covers the screen until onChapterDataLoaded hides it, and it uses
        // pageCallback for retries.
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setChapterId(cartoonReader.getChapterId());
        loadingView.setPageCallback(pageCallback);
        loadChapter(cartoonReader.getChapterId(), 11);
    }

    /**
     * 异形屏下根据横竖屏调整底部信息栏和窗口边距
     */
    private void adjustForNotch() {
        if (!DiffShapeScreenUtil.mIsDiffScreen) {
            return;
        }
        if (infoView != null) {
            // Portrait clears the info bar padding. On one device family it adds a 12 dp left
            // inset after layout when the phone has no navigation bar. Landscape always gets the
            // 12 dp inset.
            if (APP.isScreenPortrait) {
                infoView.setPadding(0, 0, 0, 0);
                if (!Util.isVivoPhone()) {
                    return;
                }
                infoView.post(new Runnable() {
                    @Override
                    public void run() {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) infoView
                                .getLayoutParams();
                        if (!phoneHasNav()) {
                            infoView.setPadding(Util.dipToPixel2(12), 0, 0, 0);
                        } else {
                            infoView.setPadding(0, 0, 0, 0);
                        }
                        infoView.setLayoutParams(lp);
                    }
                });
            } else {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) infoView
                        .getLayoutParams();
                infoView.setLayoutParams(lp);
                infoView.setPadding(Util.dipToPixel2(12), 0, 0, 0);
            }
        }

        // An unknown state is filled once from the display rotation. Rotations 0 and 2 leave it at
        // -1, and then no menu padding is applied.
        if (orientationState == -1) {
            if (getDisplayRotation() == 1) {
                orientationState = 1;
            } else if (getDisplayRotation() == 3) {
                orientationState = 2;
            }
        }
        switch (orientationState) {
            case ORIENTATION_PORTRAIT:
                adjustMenuPadding(false);
                refreshMoreWindow(true);
                break;
            case ORIENTATION_LANDSCAPE:
                adjustMenuPadding(true);
                refreshMoreWindow(true);
                break;
        }
    }

    private void adjustMenuPadding(boolean isLand) {
        // Applies only while the menu window is shown: it sets the landscape padding and updates
        // the add-to-shelf icon.
        if (cartoonReadWindow != null && cartoonReadWindow.isShown()) {
            cartoonReadWindow.setNeedAdjustPadding(isLand);
            cartoonReadWindow.updateIvAddBookshelf();
        }
    }

    /**
     * 章节数据加载完成，加入列表
     */
    private void onChapterDataLoaded(CartoonCallback callback) {
        BookCache data = callback.chapter;
        // A chapter that is already cached is not merged again, and the active adapter just
        // redraws.
        if (data != null && chapterCache.indexOfKey(data.chapterCount) >= 0) {
            if (CartoonHelper.isPagerMode(readMode, pageMode, isScreenPortrait())) {
                pagerAdapter.notifyDataSetChanged();
            } else {
                listAdapter.notifyDataSetChanged();
            }
            return;
        }

        BookCache bookCache = callback == null ? null : callback.chapter;
        if (bookCache != null && bookCache.pages != null && bookCache.pages.size() > 0) {
            ChapterListController catalog = getChapterAdapter();
            int type = 0;
            // The first chapter decides the layout: page mode, orientation and read mode come from
            // it or, when a record is cached for this book and orientation, from that record.
            if (catalog == null || catalog.getSize() == 0) {
                currentPageIndex = bookCache.status;
                pageMode = bookCache.isCompleted() ? 0 : bookCache.pageSize;
                boolean isPortrait = CartoonHelper.isPortraitMode(pageMode);
                setScreenOrientation(isPortrait);

                // 从缓存查询
                PagePosition position = OpenModeCache.getInstance().query(data.bookId, isPortrait);
                if (position != null) {
                    if (currentPageIndex != bookCache.status) {
                        currentPageIndex = bookCache.status;
                        readMode = bookCache.status;
                    } else {
                        currentPageIndex = position.currentPageIndex;
                        readMode = position.readMode;
                        pageMode = position.pageMode;
                    }
                } else {
                    readMode = currentPageIndex;
                }

                // initContentView creates the adapter for the chosen mode, so the catalog is read
                // again after it. The open mode is saved for the next visit.
                initContentView(CartoonHelper.getOrientation(pageMode, readMode, isScreenPortrait()));
                if (readMode == -1) {
                    readMode = currentPageIndex;
                }

                saveOpenMode();
                catalog = getChapterAdapter();
            }

            // Chapters reporting isCompleted() are shown without spacing between list items.
            if (callback.chapter.isCompleted()) {
                listView.setItemSpacing(0);
            }
            if (loadingView.getVisibility() != View.GONE) {
                loadingView.setVisibility(View.GONE);
            }

            List<BookCache.PageEntry> bookEntries = bookCache.pages;
            // The chapter is cached before positioning, so Pre/Next in the menu can jump to it
            // without loading again.
            chapterCache.put(bookCache.chapterCount, bookCache);
            if (catalog == null) {
                if (callback != null) {
                    CartoonPaintQueue.PaintTask task = callback.task;
                    if (task != null) {
                        refreshChapterPages(task.paintId);
                    }
                }
            } else {
                int size = catalog.getSize();
                int pid = 1;
                int chapterId;
                int count;
                // First placement: chapter 1 marks the start as reached, and other chapters give
                // an offset of 1. For example, opening chapter 4 calls refreshPosition(2, chapter,
                // page, 1), so the view moves one position past the current page index.
                if (size == 0) {
                    catalog.cancelLoading();
                    if (bookCache.chapterCount == 1) {
                        catalog.refreshChapters();
                        firstChapterReached = true;
                    } else {
                        type = 1;
                    }
                    catalog.replaceChapters(bookEntries);
                    chapterId = cartoonReader.getChapterId();
                    pid = cartoonReader.getPageIndex();
                    BookCache.PageEntry pageEntry = catalog.getChapterAt(catalog.getChapterIndexAt(chapterId, pid));
                    updateMenuProgress(pageEntry);
                    setCurrentPage(pageEntry);
                    count = type;
                    type = 2;
                } else if (catalog.getLoadedCount() == bookCache.chapterCount + 1) {
                    catalog.replaceChapters(bookEntries);
                    if (chapterLoading && CartoonUtils.isCurrentRequest(callback.task)) {
                        chapterId = bookCache.chapterCount;
                        count = bookEntries.size();
                        type = 1;
                    } else {
                        chapterId = cartoonReader.getChapterId();
                        pid = cartoonReader.getPageIndex();
                        count = bookEntries.size();
                        type = 2;
                    }
                } else if (catalog.getCurrentIndex() + 1 == bookCache.chapterCount) {
                    catalog.appendChapters(bookEntries);
                    if (chapterLoading && CartoonUtils.isCurrentRequest(callback.task)) {
                        chapterId = bookCache.chapterCount;
                        count = bookEntries.size();
                        type = 1;
                    } else {
                        type = 3;
                        chapterId = cartoonReader.getChapterId();
                        pid = cartoonReader.getPageIndex();
                        count = bookEntries.size();
                    }
                } else {
                    // Any other chapter leaves type at 0, so refreshPosition does nothing.
                    chapterId = 0;
                    count = 0;
                    pid = 0;
                }
                refreshPosition(type, chapterId, pid, count);
            }
        } else if (callback != null) {
            // A chapter with no pages only refreshes the page views of the image task's chapter.
            CartoonPaintQueue.PaintTask task = callback.task;
            if (task != null) {
                refreshChapterPages(task.paintId);
            }
        }

        updateInfoTime();
    }

    private void updateMenuProgress(BookCache.PageEntry pageEntry) {
        // Updates the menu's progress bar, chapter name and page percent, but only while the menu
        // is showing.
        if (mControl.isShowing(WindowControl.ID_MENU) && pageEntry != null && pageEntry.owner != null) {
            if (cartoonReadWindow != null) {
                cartoonReadWindow.setRemindVisible(0);
                cartoonReadWindow.setProgressParam(pageEntry.owner.getPageCount(), 1, pageEntry.index);
                cartoonReadWindow.setChapName(pageEntry.owner.url);
                cartoonReadWindow.setPagePercent(pageEntry.index, pageEntry.owner.getPageCount());
            }
        }
    }

    @Override
    public void onBatchBuyClick() {
        // Needs a network connection and a login. The batch order page opens for the current
        // chapter, and orderPending pauses list position updates until resume.
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.booklist_nonet_toast);
            return;
        }
        if (!PluginRely.isLoginSuccess()) {
            PluginRely.login(this);
        } else {
            trackPayEvent("buy_batch", "");
            orderPending = true;
            CartoonUtils.openReFee(this, URL.appendURLParam(URL.URL_CARTOON_ORDER_CREATEBATCH
                    + "&bid=" + cartoonReader.getBookId()
                    + "&cid=" + cartoonReader.chapterId));
        }
    }

    private void showChargeView(CartoonPageView pageView) {
        // Puts the sale view on the given page view, makes its page current, sets the screen
        // orientation from the charge info's book type and remembers the view for reload.
        if (pageView == null) {
            return;
        }
        setCurrentPage((BookCache.PageEntry) pageView.getTag(R.id.tag_key));
        pageView.showSaleView(chapterInfo, this);
        boolean isPortrait = CartoonHelper.isPortraitMode(chapterInfo.bookType);
        setScreenOrientation(isPortrait);
        pageView.setPortrait(isPortrait);
        currentPageView = pageView;
    }

    private void setPageBitmap(Bitmap bitmap, int chapterId, int pageIndex) {
        // Only the first visible page view tagged with the same chapter and page gets the bitmap.
        // Pages not on screen are skipped.
        ViewGroup group = getContentGroup();
        if (group != null) {
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                CartoonPageView pageView = (CartoonPageView) group.getChildAt(i);
                BookCache.PageEntry pageEntry = (BookCache.PageEntry) pageView.getTag(R.id.tag_key);
                if (pageEntry != null && pageEntry.index == pageIndex && pageEntry.owner.chapterCount == chapterId) {
                    pageView.setBitmap(bitmap);
                    return;
                }
            }
        }
    }

    /**
     * @param type 1 跳到指定页，2 保持当前页并偏移，3 只刷新
     */
    private void refreshPosition(int type, int chapterId, int pageIndex, int offset) {
        // Type 1 jumps to a chapter and page and updates the reader position and menu. When the
        // target equals the pager's current page, the page parsed from getReadPosition() is set
        // first and then the target.
        if (type == 1) {
            ChapterListController catalog = getChapterAdapter();
            int position = catalog.getChapterIndexAt(chapterId, pageIndex);
            if (CartoonHelper.isPagerMode(readMode, pageMode, isScreenPortrait())) {
                if (position == pagerView.getCurrentPage()) {
                    String readPosition = cartoonReader.getReadPosition();
                    int readPos = catalog.getChapterIndexAt(cartoonReader.parseChapterId(readPosition), cartoonReader.parsePageIndex(readPosition));
                    pagerAdapter.notifyDataSetChanged();
                    pagerView.setCurrentPage(readPos, false);
                }
                pagerAdapter.notifyDataSetChanged();
                pagerView.setCurrentPage(position, false);
                // onPageShown is called only when the target lies inside the pager data.
                if (pagerAdapter.getData() != null && position < pagerAdapter.getData().size() && position >= 0) {
                    pagerAdapter.onPageShown(pagerAdapter.getData().get(position), pagerAdapter.getCurrentView());
                }
            } else {
                listAdapter.notifyDataSetChanged();
                listView.setSelection(position);
                // After 700 ms, DanmuController gets an idle scroll state and the number of list
                // children shown after the jump.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        interactionTracker.setScrollState(0);
                        interactionTracker.setVisibleCount(listView.getChildCount());
                    }
                }, 700L);
            }
            cartoonReader.setPosition(chapterId, pageIndex);
            updateMenuProgress(catalog.getChapterAt(position));
        } else if (type == 2) {
            if (CartoonHelper.isPagerMode(readMode, pageMode, isScreenPortrait())) {
                int current = pagerView.getCurrentPage();
                // Type 2 shifts from the current position by offset. At position 0 the reader's
                // page index minus one is used as the base: pageIndex 4 with offset 1 gives target
                // 4.
                int base = current == 0 ? cartoonReader.getPageIndex() - 1 : current;
                pagerAdapter.notifyDataSetChanged();
                int target = base + offset;
                pagerView.setCurrentPage(target, false);
                if (pagerAdapter.getData() != null && target < pagerAdapter.getData().size() && target >= 0) {
                    pagerAdapter.onPageShown(pagerAdapter.getData().get(target), pagerAdapter.getCurrentView());
                }
            } else {
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                int base = firstVisiblePosition == 0 ? cartoonReader.getPageIndex() - 1 : firstVisiblePosition;
                listAdapter.notifyDataSetChanged();
                listView.setSelection(base + offset);
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        interactionTracker.setScrollState(0);
                        interactionTracker.setVisibleCount(listView.getChildCount());
                    }
                }, 700L);
            }
        } else if (type == 3) {
            // Type 3 only redraws the active adapter without moving.
            if (CartoonHelper.isPagerMode(readMode, pageMode, isScreenPortrait())) {
                pagerAdapter.notifyDataSetChanged();
            } else {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 云端阅读进度同步提示
     */
    private void showSyncProgressDialog(final BookNotes notes) {
        // Posted to the main handler because it is called from the cloud restore callback.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                View parent = (View) nightShadowLayout.getParent();
                View decorView = getWindow().getDecorView();
                if (decorView != null && decorView instanceof ViewGroup) {
                    ((ViewGroup) decorView).getChildCount();
                }
                // The prompt shows only when nightShadowLayout's parent has at most one child and
                // no reader window is open. Otherwise the synced progress is dropped silently.
                if ((parent != null && parent instanceof ViewGroup ? ((ViewGroup) parent).getChildCount() : 1) <= 1
                        && (mControl == null || !mControl.hasShowWindow())) {
                    if (notes == null) {
                        return;
                    }
                    String format = getString(ConfigMgr.getInstance().getGeneralConfig().mEnableNight
                            ? R.string.cloud_load_book_sys_night : R.string.cloud_load_book_sys);
                    String day = Util.compareToday(notes.readTime, System.currentTimeMillis())
                            ? getString(R.string.today) : Util.getyyyy_MM_dd(notes.readTime);
                    if (StringUtil.isNullOrEmpty(notes.readPosition)) {
                        return;
                    }
                    // The position parses to {chapter, page}. The chapter name is looked up at
                    // index chapter - 1, clamped at 0, so chapter 3 uses index 2.
                    final int[] position = CartoonUtils.parseOpenPosition(notes.readPosition);
                    if (!cartoonReader.isValidPosition(notes.readPosition)) {
                        return;
                    }
                    String pageText = String.format(getString(R.string.cartoon_read_bookmark_page),
                            Integer.valueOf(position[1]));
                    int index = position[0] - 1;
                    int chapterIndex = index < 0 ? 0 : index;
                    String chapterText = cartoonReader.getChapterName(chapterIndex) + pageText;
                    String chapterName = StringUtil.isNullOrEmpty(chapterText) ? APP.getString(R.string.chap_name_none) : chapterText;
                    Spanned spanned = Html.fromHtml(String.format(format, day, Util.getHH_mm(notes.readTime),
                            StringUtil.isNullOrEmpty(notes.deviceName) ? getString(R.string.device_none) : notes.deviceName, chapterName));
                    getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int which, Object obj) {
                            if (which == IDefaultFooterListener.EVENT_CANCEL) {
                                return;
                            }
                            // Accepting reopens this book at the synced chapter and page. Cancel
                            // and other buttons keep the current position.
                            if (which == IDefaultFooterListener.EVENT_OK && cartoonReader != null) {
                                openCartoon(cartoonReader.getBookId(), position[0], position[1]);
                            }
                        }
                    });
                    ViewGroup defaultContent = DefaultView.getDefaultContent("", new SpannableStringBuilder(spanned));
                    getAlertDialogController()
                            .showDialog(ActivityCartoon.this, defaultContent, APP.getString(R.string.syc_read_progress),
                                    false, false);
                }
            }
        });
    }

    private void handleScreenAction(int action) {
        // Screen tap zones arrive as these action codes: page up, menu, page down.
        switch (action) {
            case 910022:
                turnPageUp();
                break;
            case 910023:
                toggleMenu();
                break;
            case 910024:
                turnPageDown();
                break;
            default:
                break;
        }
    }

    private void setupReadWindow(final WindowCartoonRead cartoonReadWindow) {
        // The read position when the menu opens is kept as the reset target. The Reset button
        // returns to it, and its visibility shows whether the reader has moved away.
        final String paintId = cartoonReader.getReadPosition();
        BookCache bookCache = chapterCache.get(cartoonReader.getChapterId());
        if (bookCache == null) {
            // The progress bar is set up with a single page until the current chapter is cached.
            cartoonReadWindow.initWindowReadProgress(1, 1, 1, 1);
        } else {
            cartoonReadWindow.initWindowReadProgress(bookCache.getPageCount(), 1, cartoonReader.getPageIndex(), 1);
        }

        cartoonReadWindow.setListenerSeek(new ListenerSeek() {
            @Override
            public void onSeek(View v, int progress, int max) {
                if (chapterCache != null && chapterCache.size() >= 1) {
                    // Seek values are page numbers times 100, so progress 700 jumps to page 7 of
                    // the current chapter.
                    cartoonReadWindow.setPagePercent(progress / 100, max / 100);
                    refreshPosition(1, cartoonReader.getChapterId(), progress / 100, 0);
                    int[] id = CartoonUtils.parseOpenPosition(paintId);
                    boolean isVisible = !(cartoonReader.getChapterId() == id[0] && cartoonReader.getPageIndex() == id[1]);
                    cartoonReadWindow.setResetButtonStatus(isVisible);
                    if (null != cartoonReader && null != cartoonReader.getBookItem()) {
                        LoginStats.clickEvent("reading", cartoonReader.getBookItem().mName, "" + cartoonReader.getBookItem().mBookID, "slide", "", "", "",
                                null);
                    }
                }
            }

            @Override
            public void adjust(View v, int progress, int max) {
                // While the slider is being dragged, only the chapter name and page percent
                // update. The position changes on onSeek.
                if (chapterCache != null && chapterCache.size() >= 1 && progress >= 0 && max > 0) {
                    BookCache bookCache = chapterCache.get(cartoonReader.getChapterId());
                    if (bookCache != null) {
                        cartoonReadWindow.setRemindVisible(0);
                        cartoonReadWindow.setChapName(bookCache.url);
                        cartoonReadWindow.setPagePercent(progress / 100, max / 100);
                    }
                }
            }
        });

        this.cartoonReadWindow.setAddBkVisible(canAddToBookshelf());

        cartoonReadWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();

                // The three buttons are told apart by view tag, compared case-insensitively.
                if (tag.equalsIgnoreCase("Reset")) {
                    if (chapterCache == null || chapterCache.size() < 1) {
                        return;
                    }
                    int[] id = CartoonUtils.parseOpenPosition(paintId);
                    if (cartoonReader.getChapterId() != id[0] || cartoonReader.getPageIndex() != id[1]) {
                        refreshPosition(1, id[0], id[1], 0);
                    }
                } else if (tag.equalsIgnoreCase("Pre")) {
                    // Pre and Next set chapterLoading so a freshly loaded chapter is jumped to. A
                    // cached neighbour is jumped to at page 1 directly.
                    chapterLoading = true;

                    ChapterListController controller = getChapterAdapter();
                    if (controller != null) {
                        BookCache.PageEntry pageEntry = controller.getChapterAt(controller.getChapterIndexAt(cartoonReader.getChapterId(), cartoonReader.getPageIndex()));
                        updateMenuProgress(pageEntry);
                    }

                    int currentChapterId = cartoonReader.getChapterId() - 1;
                    if (chapterCache.indexOfKey(currentChapterId) >= 0) {
                        refreshPosition(1, currentChapterId, 1, 0);
                    } else {
                        loadChapter(currentChapterId, 11);
                    }
                } else if (tag.equalsIgnoreCase("Next")) {
                    chapterLoading = true;

                    ChapterListController controller = getChapterAdapter();
                    if (controller != null) {
                        BookCache.PageEntry pageEntry = controller.getChapterAt(controller.getChapterIndexAt(cartoonReader.getChapterId(), cartoonReader.getPageIndex()));
                        updateMenuProgress(pageEntry);
                    }

                    int currentChapterId = cartoonReader.getChapterId() + 1;
                    if (chapterCache.indexOfKey(currentChapterId) >= 0) {
                        refreshPosition(1, currentChapterId, 1, 0);
                    } else {
                        loadChapter(currentChapterId, 11);
                    }

                    AutoBuyConfig.getInstance().setSource("CLI_chapter_switch", "ReadMenu");
                }
                // After any tap, the Reset button is shown only when the position differs from the
                // one saved at menu open.
                int[] id = CartoonUtils.parseOpenPosition(paintId);
                boolean isVisible = cartoonReader.getChapterId() != id[0] || cartoonReader.getPageIndex() != id[1];
                cartoonReadWindow.setResetButtonStatus(isVisible);
            }
        });

    }

    private void setupBrightWindow(final WindowReadBright pdfWindowReadBright) {

        // Sets up the brightness panel. Night and day each keep their own auto flag and level,
        // stored as 0–1 and shown as percent, for example 0.45 becomes 45.
        pdfWindowReadBright.isImmersive = isEnableImmersive();
        pdfWindowReadBright.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(ActivityCartoon.this);
            }
        });

        boolean isAutoBritght;
        int iBright;

        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            isAutoBritght = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            iBright = (int) (ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100.0F);
        } else {
            isAutoBritght = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            iBright = (int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100.0F);
        }

        pdfWindowReadBright.init(100, 10, iBright, 1, isAutoBritght);

        // Day mode re-applies the reading theme to the general config, and night mode records a
        // feature task.
        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        } else {
            TaskMgr.getInstance().addFeatureTask(9);
        }

        pdfWindowReadBright.setListenerBright(new ListenerBright() {
            @Override
            public void onChangeBright(float percent) {
                // A manual slider change stores the level for the current day/night mode, turns
                // that mode's auto brightness off and applies the configured value at once.
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.neightBrightnessTo(percent / 100.0F);
                    configChanger.enableNeightAutoBrightness(false);
                    pdfWindowReadBright.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight);
                } else {
                    configChanger.brightnessTo(percent / 100.0F);
                    configChanger.enableAutoBrightness(false);
                    pdfWindowReadBright.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
                }
                pdfWindowReadBright.setEnableSysBright(false);

                setBrightnessToConfig();
                brightnessChanged = true;
            }

            @Override
            public void onSwitchSys(boolean isOpened) {
                // The auto switch uses the system brightness while on and the configured level
                // while off.
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.enableNeightAutoBrightness(isOpened);
                } else {
                    configChanger.enableAutoBrightness(isOpened);
                }
                if (isOpened) {
                    setBrightnessToSystem();
                } else {
                    setBrightnessToConfig();
                }
            }

            @Override
            public void onSwitchNight(boolean night) {

            }
        });
    }

    @Override
    public void onBuyClick() {
        // Needs a network connection and a login. When feeUnit is 10 the report is buy_all without
        // a chapter id, otherwise buy with the charged chapter's id.
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.booklist_nonet_toast);
            return;
        }
        if (!PluginRely.isLoginSuccess()) {
            PluginRely.login(this);
        } else {
            if (chapterInfo != null) {
                boolean buyAll = chapterInfo.feeUnit == 10;
                trackPayEvent(buyAll ? "buy_all" : "buy", !buyAll ? "" + chapterInfo.chapterId : "");
            }

            orderPending = true;
            // The fee activity result returns under 4096 in onActivityResult, and orderPending
            // holds the list position until resume.
            startActivityForResult(feeIntent(chapterInfo), 4096);
        }
    }

    /** 付费页打开这一话的订购地址; 没有地址时 ActivityFee 打开充值页 */
    private Intent feeIntent(BookChargeInfo info) {
        return new Intent(this, ActivityFee.class).putExtra("feeUrl", info == null ? null : URL.appendURLParam(info.orderUrl));
    }

    private void trackPayEvent(String area, String name) {
        if (cartoonReader == null) {
            return;
        }
        // Pay reports go out only while a reader exists.
        LoginStats.payEvent("cartoon_pay", "漫画付费页", "" + cartoonReader.getBookId(), area, name);
    }

    private void setCurrentPage(BookCache.PageEntry pageEntry) {
        // Updates the current page for reporting, danmu and the danmu count. The info text is
        // "owner.url (index/page count)", for example "Ep 5 (3/20)", then the charge info's
        // chapter name, then empty.
        currentPageData = pageEntry;
        interactionTracker.setCurrentPage(pageEntry);
        updateDanmuInfo(pageEntry);
        if (pageEntry != null && pageEntry.owner != null) {
            String pageNumber = pageEntry.owner.url + " (" + pageEntry.index + "/" + pageEntry.owner.getPageCount() + ")";
            infoView.setPageText(pageNumber);
            return;
        }
        if (chapterInfo != null && !TextUtils.isEmpty(chapterInfo.chapterName)) {
            String chapterName = chapterInfo.chapterName;
            infoView.setPageText(chapterName);
            return;
        }
        infoView.setPageText("");
    }

    private void loadChapter(int chapterId, int loadMode) {
        // Any earlier charge info is cleared before each chapter request, so message 600 reads
        // only what this request produced.
        String paintCacheDirPath = PATH.getPaintPath(cartoonReader.getBookId(), String.valueOf(chapterId));

        AutoBuyConfig.getInstance().clearChargeInfo();
        cartoonReader.loadChapter(paintCacheDirPath, chapterId, 1, loadMode);
    }

    /**
     * 图片Drm加载失败时弹窗处理
     */
    private void onDrmError(Message msg) {
        // The dialog is shown only for the reader's current chapter and only when no DRM request
        // is already pending.
        if (isFinishing()) {
            return;
        }
        if (chapterLoadingRequested) {
            return;
        }
        final int chapterId = msg.arg1;
        if (cartoonReader.chapterId != chapterId) {
            return;
        }
        chapterLoadingRequested = true;
        // For auto-buy books the chapter is queued in pendingIds and loaded again without any
        // dialog, and chapterLoadingRequested stays set until the chapter data message clears it.
        if (AutoBuyConfig.isAutoBuy(cartoonReader.getBookItem().mBookID)) {
            CartoonHeadManager.getInstance().pendingIds.add(chapterId);
            loadChapter(chapterId, 11);
            return;
        }
        String btnMiddle = "";
        String message;
        if (msg.obj != null) {
            message = msg.obj.toString();
        } else {
            message = "";
        }
        String content = StringUtil.isBlank(message) ? getString(R.string.tip_openbook_fail_drm_usr_invalid) : message;
        final int drmErrorCode = msg.arg2;
        getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object obj) {
                // Buttons 1 and 12 only clear the pending flag. Button 13 opens the VIP page and
                // reloads the page when the user returns.
                if (which == 1 || which == 12) {
                    chapterLoadingRequested = false;
                    return;
                }
                if (which == 13) {
                    Map<String, String> properties = new ArrayMap<>();
                    properties.put("page_type", "reading");
                    properties.put("page_key", cartoonReader.getBookId());
                    properties.put("cli_res_type", "buy_vip");
                    properties.put("cli_res_name", "drm弹窗");
                    BEvent.clickEvent(properties, true, null);
                    reloadOnResume = true;
                    String vipUrl = Util.pinUrlParam(URL.appendURLParamNoSign(MineUrls.vipUrl), "pk=CLI_my_vip&pca=reading");
                    WebNavigator.openUrl(ActivityCartoon.this, vipUrl, false, false);
                    return;
                }

                // Button 11 in the two-button layout reports buy, queues the chapter and reloads
                // it while keeping the flag set. Every other case reports and clears the flag
                // before the same reload.
                boolean firstKnow = which == 11;
                if (firstKnow && !singleButtonDrm) {
                    Map<String, String> properties = new ArrayMap<>();
                    properties.put("page_type", "reading");
                    properties.put("page_key", cartoonReader.getBookId());
                    properties.put("cli_res_type", "buy");
                    properties.put("cli_res_name", "drm弹窗");
                    BEvent.clickEvent(properties, true, null);

                    CartoonHeadManager.getInstance().pendingIds.add(chapterId);
                    loadChapter(chapterId, 11);
                } else {
                    if (firstKnow && singleButtonDrm) {
                        Map<String, String> properties = new ArrayMap<>();
                        properties.put("page_type", "reading");
                        properties.put("page_key", cartoonReader.getBookId());
                        if (cartoonReader.getBookItem() != null && !StringUtil.isBlank(cartoonReader.getBookItem().mName)) {
                            properties.put("page_name", cartoonReader.getBookItem().mName);
                        }
                        properties.put("cli_res_type", "know");
                        properties.put("cli_res_id", String.valueOf(drmErrorCode));
                        properties.put("cli_res_name", "drm弹窗");
                        BEvent.clickEvent(properties, true, null);
                    } else {
                        Map<String, String> properties = new ArrayMap<>();
                        properties.put("page_type", "reading");
                        properties.put("page_key", cartoonReader.getBookId());
                        properties.put("cli_res_type", "cancel");
                        properties.put("cli_res_name", "drm弹窗");
                        BEvent.clickEvent(properties, true, null);
                    }
                    chapterLoadingRequested = false;
                    CartoonHeadManager.getInstance().pendingIds.add(chapterId);
                    loadChapter(chapterId, 11);
                }
            }
        });
        String btnLeft = getString(R.string.btn_cancel);
        String btnRight = getString(R.string.drm_error_dialog_positive);
        // DRM status 1 adds a middle button. Status 3 keeps only the right button and switches the
        // listener to the acknowledge path.
        int drmStatus = 0;
        singleButtonDrm = false;
        if (msg.getData() != null) {
            drmStatus = msg.getData().getInt("KEY_DRM_STATUS");
        }
        if (1 == drmStatus) {
            btnMiddle = getString(R.string.drm_error_dialog_neutral);
        } else if (3 == drmStatus) {
            btnRight = getString(R.string.drm_error_dialog_single_btn);
            singleButtonDrm = true;
            btnLeft = "";
            btnMiddle = "";
        }
        Map<String, String> properties = new ArrayMap<>();
        properties.put("page_type", "reading");
        properties.put("page_key", String.valueOf(cartoonReader.getBookId()));
        if (null != cartoonReader.getBookItem() && !StringUtil.isBlank(cartoonReader.getBookItem().mName)) {
            properties.put("page_name", String.valueOf(cartoonReader.getBookItem().mName));
        }
        properties.put("cli_res_type", "expose");
        properties.put("cli_res_name", "drm弹窗");
        BEvent.showEvent(properties, true, null);

        // Marks the dialog as shown so that a following message 600 puts the sale view on the
        // current page.
        showingDrmDialog = true;
        getAlertDialogController().showDialog(
                this, content,
                getString(R.string.ask_tital),
                btnLeft, btnMiddle, btnRight, true, false);
    }

    /**
     * 点击上报
     */
    private void trackClick(String pageName, String bookName, String bookId, String logArg, Map<String, String> ext) {
        // Sends one click report with the given page, book, action and optional extra fields.
        EventMapData page = new EventMapData();
        page.page_type = pageName;
        page.page_name = bookName;
        page.page_key = bookId;
        page.cli_res_type = logArg;
        page.ext = ext;

        Util.clickEvent(page);
    }

    @Override
    public void onReaderMessage(CacheEvent event) {

    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public boolean isReadingPage() {
        return true;
    }

    @Override
    public boolean isSupportTranslucentBar() {
        return false;
    }

    @Override
    public void onNightChanged() {
    }

    public class ChapterObservable extends Observable {

        @Override
        public void notifyObservers(Object data) {
            // java.util.Observable notifies only after setChanged, so it is called on each send,
            // and every notification reaches the observers even with the same value.
            setChanged();
            super.notifyObservers(data);
        }
    }

    /**
     * Pager listener: forwards the scroll state to the adapters and DanmuController and moves the
     * reader position with the selected page.
     */
    public class PagerPageListener implements CartoonViewPager.PageChangeListener {

        public PagerPageListener() {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // States 0 and 1 send true to the adapters and state 2 sends false. DanmuController
            // gets the raw state.
            if (state == 0 || state == 1) {
                chapterObservable.notifyObservers(Boolean.valueOf(true));
            } else if (state == 2) {
                chapterObservable.notifyObservers(Boolean.valueOf(false));
            }

            interactionTracker.setScrollState(state);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Pages with an owning chapter update the reader position and the info bar.
            BookCache.PageEntry pageEntry = pagerAdapter.getPage(position);
            if (pageEntry == null) {
                return;
            }
            if (pageEntry.owner != null) {
                cartoonReader.setPosition(pageEntry.owner.chapterCount, pageEntry.index);
                setCurrentPage(pageEntry);
                updateInfoTime();
            }
            // Boundary entries mark the ends of the loaded range. Selecting one loads the chapter
            // before the first or after the last loaded chapter.
            if (pageEntry.index == Integer.MIN_VALUE) {
                loadChapter(pagerAdapter.getFirstChapterId() - 1, 11);
            } else if (pageEntry.index == Integer.MAX_VALUE) {
                loadChapter(pagerAdapter.getLastChapterId() + 1, 11);
            }
        }
    }

    /**
     * List listener: on idle it finds the page in view, updates the position and loads a neighbour
     * chapter at a boundary. onScroll keeps the position current and frees loaders of items that
     * scrolled past.
     */
    public class ListScrollListener implements CartoonListView.ScrollStateListener {

        public ListScrollListener() {
        }

        @Override
        public void onScrollStateChanged(AdapterView listView, int state) {
            listPosition = state;
            interactionTracker.setScrollState(state);
            if (state == 1) {
                chapterObservable.notifyObservers(Boolean.valueOf(true));
            } else if (state == 2) {
                chapterObservable.notifyObservers(Boolean.valueOf(false));
            } else if (state == 0) {
                // 停止滚动
                if (orderPending) {
                    return;
                }
                chapterObservable.notifyObservers(Boolean.valueOf(true));
                int firstVisibleItemPosition = ActivityCartoon.this.listView.getFirstVisiblePosition();
                int visibleItemCount = ActivityCartoon.this.listView.getChildCount();
                int totalItemCount = listAdapter.getCount();
                int lastVisibleItemPosition = firstVisibleItemPosition + visibleItemCount - 1;
                int currentChapterId = cartoonReader.getChapterId();

                updateInfoTime();
                // Positions outside the adapter, such as a stale first position after the data
                // shrank, end the update.
                if (firstVisibleItemPosition < 0 || firstVisibleItemPosition >= totalItemCount || lastVisibleItemPosition < 0
                        || lastVisibleItemPosition >= totalItemCount) {
                    return;
                }
                BookCache.PageEntry firstEntry = (BookCache.PageEntry) listAdapter.getItem(firstVisibleItemPosition);
                BookCache.PageEntry lastEntry = (BookCache.PageEntry) listAdapter.getItem(lastVisibleItemPosition);
                if (firstEntry == null || lastEntry == null) {
                    return;
                }
                interactionTracker.setVisibleCount(visibleItemCount);

                CartoonPageView pageView = (CartoonPageView) listView.getChildAt(0);

                int index = firstVisibleItemPosition;
                // The first child counts as the current page only while its bottom is below
                // mid-screen. With a 1000 px list and a bottom at 400, the next item is used.
                if (pageView != null && pageView.getBottom() < listView.getHeight() / 2) {
                    index = firstVisibleItemPosition + 1;
                }

                BookCache.PageEntry pageEntry = (BookCache.PageEntry) listAdapter.getItem(index);

                if (pageEntry != null && pageEntry.owner != null) {
                    setCurrentPage(pageEntry);
                    cartoonReader.setPosition(pageEntry.owner.chapterCount, pageEntry.index);
                }

                // 章节首页或无章节信息时才触发相邻章节加载
                boolean isBottom;
                // The first item is treated as a chapter's last page when its index equals its
                // chapter's page count, and as such when it has no owning chapter.
                if (firstEntry.owner != null) {
                    isBottom = firstEntry.owner.getPageCount() == firstEntry.index;
                } else {
                    isBottom = true;
                }
                // A leading boundary entry loads the chapter before the current one.
                if (firstEntry.index == Integer.MIN_VALUE && isBottom) {
                    loadChapter(currentChapterId - 1, 11);
                    return;
                }
                // A trailing boundary entry loads the next chapter when the last child starts
                // above the list's bottom edge, or when the list has no children.
                if (lastEntry.index == Integer.MAX_VALUE && isBottom) {
                    if (listView.getChildCount() > 0) {
                        CartoonPageView lastView = (CartoonPageView) listView.getChildAt(listView.getChildCount() - 1);
                        if (null != lastView && lastView.getTop() < listView.getHeight()) {
                            loadChapter(currentChapterId + 1, 11);
                        }
                    } else {
                        loadChapter(currentChapterId + 1, 11);
                    }
                }
            }
        }

        @Override
        public void onScroll(AdapterView listView, int firstVisibleItemPosition,
                             int visibleItemCount, int totalItemCount) {

            // Chooses the current item by the same mid-screen rule as the idle handler.
            CartoonPageView pageView = (CartoonPageView) listView.getChildAt(0);
            int index;
            if (pageView != null && pageView.getBottom() < listView.getHeight() / 2) {
                index = firstVisibleItemPosition + 1;
            } else {
                index = firstVisibleItemPosition;
            }

            BookCache.PageEntry pageEntry = (BookCache.PageEntry) listAdapter.getItem(index);

            // When the first visible position is at least 2, the loader of the entry two positions
            // before the chosen item is destroyed. For a first position of 5 and a chosen index of
            // 5, that is item 3.
            int previousIndex = firstVisibleItemPosition - 2;
            if (previousIndex >= 0 && listAdapter.getItem(previousIndex) != null) {
                index -= 2;
                if ((BookCache.PageEntry) listAdapter.getItem(index) != null) {
                    ((BookCache.PageEntry) listAdapter.getItem(index)).destroyLoader();
                }
            }

            // The reader position and info bar change only when the chosen page differs from the
            // stored chapter or page.
            if (pageEntry != null && pageEntry.owner != null && (cartoonReader.chapterId != pageEntry.owner.chapterCount
                    || cartoonReader.pageIndex != pageEntry.index)) {
                cartoonReader.setPosition(pageEntry.owner.chapterCount, pageEntry.index);
                setCurrentPage(pageEntry);
            }

            // With no visible items known yet, DanmuController is given scroll state -1.
            if (interactionTracker.getVisibleCount() == 0) {
                interactionTracker.setScrollState(-1);
            }
        }
    }
}
