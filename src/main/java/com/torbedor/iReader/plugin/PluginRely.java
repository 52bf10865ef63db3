/*
 * Gives plugin code static access to host app services: account state, the bookshelf database,
 * downloads, voice playback, payment, HTTP requests, image loading, theming, analytics and
 * navigation. Most methods hand their arguments straight to one host singleton or helper and
 * return its result. Three host callbacks are relayed to plugin listener collections kept in
 * static fields: playStateCallback forwards VoicePlayer events to playStateListeners, the static
 * initializer forwards ClockTimer ticks to clockTimerCallbacks, and mClubFeeCallback forwards
 * ActionManager2 results to clubFeeCallbacks. Host objects such as ChapterBean and AssetInfo
 * become Bundles before they reach plugin listeners. The nested interfaces define those
 * plugin-side contracts, and HttpChannelContainer is the cancellable handle returned for HTTP
 * requests.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.View.box.NightShadowView;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.cache.glide.request.target.ZyImageTargetView;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.plugin.search.IHttpEvent;
import com.torbedor.iReader.plugin.search.LocalSearchBookInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.service.SubscribeService;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.thirdplatform.SdkManager;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.widget.ImageBlur;

import app.callback.ActionCallback;
import app.voice.AudioPlayEntryUtils;
import app.pay.AutoBuyConfig;
import app.uploadicon.CacheFileHelper;
import book.BookInfo;
import book.BookProgress;
import cache.BookCacheManager;
import app.download2.BookDownloadManager;
import app.cartoon.CartoonUtils;
import app.ad.ChargeManager;
import app.album.EventLogger;
import app.core.PrefsCache;
import app.core.ServerConfig;
import app.bookshelf2.BookCoverDrawable;
import app.download.DownloadInfo2;
import downloadmodel.DownloadCallback;
import app.task2.ActionManager2;
import app.task2.AssetInfo;
import app.freemode.FreeEventTracker;
import app.freemode.FreeModeApi;
import app.freemode.FreeModeInfo;
import http.HttpListener;
import http.HttpTaskManager;
import http.ResponseType;
import app.jsbridge.BookJsHandler;
import jsbridge.VoteState;
import app.jsbridge.WebActionHandler;
import app.plugin2.PluginLauncher;
import account.login.BaseLoginRequest;
import account.login.LaunchSource;
import account.login.LoginLauncher;
import app.http.AbstractHttpRequest;
import app.http.CacheCallback;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import sync.model.BookRecord;
import permission.PermissionUtils;
import app.stats.AudioPlayerBase;
import app.stats.ClockTimer;
import player.ClubNotificationManager;
import app.stats.VoicePlayer;
import ui.fragment.dialog.DialogQueue;
import app.store.ServerPrefs;
import app.ebook.ReadOrderManager;
import app.book2.RelatedBookLoader;
import settings.SettingNavigator;
import share.ShareAppIds;
import app.bookshelf.FreeLimitManager;
import app.bookshelf.MainTabConfig;
import bookshelf.BookshelfState;
import translucent.NightModeHelper;
import download.DownloadTaskManager;
import behavior.BehaviorTopics;
import app.util2.BitmapUtil;
import app.util2.JsonUtil2;
import app.util2.PackageUtil;
import app.util2.StorageUtils;
import app.util2.StringUtil;
import web.WebNavigator;
import web.WebSession;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginRely {
    public static final int CODE_LOGIN_ACTIVITY = 0x7000;// 登录时使用的请求码
    public final static int NET_TYPE_CMWAP = 0;
    public final static int NET_TYPE_CMNET = 1;
    public final static int NET_TYPE_UNIWAP = 2;
    public final static int NET_TYPE_WIFI = 3;
    public final static int NET_TYPE_3G_CMWAP = 4;
    public final static int NET_TYPE_3G_CMNET = 5;
    public final static int NET_TYPE_4G_CMWAP = 6;
    public final static int NET_TYPE_4G_CMNET = 7;
    public final static int NET_TYPE_UNINET = 8;
    public final static int NET_TYPE_CTWAP = 9;
    public final static int NET_TYPE_CTNET = 10;
    public final static int NET_TYPE_CTLTE = 11;

    public final static int NET_TYPE_INVALID = -1;
    public final static int HTTP_NET_TYPE_INVALID = -1;

    /**
     * getCurrentPlayBookClub compares VoicePlayer.getState() with this value to decide whether
     * something is currently playing.
     */
    public final static int PLAYING = 3;

    /**
     * The two audio book type codes. add2Bookshelf, loadChapterList and order act only when the
     * type equals one of them. The shorter overloads of getDownloadStatus, resumeBookClub, play
     * and playFree fill in BOOKTYPE_VOICE2, and getAudioCount counts with it.
     */
    public static final int BOOKTYPE_VOICE = 26;
    public static final int BOOKTYPE_VOICE2 = 27;

    public static final int CODE_REQUEST_START_FEE_INTENT = 0x1000;

    public static final String ID_SCAN_SD05 = "sd05";

    public static final int MSG_ONLINE_EBK3_DOWNLOAD_RECV = 121;
    public static final int MSG_ONLINE_EBK3_DOWNLOAD_FINISH = 122;

    public static final int MSG_ADD_BOOKSHELF_SUCCESS = 920006;
    public static final int MSG_ADD_BOOKSHELF_FAIL = 920007;

    public static final int MSG_CLOSETOP = 910027;

    /**
     * Same value as BOOKTYPE_VOICE2 (27); deleteAlbum(int) passes it as the default tasker type to
     * the download file manager.
     */
    public static final int TYPE_ALBUM = 27;

    public static final int PLATFORM_JUMP_SOURCE_NORMAL = 0;
    public static final int PLATFORM_JUMP_SOURCE_BOOK_SHELF = 1;
    public static final int PLATFORM_JUMP_SOURCE_BOOK_LIBRARY = 2;
    public static final int PLATFORM_JUMP_SOURCE_LOCAL_BOOK = 3;
    public static final int PLATFORM_JUMP_SOURCE_BOOK_LIST = 4;
    public static final int PLATFORM_JUMP_SOURCE_AUTHOR = 5;
    public static final int PLATFORM_JUMP_SOURCE_GROUP = 6;

    /**
     * Selectors for startService: SERVICE_FLAG_SUBSCRIBE builds an intent for SubscribeService and
     * SERVICE_FLAG_VOICE builds one for VoiceService. Any other value starts nothing.
     */
    public static final int SERVICE_FLAG_SUBSCRIBE = 1;
    public static final int SERVICE_FLAG_VOICE = 2;

    public static final String SUBSCRIBE_ACTION_CLEAR_NOTIFICATION = "com.torbedor.ireader.subscribe.clearnotification";
    public static final String SUBSCRIBE_ACTION_SHOW_NOTIFICATION = "com.torbedor.ireader.subscribe.shownotification";
    public static final String SUBSCRIBE_ACTION_UPDATE_NOTIFICATION = "com.torbedor.ireader.subscribe.updatenotification";

    /**
     * getAPIVersion and getAppVersion return literals equal to API_VERSION and APP_VERSION rather
     * than reading these fields, so changing one of a pair without the other makes them disagree.
     */
    public static final int API_VERSION = 7150010;
    public static final int APP_VERSION = 206;

    public static boolean mRefreshBookDetail;

    /**
     * Bit flags meant to be combined with OR and tested with AND. For example GET_URL_USE_CACHE |
     * GET_URL_SAVE_CACHE is 1 | 8 = 9, and (9 & GET_URL_REQUEST) is 0 because bit 2 is not set.
     */
    public final static int GET_URL_USE_CACHE = 0x1;// 使用缓存
    public final static int GET_URL_REQUEST = 0x1 << 1;// 进行网络请求
    public final static int GET_URL_CACHE_INVALID_REQUEST = 0x1 << 2;// 缓存失效后的网络请求
    public final static int GET_URL_SAVE_CACHE = 0x1 << 3;// 缓存数据

    /**
     * msgType values matched by the addToBookShelf listeners: 0 reports a failed request, and with
     * 5 msgObj holds the response body as a String. startHttpGet also passes HTTP_EVENT_ON_ERROR
     * to IHttpEvent.onHttpEventError.
     */
    public final static int HTTP_EVENT_ON_ERROR = 0;// Http错误
    public final static int HTTP_EVENT_ON_FINISH_STRING = 5;// 返回String

    public final static String URL_BASE_PHP = URL.URL_BASE_PHP;
    public final static String URL_BASE_CPS = URL.URL_BASE_CPS;
    public static final String URL_CLOUD_MY_NOTEBOOK = URL.URL_CLOUD_MY_NOTEBOOK;
    /**
     * Unlike the final neighbours, these two can be reassigned at runtime. Each takes the URL
     * class's value when this class initializes, so a later reassignment on URL is not seen here.
     */
    public static String URL_UC_HTTPS_BASE = URL.URL_UC_HTTPS_BASE;
    public static String URL_RESTORE = URL.URL_RESTORE;
    public final static String URL_COVER_DOWNLOAD = URL.URL_COVER_DOWNLOAD;
    public final static String URL_BOOK_ONLINE_DETAIL = URL.URL_BOOK_ONLINE_DETAIL;
    public final static String URL_BOOK_DETAIL = URL.URL_BOOK_DETAIL;

    // 书籍免费类型
    public static int APP_DEF_TYPE = 0;
    public static int APP_FREE_TYPE = 1;
    public static int APP_FEE_TYPE = 2;

    public static Set<OnDownloadStateChangedListener> downloadStateListeners = new LinkedHashSet<>();

    /**
     * An ArrayList, so adding the same listener twice makes it receive every event twice, and each
     * remove call drops one occurrence. playStateCallback iterates it with an iterator, so adding
     * or removing a listener from inside a callback changes the list mid-iteration and the
     * iterator throws ConcurrentModificationException.
     */
    public static ArrayList<OnPlayStateChangedListener> playStateListeners = new ArrayList<OnPlayStateChangedListener>();

    public static int GRID_VIEW_ITEM_WIDHT = -1;
    public static int GRID_VIEW_BOOK_WIDHT = -1;
    /**
     * Copied from BookImageView's fields once, when PluginRely is initialized; later changes to
     * those BookImageView fields do not reach these copies.
     */
    public static int GRID_VIEW_ITEM_PADDING_BG_TOP = BookImageView.topPadding;
    public static int GRID_VIEW_ITEM_PADDING_TOP = BookImageView.topOffset;
    public static int GRID_VIEW_ITEM_BOTTOM_HEIGHT = BookImageView.labelTotalHeight;
    public static int GRID_VIEW_ITEM_PADDING_LEFT = BookImageView.leftPadding;

    /**
     * 获取插件侧是否需要显示广告等信息
     **/
    public static boolean isShowAd() {
        return SdkManager.isShowAd();
    }


    /**
     * The one relay object that addPlayStateCallback registers with VoicePlayer. Each override
     * walks playStateListeners and calls bean2Bundle inside the loop, so every listener gets its
     * own Bundle and a listener that edits its Bundle does not affect the next one. The msg
     * strings from the player are dropped because the plugin interface has no parameter for them.
     */
    public static AudioPlayerBase playStateCallback = new AudioPlayerBase() {

        @Override
        public void loadFeeTasker(final ChapterBean task) {
            for (PluginRely.OnPlayStateChangedListener listener : (ArrayList<OnPlayStateChangedListener>) PluginRely.getPlayStateListeners()) {
                listener.loadFeeTasker(task.bean2Bundle());
            }
        }

        @Override
        public void onPlayerStateChanged(final ChapterBean task, String msg, final int state) {
            for (PluginRely.OnPlayStateChangedListener listener : (ArrayList<OnPlayStateChangedListener>) PluginRely.getPlayStateListeners()) {
                listener.onPlayerStateChanged(task.bean2Bundle(), state);
            }
        }

        // Message-less variant with the same forwarding as the override above, for callers of this
        // relay that have no message to pass.
        public void onPlayerStateChanged(final ChapterBean task, final int state) {
            for (PluginRely.OnPlayStateChangedListener listener : (ArrayList<OnPlayStateChangedListener>) PluginRely.getPlayStateListeners()) {
                listener.onPlayerStateChanged(task.bean2Bundle(), state);
            }
        }

        @Override
        public void onMediaParepared(final ChapterBean task, final int duration) {
            for (PluginRely.OnPlayStateChangedListener listener : (ArrayList<OnPlayStateChangedListener>) PluginRely.getPlayStateListeners()) {
                listener.onMediaParepared(task.bean2Bundle(), duration);
            }
        }

        // Only ids are known at this point, so they are forwarded as plain ints instead of a
        // Bundle.
        @Override
        public void loadPlayTasker(int bookId, int chapterId) {
            for (PluginRely.OnPlayStateChangedListener listener : (ArrayList<OnPlayStateChangedListener>) PluginRely.getPlayStateListeners()) {
                listener.loadPlayTasker(bookId, chapterId);
            }

        }

        @Override
        public void loadPlayTaskerFinish(final ChapterBean task, String msg) {
            for (PluginRely.OnPlayStateChangedListener listener : (ArrayList<OnPlayStateChangedListener>) PluginRely.getPlayStateListeners()) {
                listener.loadPlayTaskerFinish(task.bean2Bundle());
            }
        }

        // Message-less variant of loadPlayTaskerFinish; it delivers the same Bundle-per-listener
        // call as the override above.
        public void loadPlayTaskerFinish(ChapterBean task) {
            for (PluginRely.OnPlayStateChangedListener listener : (ArrayList<OnPlayStateChangedListener>) PluginRely.getPlayStateListeners()) {
                listener.loadPlayTaskerFinish(task.bean2Bundle());
            }
        }

        @Override
        public void onBufferingProgressChanged(final ChapterBean task, final int progress) {
            for (PluginRely.OnPlayStateChangedListener listener : (ArrayList<OnPlayStateChangedListener>) PluginRely.getPlayStateListeners()) {
                listener.onBufferingProgressChanged(task.bean2Bundle(), progress);
            }
        }

        @Override
        public void onPlayPositionChanged(final ChapterBean task, final int position) {
            for (PluginRely.OnPlayStateChangedListener listener : (ArrayList<OnPlayStateChangedListener>) PluginRely.getPlayStateListeners()) {
                listener.onPlayPositionChanged(task.bean2Bundle(), position);
            }
        }

        // Media errors carry no chapter, so the raw what/extra codes and the exception pass to
        // each listener unchanged.
        @Override
        public void onMediaError(final int what, final int extra, final Exception e) {
            for (PluginRely.OnPlayStateChangedListener listener : (ArrayList<OnPlayStateChangedListener>) PluginRely.getPlayStateListeners()) {
                listener.onMediaError(what, extra, e);
            }
        }

        @Override
        public void cancel(final int bookId, final int chapterId) {
            for (PluginRely.OnPlayStateChangedListener listener : (ArrayList<OnPlayStateChangedListener>) PluginRely.getPlayStateListeners()) {
                listener.cancel(bookId, chapterId);
            }
        }

    };

    static {
        // Registers a single ClockTimer callback when the class loads. Both methods look up
        // clockTimerCallbacks through getClockTimerCallbacks at the moment a tick or finish
        // arrives, not at registration time, so the list field being declared and filled further
        // down does not matter as long as no tick arrives during class initialization.
        ClockTimer.getInstance().setCallback(new ClockTimer.ClockTimerCallback() {

            @Override
            public void clockTimer(final long elapsed) {
                for (PluginRely.ProxyAlarmClockCallback callback : (ArrayList<ProxyAlarmClockCallback>) getClockTimerCallbacks()) {
                    callback.clockTimer(elapsed);
                }

            }

            @Override
            public void clockTimerFinish() {
                for (PluginRely.ProxyAlarmClockCallback callback : (ArrayList<ProxyAlarmClockCallback>) getClockTimerCallbacks()) {
                    callback.clockTimerFinish();
                }
            }
        });
    }

    /**
     * Returns the raw list itself, not a copy; the static relay above casts it back to
     * ProxyAlarmClockCallback before iterating.
     */
    public static ArrayList getClockTimerCallbacks() {
        return clockTimerCallbacks;
    }

    public static ArrayList<ProxyAlarmClockCallback> clockTimerCallbacks = new ArrayList<ProxyAlarmClockCallback>();

    /**
     * A HashSet, so adding the same callback twice keeps a single entry, unlike playStateListeners
     * and clockTimerCallbacks, and delivery order among callbacks is unspecified.
     */
    public static Set<ProxyVoiceActionCallback> clubFeeCallbacks = new HashSet<ProxyVoiceActionCallback>();

    public static ArrayList getPlayStateListeners() {
        return playStateListeners;
    }

    /**
     * Relay that addClubFeeCallback registers with ActionManager2. For every registered
     * ProxyVoiceActionCallback it converts the AssetInfo with AssetInfo.toBundle, so each callback
     * gets its own Bundle.
     */
    public static ActionCallback<AssetInfo> mClubFeeCallback = new ActionCallback<AssetInfo>() {

        @Override
        public void onActionCancel(AssetInfo asset) {
            for (PluginRely.ProxyVoiceActionCallback callback : (Set<ProxyVoiceActionCallback>) getClubFeeCallbacks()) {
                callback.onActionCancel(AssetInfo.toBundle(asset));
            }
        }

        @Override
        public void onActionSuccess(AssetInfo asset) {
            for (PluginRely.ProxyVoiceActionCallback callback : (Set<ProxyVoiceActionCallback>) getClubFeeCallbacks()) {
                callback.onActionSuccess(AssetInfo.toBundle(asset));
            }
        }

        @Override
        public void onActionFailed(AssetInfo asset) {
            for (PluginRely.ProxyVoiceActionCallback callback : (Set<ProxyVoiceActionCallback>) getClubFeeCallbacks()) {
                callback.onActionFailed(AssetInfo.toBundle(asset));
            }
        }
    };

    /**
     * Returns false on every path, even after a successful record. A map whose "type" is "26" or
     * "27" is passed to EventLogger.addRecord; "type" "1" is ignored; a missing or non-numeric
     * type makes parseInt throw NumberFormatException, which is caught and logged. A null map
     * skips everything.
     */
    public static boolean add2Bookshelf(HashMap<String, String> map) {
        if (map != null) {
            try {
                int type = Integer.parseInt(map.get("type"));
                if (type == BOOKTYPE_VOICE || type == BOOKTYPE_VOICE2) {
                    EventLogger.addRecord(type, map);
                }
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            }
        }
        return false;
    }

    /**
     * Registration goes straight to BatchDownloaderManager; the listener is not stored in any
     * collection of this class, so removal must also go through removeDownloadStateCallback.
     */
    public static void addDownloadStateCallback(OnDownloadStateChangedListener listener) {
        BatchDownloaderManager.instance().addDownloadObserver(listener);
    }

    public static void removeDownloadStateCallback(OnDownloadStateChangedListener listener) {
        BatchDownloaderManager.instance().removeDownloadObserver(listener);
    }

    public static void addLimitFree(String bookid, long endTime) {
        FreeLimitManager.getInstance().putEndTime(bookid, endTime);
    }


    /**
     * Registers the shared playStateCallback with VoicePlayer on every call before appending the
     * plugin listener. removePlayStateCallback only takes the listener out of playStateListeners;
     * the relay stays registered with VoicePlayer and keeps forwarding to whichever listeners
     * remain.
     */
    public static void addPlayStateCallback(OnPlayStateChangedListener callback) {
        VoicePlayer.getInstance().addListener(playStateCallback);
        playStateListeners.add(callback);
    }

    public static void removePlayStateCallback(OnPlayStateChangedListener callback) {
        playStateListeners.remove(callback);
    }

    public static void addShelfLongClickListener(IPluginShelfLongClickListener listener) {
        BookShelfFragment.addPluginLongClickListener(listener);
    }

    public static void addSignParam(Map<String, String> map) {
        BaseLoginRequest.signParams(map);
    }

    /**
     * Fetches the add-to-shelf command for bookId from the server and runs it locally.
     * WebSession.pendingFlag is reset before the request. On an error event the web layer is told
     * the add failed. On a String response the "command" object is taken out, marked with
     * jsonClientAddToBookshelfOnly = true and handed to the book handler. A body that is not JSON
     * or lacks "command" throws inside the try and is also reported as a failed add; a null body
     * does nothing.
     */
    public static void addToBookShelf(final int bookId) {
        WebSession.pendingFlag = 0;
        HttpRequest httpRequest = new HttpRequest();
        String requestUrl = URL.URL_BOOKSHELF_DOWNLOAD_BOOK + String.valueOf(bookId);
        httpRequest.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int msgType, Object msgObj) {
                switch (msgType) {
                    case HTTP_EVENT_ON_ERROR:
                        BookJsHandler.notifyAddResult(bookId, false);
                        break;
                    case HTTP_EVENT_ON_FINISH_STRING:
                        if (msgObj != null) {
                            try {
                                String json = (String) msgObj;
                                JSONObject jsonObject = new JSONObject(json)
                                        .getJSONObject("command");
                                jsonObject.put("jsonClientAddToBookshelfOnly", true);
                                WebActionHandler.bookHandler.handleCommand(jsonObject, false, false, false);
                            } catch (Exception e) {
                                BookJsHandler.notifyAddResult(bookId, false);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        httpRequest.doGet(URL.appendURLParam(requestUrl));
    }

    public static void addUserSignParam(final Map<String, String> map) {
        BaseLoginRequest.signParamsWithAccount(map);
    }

    public static void addViewAudioPlayEntry(PlayTrendsView v) {
        AudioPlayEntryUtils.addView(v);
    }

    public static String appendURLParam(String url) {
        return URL.appendURLParam(url);
    }

    public static void addClockTimerCallback(ProxyAlarmClockCallback callback) {
        clockTimerCallbacks.add(callback);
    }

    public static void removeClockTimerCallback(ProxyAlarmClockCallback callback) {
        clockTimerCallbacks.remove(callback);
    }

    /**
     * Like addPlayStateCallback, this registers the shared relay with ActionManager2 on every
     * call, then stores the plugin callback in the set. removeClubFeeCallback leaves the relay
     * registered.
     */
    public static void addClubFeeCallback(ProxyVoiceActionCallback callback) {
        ActionManager2.getInstance().addCallback(mClubFeeCallback);
        clubFeeCallbacks.add(callback);
    }

    public static Set getClubFeeCallbacks() {
        return clubFeeCallbacks;
    }

    public static void removeClubFeeCallback(ProxyVoiceActionCallback callback) {
        clubFeeCallbacks.remove(callback);
    }

    public static void cancelAlarmClock() {
        ClockTimer.getInstance().cancel();
    }

    public static void cancelNotificationClub() {
        ClubNotificationManager.getInstance().cancel();
    }

    public static boolean checkAccountBindPhone() {
        return Account.getInstance().isBindPhone();
    }

    /**
     * Asks the file manager for the given tasker type whether that chapter is stored. Any
     * exception during lookup is logged and reported as not downloaded, so false means either
     * absent or unknown.
     */
    public static boolean checkIsDownloaded(int bookId, int chapterId, int taskerType) {
        try {
            return DownloadTaskManager.getInstance().getFileManager(taskerType).isChapterStored(bookId, chapterId);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return false;
    }

    /**
     * Delegates to filterDownloadable without the try/catch used by checkIsDownloaded, so
     * exceptions from the file manager reach the caller.
     */
    public static List<Integer> checkListDownloaded(int bookId, List<Integer> listTaskerID, int taskerType) {
        return DownloadTaskManager.getInstance().getFileManager(taskerType).filterDownloadable(bookId, listTaskerID);
    }

    /**
     * Returns true only when no storage permission is ungranted; a null or empty array counts as
     * all granted. Otherwise it returns false after one of three actions: request again when the
     * system says a rationale should be shown; request once on the very first check, after storing
     * false under "is_first_check_sdcard_permission"; and on later checks show the app's own
     * permission dialog instead of requesting.
     */
    public static boolean checkSDCardPermission(Activity activity) {
        String[] permissions = PermissionUtils.getUngrantedPermissions(PermissionUtils.storagePermissions);
        if (permissions != null && permissions.length > 0) {
            if (PermissionUtils.shouldShowRationale(activity, PermissionUtils.storagePermissions)) {
                PermissionUtils.requestPermissions(permissions, 0, null);
            } else {
                if (SPHelper.getInstance().getBoolean("is_first_check_sdcard_permission", true)) {
                    SPHelper.getInstance().setBoolean("is_first_check_sdcard_permission", false);
                    PermissionUtils.requestPermissions(permissions, 0, null);
                } else {
                    PermissionUtils.showPermissionDialogWithAction(permissions, null);
                }
            }
            return false;
        }
        return true;
    }

    public static boolean checkTaskExist(int bookId, int chapterId, int taskerType) {
        return BatchDownloaderManager.instance().isTaskExist(bookId, chapterId, taskerType);
    }

    /**
     * Resets the shared search keys on APP; the null check only avoids a redundant write.
     */
    public static void clearOnlineSearchKeys() {
        if (APP.mSearchKeys != null) {
            APP.mSearchKeys = null;
        }
    }

    public static void clickEvent(final ArrayMap<String, String> map, boolean newEvent, EventConfig config) {
        BEvent.clickEvent(map, newEvent, config);
    }

    public static void clickEvent(EventMapData data) {
        Util.clickEvent(data);
    }

    /**
     * 非实时点击事件
     */
    public static void clickEventNoRealtime(String eventValue) {
        // Builds a fresh EventConfig for each call that logs to a hidden file in the external
        // cache directory with scene 7 and the click topic, then sends through event(String,
        // String, EventConfig). showEventNoRealtime mirrors this with its own file, scene 6 and
        // the show topic.
        EventConfig eventConfig = new EventConfig.Builder().setLogPath(getAppContext().getExternalCacheDir() + File.separator + ".mob_analysis_no_realtime_click").setScene(7).setTopic(BehaviorTopics.TOPIC_CLICK).build();
        event(BehaviorTopics.TOPIC_CLICK, eventValue, eventConfig);
    }

    public static void deleteAlbum(int albumId) {
        deleteAlbum(albumId, TYPE_ALBUM);
    }

    /**
     * The album is removed by its id in String form from the file manager of the given tasker
     * type.
     */
    public static void deleteAlbum(int albumId, int taskerType) {
        DownloadTaskManager.getInstance().getFileManager(taskerType).removeAlbum(String.valueOf(albumId));
    }

    public static void dismissPopupView() {
        Util.dismissPopupView();
    }

    public static void doAfterLogin(Activity activity, Runnable run) {
        LoginLauncher.loginOrRun(activity, run);
    }

    /**
     * 下载EBK3格式, 用于在线转码
     */
    public static void downloadEbk3(int url_type, String url_suffix, int localBookId,
                                    String bookName, boolean autoChangeUrl, HashMap<String, Object> hashMap) {
        BookDownloadManager.getInstance().addTaskWithOptions(url_type, url_suffix, localBookId, bookName, autoChangeUrl, hashMap);
    }

    public static void downloadImage(String requestUrl, String cacheKey, int width,
                                     int height, Bitmap.Config config) {
        ZyImageLoader.getInstance().downloadImage(requestUrl, cacheKey, width, height, config);
    }

    public static void downloadImage(String requestUrl, String cacheKey, ZyImageLoaderListener listener, int width,
                                     int height, Bitmap.Config config) {
        ZyImageLoader.getInstance().downloadImage(requestUrl, cacheKey, listener, width, height, config);
    }

    public static void downloadImage(String requestUrl, String cacheKey, ZyImageLoaderListener listener, int width,
                                     int height, Bitmap.Config config, boolean flag) {
        ZyImageLoader.getInstance().downloadImage(requestUrl, cacheKey, listener, width, height, config, flag);
    }

    /**
     * Feature switches read from SPHelper; when a key was never stored they default to true,
     * except getVipSwitch, which defaults to false.
     */
    public static boolean enableCartoon() {
        return SPHelper.getInstance().getBoolean("cartoon_switch", true);
    }

    public static boolean enableCategory() {
        return SPHelper.getInstance().getBoolean("category_switch", true);
    }

    /**
     * Turns swiping in both directions on or off together through the two APP setters.
     */
    public static void enableGesture(boolean enable) {
        APP.setEnableScrollToLeft(enable);
        APP.setEnableScrollToRight(enable);
    }

    public static boolean enableMine() {
        return SPHelper.getInstance().getBoolean("mine_switch", true);
    }

    public static boolean enableUGC() {
        return getUGCSwitch();
    }

    public static boolean enableVoice() {
        return SPHelper.getInstance().getBoolean("voice_switch", true);
    }

    public static void event(String eventName) {
        BEvent.event(eventName);
    }

    public static void event(String eventName, int value) {
        BEvent.event(eventName, value);
    }

    public static void event(String eventName, String value) {
        BEvent.event(eventName, value);
    }

    public static void event(String eventName, HashMap<String, String> content) {
        BEvent.event(eventName, content);
    }

    /**
     * eventName is not passed on in this overload. isClick picks a click event or a show event,
     * and both are sent with newEvent true and no EventConfig.
     */
    public static void event(String eventName, HashMap<String, String> content, boolean isClick) {
        if (isClick) {
            BEvent.clickEvent(content, true, null);
        } else {
            BEvent.showEvent(content, true, null);
        }
    }

    public static void event(String eventName, String value, EventConfig eventConfig) {
        BEvent.event(eventName, value, eventConfig);
    }

    /**
     * Delegates with a null first argument and false as the second, so only the name, content,
     * newEvent flag and config come from the caller.
     */
    public static void event(String eventName, ArrayMap<String, String> content, boolean newEvent, EventConfig eventConfig) {
        BEvent.event(null, false, eventName, content, newEvent, eventConfig);
    }

    public static void eventUc(final ArrayMap<String, String> map) {
        BEvent.eventUc(map);
    }

    public static void feeAsync(int bookType, int bookId, ArrayList<Integer> orderList, String event, int channel, boolean autoOrder, int bookFormatType, ActionCallback<AssetInfo> actionCallback) {
        ActionManager2.getInstance().fee(bookType, bookId, orderList, event, channel, autoOrder, bookFormatType, actionCallback);
    }

    public static void feeAsync(int bookType, int bookId, int chapterId, ProxyVoiceActionCallback callback) {
    }

    public static void fetchSameAudioInfo(String chapterId) {
        RelatedBookLoader.getInstance().loadRelated(chapterId, null);
    }

    public static Spanned fromHtml(String source, int imageGetterModel) {
        return ZyEditorHelper.fromHtml(source, imageGetterModel);
    }

    public static Spanned fromHtml(String source, int imageGetterModel, int size) {
        return ZyEditorHelper.fromHtml(source, imageGetterModel, size);
    }

    /**
     * Parses with image getter mode 3 and turns the Spanned result into a plain String with
     * toString, so any spans are dropped.
     */
    public static String fromHtmlOnlyHandleEmot(String source) {
        return ZyEditorHelper.fromHtml(source, 3).toString();
    }

    public static boolean getAccountSwitch() {
        return SPHelper.getInstance().getBoolean("account_switch", true);
    }

    public static boolean getActionDispatchSwitch() {
        return SPHelper.getInstance().getBoolean("action_dispatch_switch", true);
    }

    public static int getAPIVersion() {
        return 7150010;
    }

    public static Context getAppContext() {
        return APP.getAppContext();
    }

    /**
     * Returns the stored fee mode; when none is stored the result is APP_DEF_TYPE, which is 0.
     */
    public static int getAppFeeMode() {
        return SPHelper.getInstance().getInt("app_fee_type_switch", APP_DEF_TYPE);
    }

    public static int getAppVersion() {
        return 206;
    }

    public static int getAudioCount(int source) {
        return EventLogger.getCount(BOOKTYPE_VOICE2, source);
    }

    /**
     * Converts the auto-order setting into a numeric sign: 1 when AutoBuyConfig reports auto order
     * for the book, otherwise 0.
     */
    public static int getAutoOrderSign(int bookId) {
        return AutoBuyConfig.isAutoOrder(bookId) ? 1 : 0;
    }

    public static boolean getBindPhoneSwitch() {
        return SPHelper.getInstance().getBoolean("bind_phone_switch", true);
    }

    public static Bitmap getBlurBitmap(Bitmap bmp, int step, int times) {
        return ImageBlur.blur(bmp, step, times);
    }

    public static String getBookId(String id, String url) {
        String bookId = id;
        if (TextUtils.isEmpty(bookId) && !TextUtils.isEmpty(url) && url.startsWith("http")) {
            Uri mUri = Uri.parse(url);
            if (mUri != null) {
                bookId = mUri.getQueryParameter("bid");
            }

            if (TextUtils.isEmpty(bookId)) {
                bookId = mUri.getQueryParameter("bookId");
            }
            if (TextUtils.isEmpty(bookId)) {
                bookId = mUri.getQueryParameter("bookid");
            }
        }
        return bookId;
    }

    /**
     * Both book lookups fall back to neutral values when the id is not in the bookshelf database:
     * an empty path here and 0 unlocked chapters in getBookItemUnlockChap.
     */
    public static String getBookItemFile(int bookId) {
        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
        return book == null ? "" : book.mFile;
    }

    public static int getBookItemUnlockChap(int bookId) {
        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
        return book == null ? 0 : book.mUnLockChap;

    }

    public static String getBookstoreConfigPath() {
        return PluginUtil.getPlugDir("pluginwebdiff_config") + "BookstoreConfig";
    }

    public static String getCacheDir() {
        return PATH.getCacheDir();
    }

    public static Bitmap getCachedBitmap(String key) {
        return VolleyLoader.getInstance().getCachedBitmap(key);
    }

    public static Bitmap getCachedBitmap(String key, int width, int height) {
        return VolleyLoader.getInstance().getCachedBitmap(key, width, height);
    }

    public static String getChannelId() {
        return Device.CHANNEL_ID;
    }

    public static String getClipTextFromSpanned(CharSequence s) {
        return ZyEditorHelper.getClipTextFromSpanned(s);
    }

    public static long getClockingTime() {
        return ClockTimer.getInstance().getElapsed();
    }

    public static int getColor(int resId) {
        return ThemeManager.getInstance().getColor(resId);
    }

    public static long getCoreTimeStamp() {
        return core.getTimeStamp();
    }

    public static String getCoverDir() {
        return PATH.getCoverDir();
    }

    /**
     * With no url, the cache key becomes the cover directory plus the MD5 of the title plus
     * ".jpg". The placeholder bitmap, decoded from resid under the "pluginweb_search" key, fixes
     * the decode size for the cached lookup and any network load. The returned DrawableCover shows
     * the cached cover if present; otherwise a request starts and the cover is set later, but only
     * when the response is a valid bitmap whose cache key equals the requested key, which drops
     * responses for a different image.
     */
    public static Drawable getCoverDrawable(Context context, int resid, String nullTitle,
                                            String url, String title) {
        if (TextUtils.isEmpty(url)) {
            String md5 = MD5.getMD5(title);
            url = PATH.getCoverDir() + md5 + ".jpg";
        }

        Bitmap placeholder = VolleyLoader.getInstance().get(context, resid, "pluginweb_search");
        int width = placeholder.getWidth();
        int height = placeholder.getHeight();
        Bitmap cache = VolleyLoader.getInstance().getCachedBitmap(url, width, height);
        DrawableCover drawableCover = new DrawableCover(context, null, placeholder, cache, -1);
        if (BitmapUtil.isBitmapInvalid(cache)) {
            final String tagUrl = url;
            VolleyLoader.getInstance().get(title, tagUrl, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    if (BitmapUtil.isBitmapInvalid(response.mBitmap)) {
                        return;
                    }
                    if (response.mCacheKey.equals(tagUrl)) {
                        drawableCover.setCover(response.mBitmap);
                    }

                }
            }, width, height);
        }
        return drawableCover;
    }

    /**
     * Variant meant for views that reuse drawables. With no coverPath, the key is the cover
     * directory plus the MD5 of the url plus ".jpg". An existing DrawableCover passed as
     * defaultDrawable is reused and its placeholder reset; otherwise a new one is made. On a cache
     * miss the animation is reset and the network result is applied with setCoverAnim.
     */
    public static Drawable getCoverDrawable(Context context, int resid, String nullTitle, String coverPath,
                                            String url, Drawable defaultDrawable, final View view) {
        if (TextUtils.isEmpty(coverPath)) {
            String md5 = MD5.getMD5(url);
            coverPath = PATH.getCoverDir() + md5 + ".jpg";
        }

        Bitmap placeholder = VolleyLoader.getInstance().get(context, resid, "pluginweb_search");
        Bitmap cache = VolleyLoader.getInstance().getCachedBitmap(coverPath);
        DrawableCover drawableCover;
        if (defaultDrawable != null && defaultDrawable instanceof DrawableCover) {
            drawableCover = (DrawableCover) defaultDrawable;
            drawableCover.resetDefaultBitmap(placeholder);
        } else {
            drawableCover = new DrawableCover(context, null, placeholder, null, -1);
        }
        drawableCover.mCoverPath = coverPath;
        if (BitmapUtil.isBitmapInvalid(cache)) {
            drawableCover.resetAnim(view);
            final DrawableCover target = drawableCover;
            VolleyLoader.getInstance().get(url, drawableCover.mCoverPath, new ImageListener() {

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    // Compares against target.mCoverPath as it is when the response arrives, so if
                    // the reused drawable has meanwhile been given a different cover path, this
                    // late response is ignored instead of showing the wrong cover.
                    if (!BitmapUtil.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(target.mCoverPath)) {
                        target.setCoverAnim(response.mBitmap, view);
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            });
        } else {
            drawableCover.setCover(cache);
        }
        return drawableCover;
    }

    /**
     * Returns the current chapter as a Bundle, or null when VoicePlayer has no current chapter.
     */
    public static Bundle getCurPlayTaskerClub() {
        ChapterBean task = VoicePlayer.getInstance().getCurrentChapter();
        if (task != null) {
            return task.bean2Bundle();
        }
        return null;
    }

    public static int getCurPopupViewCount() {
        return Util.getCurPopupViewCount();
    }

    public static Activity getCurrActivity() {
        return APP.getCurrActivity();
    }

    public static int getCurrentMode() {
        return FreeControl.getInstance().getCurrentMode();
    }

    /**
     * Not PLAYING returns the two-element {0, 0}; playing with an engine returns {bookId,
     * chapterId, type} from currentChapter; playing without an engine returns {0, 0, 0}. Because
     * the lengths differ, callers must check the array length before reading index 2.
     */
    public static int[] getCurrentPlayBookClub() {
        VoicePlayer instance = VoicePlayer.getInstance();
        if (instance.getState() != PLAYING) {
            return new int[]{0, 0};
        }
        if (instance.engine != null) {
            return new int[]{instance.currentChapter.mBookId, instance.currentChapter.mChapterId, instance.currentChapter.mType};
        }
        return new int[]{0, 0, 0};
    }

    /**
     * Only type 2 has a stored override, read from "uploadBookstoreDelay". Any other type, a
     * missing key, or a stored value of 0 or less falls back to 300000. Example: a stored 60000
     * with type 2 returns 60000, while type 3 returns 300000.
     */
    public static long getCustomEventDelay(int type) {
        long delay = 0;
        switch (type) {
            case 2:
                delay = SPHelper.getInstance().getLong("uploadBookstoreDelay", delay);
                break;
        }
        return delay <= 0 ? 300000L : delay;
    }

    public static int getDgValue() {
        return ServerConfig.currentEnv;
    }

    public static int getDimen(int resId) {
        return ThemeManager.getInstance().getDimensionPixelSize(resId);
    }

    public static int getDisplayHeight() {
        return DeviceInfor.DisplayHeight();
    }

    public static int getDisplayWidth() {
        return DeviceInfor.DisplayWidth();
    }

    public static String getDownloadFullIconPathHashCode(String iconUrl) {
        return FileDownloadConfig.getDownloadFullIconPathHashCode(iconUrl);
    }

    /**
     * 返回下载数据
     *
     * @param obj download
     * @return 0 文件路径, 1 状态是否为 -1、4 或 0, 2 进度
     */
    public static Object[] getDownloadInfo(Serializable obj) {
        // isInstance is false for null and for any other Serializable, so both return null. For a
        // DownloadInfo2, the boolean slot is true exactly when status is -1, 4 or 0; status 1
        // gives false.
        if (DownloadInfo2.class.isInstance(obj)) {
            DownloadInfo2 info = (DownloadInfo2) obj;

            int status = info.status;
            boolean isDownLoading = status == -1
                    || status == 4
                    || status == 0;

            return new Object[]{info.filePathName, isDownLoading, info.progress};
        } else {
            return null;
        }
    }

    public static float getDownloadPercent(int bookId, int chapterId) {
        return BatchDownloaderManager.instance().getDownloadPercent(bookId, chapterId);
    }

    /**
     * Uses BOOKTYPE_VOICE2 as the tasker type when the caller gives none.
     */
    public static DownloadStatus getDownloadStatus(int bookId, int chapterId) {
        return getDownloadStatus(bookId, chapterId, BOOKTYPE_VOICE2);
    }

    public static DownloadStatus getDownloadStatus(int bookId, int chapterId, int taskerType) {
        return BatchDownloaderManager.instance().getDownloadStatus(bookId, chapterId, taskerType);
    }

    public static Drawable getDrawable(int resId) {
        return ThemeManager.getInstance().getDrawable(resId);
    }

    public static boolean getEnableNight() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
    }

    public static boolean getEnableScrollToLeft() {
        return APP.getEnableScrollToLeft();
    }

    public static boolean getEnableScrollToRigh() {
        return APP.getEnableScrollToRigh();
    }

    public static boolean getFeedBackSwitch() {
        return SPHelper.getInstance().getBoolean("feedback_switch", true);
    }

    public static BaseFragment getFragment(String fragmentName, Bundle args) {
        return PluginLauncher.createFragment(fragmentName, args);
    }

    public static String getFreeAdDialogUrl() {
        return FreeControl.getInstance().getFreeAdDialogUrl();
    }

    public static String getFreeAdUrl() {
        return FreeControl.getInstance().getFreeAdUrl();
    }

    /**
     * Returns an empty string instead of null when no free-mode data is loaded, so callers can
     * pass the result on without a null check.
     */
    public static String getFreeModeMineUrl() {
        if (FreeControl.getInstance().getFreeData() != null) {
            return FreeControl.getInstance().getFreeData().getMineUrl();
        } else {
            return "";
        }
    }

    public static String getHostVersion() {
        return Device.getVersion();
    }

    /**
     * Asks VoicePlayer to load the chapter stored for this book; returns it as a Bundle, or null
     * when there is none.
     */
    public static Bundle getLastPlayTasker(int bookId) {
        ChapterBean task = VoicePlayer.getInstance().loadChapter(bookId);
        if (task != null) {
            return task.bean2Bundle();
        }
        return null;
    }

    public static long getLocalAllReadingTime() {
        return Util.getLocalAllReadingTime();
    }

    /**
     * Returns null when the book cannot be found, either in the database or on disk. With no
     * database row, a non-empty url is tried as a file name under the book directory and, if that
     * file exists, only the path and status 4 are filled. With a row, the basic fields are copied,
     * then status 4 is set when CartoonUtils reports the stored size as downloaded. Otherwise a
     * live download supplies progress and status. If there is no download either, status 4 is set
     * when the file exists, and the method returns null when it does not.
     */
    public static LocalSearchBookInfo getLocalBook(final int bookId, String url) {
        LocalSearchBookInfo mLocalBook = new LocalSearchBookInfo();
        BookItem book = DBAdapter.getInstance().queryBookID(bookId);

        if (book == null) {
            if (!TextUtils.isEmpty(url)) {
                String bookFile = PATH.getBookDir() + url;
                if (FILE.isExist(bookFile)) {
                    mLocalBook.mBookPath = bookFile;
                    mLocalBook.mDownloadStatus = 4;
                    return mLocalBook;
                }
            }
            return null;
        }

        mLocalBook.mBookName = book.mName;
        mLocalBook.mBookPath = book.mFile;
        mLocalBook.mCoverPath = book.mCoverPath;
        mLocalBook.mID = book.mID;
        mLocalBook.mType = book.mType;
        mLocalBook.mBookId = book.mBookID;

        // 判断是否已下载完成
        if (CartoonUtils.isStatusDownloaded(book.mDownTotalSize)) {
            mLocalBook.mDownloadStatus = 4;
            return mLocalBook;
        }

        DownloadInfo2 downloadInfo = BookDownloadManager.getInstance().getDownloadInfo(book.mFile);
        if (downloadInfo != null) {
            mLocalBook.mDownloadPercent = downloadInfo.progress;
            mLocalBook.mDownloadStatus = downloadInfo.status;
        } else {
            if (FILE.isExist(book.mFile)) {
                mLocalBook.mDownloadStatus = 4;
            } else {
                return null;
            }
        }
        return mLocalBook;
    }

    /**
     * Builds a non-compact BookCoverDrawable with the default cover for the book type and a zero
     * BookProgress. The last argument is true when mBookId is 0.
     */
    public static Drawable getLocalBookCover(LocalSearchBookInfo mLocalBook) {
        BookCoverDrawable mCover = new BookCoverDrawable(APP.getAppContext(),
                mLocalBook.mBookName, mLocalBook.mBookPath, BitmapUtil.getDefaultCover(mLocalBook.mType), new BookProgress(0), false, false, (byte) 3, mLocalBook.mType, mLocalBook.mBookId == 0);
        mCover.setCompact(false);
        return mCover;
    }

    public static ArrayList<BookExtraInfo> getLocalBookInfo(String page, String perpage, String time) {
        return DBAdapter.getInstance().getBookExtraInfos(page, perpage, time);
    }

    public static String getLocalBookSortInfosByFuzzyKey(String bookName) {
        return DBAdapter.getInstance().getBookExtraSortInfosByFuzzyKey(bookName);
    }

    /**
     * Login counts as enabled only when both the login switch and the bind-phone switch are on.
     */
    public static boolean getLoginSwitch() {
        return SPHelper.getInstance().getBoolean("login_switch", true) && getBindPhoneSwitch();
    }

    public static String getMD5(String source) {
        return MD5.getMD5(source);
    }

    public static String getMD5(byte[] source) {
        return MD5.getMD5(source);
    }

    public static int getNetType() {
        return Device.getNetType();
    }

    public static int getNetTypeImmediately() {
        return DeviceInfor.getNetTypeImmediately(APP.getAppContext());
    }

    /**
     * Scans only the direct children of the decor view and stops at the first NightShadowView, so
     * a shadow nested deeper is not found. A null activity or no match leaves slot 0 null, and
     * slot 1 is left null in every case.
     */
    public static View[] getNightShadowView(Activity activity) {
        NightShadowView mNightShadowView = null;
        NightShadowView mNightShadow = null;
        if (activity != null) {
            ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
            int childCount = rootView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = rootView.getChildAt(i);
                if (child instanceof NightShadowView) {
                    mNightShadowView = (NightShadowView) child;
                    break;
                }
            }
        }

        return new View[]{mNightShadowView, mNightShadow};
    }

    public static float getNightPercentDim() {
        return 0.6F;
    }

    public static String getOppoToken() {
        return "";
    }

    public static String getP3() {
        return Device.getVersion();
    }

    public static String getPackageName() {
        return APP.getPackageName();
    }

    public static boolean getPaySwitch() {
        return SPHelper.getInstance().getBoolean("pay_switch", true);
    }

    public static List<ChapterBean> getPlayList() {
        return VoicePlayer.getInstance().getChapters();
    }

    public static int getPlayState(int bookId) {
        return VoicePlayer.getInstance().getStateOfBook(bookId);
    }

    public static int getPlayState(int bookId, int chapterId) {
        return VoicePlayer.getInstance().getStateOfChapter(bookId, chapterId);
    }

    public static int getPlayStateClub() {
        return VoicePlayer.getInstance().getState();
    }

    public static String getPlugDir() {
        return PluginUtil.getPlugDir("");
    }

    public static String getPlugDir(String pluginId) {
        return PluginUtil.getPlugDir(pluginId);
    }

    public static String getPlugLibsDir(String pluginId) {
        return PATH.getInsidePluginPath();
    }

    public static BaseFragment getPluginFragment(String className, Bundle args) {
        return PluginLauncher.createPluginFragment(className, args);
    }

    /**
     * Returns Device.CHANNEL_ID, the same value as getChannelId.
     */
    public static String getPluginId() {
        return Device.CHANNEL_ID;
    }

    public static String getPlatformOppoAPPCode() {
        return "";
    }

    public static int getProgramCounts(int bookType, int source) {
        return EventLogger.getCount(bookType, source);
    }

    public static boolean getRechargeSwitch() {
        return SPHelper.getInstance().getBoolean("recharge_switch", true);
    }

    public static RenderConfig getRenderConfig() {
        return ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
    }

    public static String getSDCardDir() {
        return StorageUtils.getExternalFilesPath(APP.getAppContext());
    }

    public static File getSDCardFile() {
        return StorageUtils.getExternalFilesDirectory(APP.getAppContext());
    }

    public static boolean getSPBoolean(String key, boolean defaultValue) {
        return SPHelperTemp.getInstance().getBoolean(key, defaultValue);
    }

    public static String getSPHelpServerString(String key, String defaultValue) {
        return ServerPrefs.getInstance().getString(key, defaultValue);
    }

    public static String getSPString(String key, String defaultValue) {
        return SPHelperTemp.getInstance().getString(key, defaultValue);
    }

    public static boolean getSelectCategorySwitch() {
        return SPHelper.getInstance().getBoolean("select_category_switch", true);
    }

    public static long getServerTimeOrPhoneTime() {
        return Util.getServerTimeOrPhoneTime();
    }

    public static String getShareClubUrl(String linkId) {
        return URL.appendURLParam(URL.URL_SHARE_CLUB_DETAIL + linkId);
    }

    public static float getSpeed() {
        return VoicePlayer.getInstance().getSpeed();
    }

    public static Drawable getStatusBarBackground() {
        return ThemeUtil.getStatusBarBackground();
    }

    public static int getStatusBarColor() {
        return NightModeHelper.getStatusBarColor();
    }

    public static int getStatusBarColor(int color) {
        return NightModeHelper.getStatusBarColor(color);
    }

    public static int getStatusBarCoverColor() {
        return NightModeHelper.getStatusBarColor();
    }

    public static int getStatusBarHeight() {
        return Util.getStatusBarHeight();
    }

    /**
     * Returns null when the shared ActivityBase map does not exist, and also when it has no entry
     * for className.
     */
    public static Map<String, String> getSyncRefreshData(String className) {
        return ActivityBase.mSyncRefreshData == null ? null : ActivityBase.mSyncRefreshData.get(className);
    }

    public static Drawable getThemeBackground() {
        return ThemeUtil.getThemeBackground();
    }

    public static long getTodayReadingTime() {
        return Util.getTodayReadingTime();
    }

    /**
     * A null fragment gives null here, and -1 from indexOfFragment, rather than an exception.
     */
    public static BaseFragment getTopFragment(BaseFragment fragment) {
        if (fragment == null) {
            return null;
        }
        return fragment.getCoverFragmentManager().getTopFragment();
    }

    /**
     * UGC counts as enabled only when the UGC, bind-phone and account switches are all on.
     */
    public static boolean getUGCSwitch() {
        return SPHelper.getInstance().getBoolean("ugc_switch", true)
                && getBindPhoneSwitch() && getAccountSwitch();
    }

    /**
     * Returns null and sends nothing when listener is null. Otherwise it builds a prepared
     * HttpRequest whose events go to listener together with the caller's args, adds the common
     * parameters without a signature, starts a byte fetch and returns a handle the caller can
     * cancel.
     */
    public static HttpChannelContainer getUrlByteArray(boolean isSign, String url, final IPluginHttpListener listener, final IPluginHttpCacheListener cacheListener, final Object... args) {
        if (listener == null) {
            return null;
        }
        final HttpRequest httpRequest = new HttpRequest();
        httpRequest.prepare();
        httpRequest.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int msgType, Object msgObj) {
                listener.onHttpEvent(msgType, msgObj, args);
            }
        });
        httpRequest.setCacheCallback(new CacheCallback() {
            @Override
            public boolean isCacheAvailable(String cacheKey) {
                // The condition groups as (cacheListener != null && isSign) ? ... : false, so the
                // cache listener is consulted only for signed requests; unsigned requests report
                // no usable cache even when a listener is present.
                return cacheListener != null && isSign ? cacheListener.isCacheAvailable(cacheKey, args) : false;
            }
        });
        // Request type 11 is used when isSign is true and 10 otherwise; the timeout argument is 1.
        int requestType = isSign ? 11 : 10;
        int timeOut = 1;
        url = URL.appendURLParamNoSign(url);
        httpRequest.fetchBytes(url, requestType, timeOut);
        return new HttpChannelContainer(httpRequest);
    }

    /**
     * Same request setup and cache rule as getUrlByteArray, but the body is fetched as a String.
     */
    public static HttpChannelContainer getUrlString(boolean isSign, String url, final IPluginHttpListener listener, final IPluginHttpCacheListener cacheListener, final Object... args) {
        if (listener == null) {
            return null;
        }
        final HttpRequest httpRequest = new HttpRequest();
        httpRequest.prepare();
        httpRequest.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int msgType, Object msgObj) {
                listener.onHttpEvent(msgType, msgObj, args);
            }
        });
        httpRequest.setCacheCallback(new CacheCallback() {
            @Override
            public boolean isCacheAvailable(String cacheKey) {
                return cacheListener != null && isSign ? cacheListener.isCacheAvailable(cacheKey, args) : false;
            }
        });
        int requestType = isSign ? 11 : 10;
        int timeOut = 1;
        url = URL.appendURLParamNoSign(url);
        httpRequest.fetchString(url, requestType, timeOut);
        return new HttpChannelContainer(httpRequest);
    }

    /**
     * Unlike the boolean overloads, the caller chooses the request type, the cache listener is
     * consulted regardless of signing, and the listener's extra argument is the final request URL
     * instead of args.
     */
    public static HttpChannelContainer getUrlString(int requestType, String url, final IPluginHttpListener listener, final IPluginHttpCacheListener cacheListener, final Object... args) {
        if (listener == null) {
            return null;
        }
        final String requestUrl = URL.appendURLParamNoSign(url);
        LOG.I("REQUEST_URL", requestUrl);
        final HttpRequest httpRequest = new HttpRequest();
        httpRequest.prepare();
        httpRequest.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int msgType, Object msgObj) {
                // 此处回传的附加参数是请求地址
                listener.onHttpEvent(msgType, msgObj, requestUrl);
            }
        });
        httpRequest.setCacheCallback(new CacheCallback() {
            @Override
            public boolean isCacheAvailable(String cacheKey) {
                return cacheListener != null && cacheListener.isCacheAvailable(cacheKey, args);
            }
        });
        httpRequest.fetchString(requestUrl, requestType, 1);
        return new HttpChannelContainer(httpRequest);
    }

    public static String getUserName() {
        return Account.getInstance().getUserName();
    }

    /**
     * Returns the cached array itself, so a caller that changes an element changes the cache seen
     * by everyone else.
     */
    public static String[] getUserPrefs() {
        return PrefsCache.cachedPreferences;
    }

    public static String getUserSSID() {
        return Account.getInstance().getUserSSID();
    }

    public static String getUserType() {
        return Account.getInstance().getUserType();
    }

    public static boolean getVipSwitch() {
        return SPHelper.getInstance().getBoolean("vip_switch", false);
    }

    public static String getWorkDir() {
        return PATH.getWorkDir();
    }

    public static String getZyAppId() {
        return SdkManager.sAppId;
    }

    public static boolean hasBookshelfWindowShow() {
        return DialogQueue.getInstance().hasPending();
    }

    /**
     * Returns false when no AdProxy can be created; isRewardTimeValid uses the same fallback.
     */
    public static boolean hasChapterEndRewardVideo() {
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (adProxy != null) {
            return adProxy.hasChapterEndRewardVideo();
        }
        return false;


    }

    public static boolean hasVoteAction() {
        return VoteState.voted;
    }

    public static void hideProgressDialog() {
        APP.hideProgressDialog();
    }

    /**
     * Activities derived from ActivityBase hide their own progress dialog; any other activity, or
     * null, falls back to the app-level one.
     */
    public static void hideProgressDialog(Activity activity) {
        if (activity instanceof ActivityBase) {
            ((ActivityBase) activity).hideProgressDialog();
        } else {
            APP.hideProgressDialog();
        }
    }

    public static boolean inQuickClick() {
        return Util.inQuickClick();
    }

    public static boolean inQuickClick(long time) {
        return Util.inQuickClick(time);
    }

    /**
     * Returns -1 for a null fragment without touching any fragment manager.
     */
    public static int indexOfFragment(BaseFragment fragment) {
        if (fragment == null) {
            return -1;
        }
        return fragment.getCoverFragmentManager().indexOfFragment(fragment);
    }

    public static void initEmotDrawableCallback(CharSequence s, View v) {
        ZyEditorHelper.initEmotDrawableCallback(s, v);
    }

    /**
     * Returns true on every call, so the result does not tell whether installApk succeeded.
     */
    public static boolean installPackage(String filePath) {
        PackageUtil.installApk(APP.getAppContext(), filePath);
        return true;
    }

    public static void invokeJavascriptActionDoCommend(String text) {
        new JavascriptAction().do_command(text);
    }

    /**
     * 判断定时停止成功的成功状态
     */
    public static boolean isAlarmContinue() {
        return ClockTimer.getInstance().isRunning();
    }

    /**
     * 判断是否在下载中，暂停中的任务切换下载状态
     *
     * @param filePath
     * @param msg      请求错误msg
     * @return BookItem 是否在下载中
     */
    public static boolean isBookItemDownloading(String filePath, String msg) {
        // A paused task is resumed through toggleTask. Premium download tracking is checked before
        // the normal download manager, so a path tracked by both is handled only by the first.
        // When either has the task, msg is shown as a toast and true returned; an empty path or no
        // task returns false without a toast.
        if (!StringUtil.isEmpty(filePath)) {
            if (ReadOrderManager.getInstance().getTracker().hasTask(filePath)) {// 精品下载
                if (ReadOrderManager.getInstance().getTracker().isPaused(filePath)) {
                    ReadOrderManager.getInstance().getTracker().toggleTask(filePath);

                }
            } else if (BookDownloadManager.getInstance().hasTask(filePath)) {// 普通下载
                if (BookDownloadManager.getInstance().isPaused(filePath)) {
                    BookDownloadManager.getInstance().toggleTask(filePath);
                }
            } else
                return false;
            APP.showToast(msg);
            return true;
        }
        return false;
    }

    public static Boolean isBooklistAdded(String bookId) {
        return PluginUtil.isBooklistAdded(bookId);
    }

    /**
     * 免流版判断金流接口
     */
    public static boolean isCurrentFreeMode() {
        return FreeControl.getInstance().isCurrentFreeMode();
    }

    public static boolean isDebug() {
        return false;
    }

    public static boolean isExistInBookshelf(int bookId) {
        return DBAdapter.getInstance().queryBookIDIsExist(bookId);
    }

    /**
     * The arguments are passed to queryBookIDIsExist with the type first and the id second.
     */
    public static boolean isExistInBookshelf(int bookId, int bookType) {
        return DBAdapter.getInstance().queryBookIDIsExist(bookType, bookId);
    }

    public static boolean isExistInBookshelf(String filePath) {
        return DBAdapter.getInstance().queryBook(filePath) != null;
    }

    public static boolean isExistInBookshelf(String bookName, String author) {
        return DBAdapter.getInstance().queryBookByNameAuthor(bookName, author) != null;
    }

    /**
     * 免流版判断金流接口
     */
    public static boolean isFreeAd() {
        return FreeControl.getInstance().isFreeAd();
    }

    public static boolean isInBookShelf() {
        return MainTabConfig.isShelfPage();
    }

    public static boolean isInMultiWindowMode() {
        return APP.isInMultiWindowMode;
    }

    /**
     * True only when the account has a token and the login is still valid; it returns a boxed
     * Boolean but is never null.
     */
    public static Boolean isLoginSuccess() {
        return Account.getInstance().hasToken() && Account
                .getInstance().isLoginValid();
    }

    public static boolean isPackageInstalled(String pkgName) {
        return PackageUtil.isPackageInstalled(APP.getAppContext(), pkgName);
    }

    public static boolean isRewardTimeValid() {
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (adProxy != null) {
            return adProxy.isRewardTimeValid();
        }
        return false;


    }

    public static boolean isSDK() {
        TextUtils.isEmpty("ireader");
        return false;
    }

    public static boolean isShowingBookshelfWindow() {
        return DialogQueue.getInstance().isShowing();
    }

    public static boolean isShowingPhoneTimeDialog() {
        return BookshelfState.phoneTimeDialogShowing;
    }

    public static boolean isTransparentStatusBarAble(Activity activity) {
        if (activity instanceof ActivityBase) {
            return ((ActivityBase) activity).isTransparentStatusBarAble();
        }
        return false;
    }

    public final static <T> List<T> jsonToArray(String jsonStr, Class<T> c) throws JSONCodeException, JSONException {
        return JsonUtil2.toList(jsonStr, c);
    }

    public final static <T> T jsonToObject(String jsonStr, Class<T> c) throws JSONCodeException, JSONException {
        return JsonUtil2.toObject(jsonStr, c);
    }

    /**
     * Copies string values from the map into a BookRecord, parsing numbers, floats and booleans. A
     * key that is missing is skipped, but a present value that does not parse throws
     * NumberFormatException out of this method. The record is passed under "NoteBook" to
     * BookNoteListFragment, started for result with request code 5, and then the slide-in
     * transition is applied to the current activity.
     */
    public static void jumpIdea(final ArrayMap<String, String> map) {
        BookRecord mNoteBook = new BookRecord();
        // mUnique is copied without a null check, so a map lacking it leaves unique null.
        mNoteBook.unique = map.get("mUnique");
        if (map.get("mBookName") != null) {
            mNoteBook.bookName = map.get("mBookName");
        }
        if (map.get("mNotenums") != null) {
            mNoteBook.noteNums = Integer.parseInt(map.get("mNotenums"));
        }
        if (map.get("mMarknums") != null) {
            mNoteBook.markNums = Integer.parseInt(map.get("mMarknums"));
        }
        if (map.get("mScaleNotenums") != null) {
            mNoteBook.scaleNoteNums = Integer.parseInt(map.get("mScaleNotenums"));
        }
        if (map.get("mTotalNoteNum") != null) {
            mNoteBook.totalNoteNum = Integer.parseInt(map.get("mTotalNoteNum"));
        }

        if (map.get("mLastUpdateTime") != null) {
            mNoteBook.lastUpdateTime = Long.parseLong(map.get("mLastUpdateTime"));
        }
        if (map.get("mBookType") != null) {
            mNoteBook.bookType = Integer.parseInt(map.get("mBookType"));
        }
        if (map.get("mReadpostion") != null) {
            mNoteBook.readPosition = map.get("mReadpostion");
        }
        if (map.get("mReadpercent") != null) {
            mNoteBook.readPercent = Float.parseFloat(map.get("mReadpercent"));
        }
        if (map.get("mEdit") != null) {
            mNoteBook.edit = Boolean.parseBoolean(map.get("mEdit"));
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("NoteBook", mNoteBook);
        Activity act = APP.getCurrActivity();
        startActivityOrFragmentForResult(act, PluginLauncher.resolveClass("BookNoteListFragment"), bundle, 5, false);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Both jumpToBookStore overloads open ActivityBookShelf with navPosition 1 and add
     * store-specific extras: a tab key here, and an update flag plus selected position in the
     * other.
     */
    public static void jumpToBookStore(Activity activity, String bookStoreTabTag) {
        Intent intent = new Intent(activity, ActivityBookShelf.class);
        intent.putExtra("navPosition", 1);
        intent.putExtra("navBookStoreTabKey", bookStoreTabTag);
        activity.startActivity(intent);
    }

    public static void jumpToBookStore(Activity activity, boolean needUpdateChannel, int selectedPosition) {
        Intent intent = new Intent(activity, ActivityBookShelf.class);
        intent.putExtra("navPosition", 1);
        intent.putExtra("bookStoreNeedUpdateChannel", needUpdateChannel);
        intent.putExtra("bookStoreSelectedPosition", selectedPosition);
        activity.startActivity(intent);
    }

    public static void jumpToMainPage(Activity activity, int tab) {
        // Out-of-range tabs start nothing: with tabCount 4, tab 3 opens and tabs -1 or 4 are
        // ignored.
        if ((tab >= 0) && (tab < MainTabConfig.tabCount)) {
            Intent intent = new Intent(activity, ActivityBookShelf.class);
            intent.putExtra("navPosition", tab);
            activity.startActivity(intent);
        }
    }

    public static void launchSearchPlugin(Context context) {
        PluginFactory.launchSearchPlugin(context, 6);
    }

    public static void launchSearchPlugin(Context context, String keyWords, int category) {
        PluginFactory.launchSearchPlugin(context, keyWords, category);
    }

    public static void launchVoiceDownloadPage(BaseFragment fragment, int courseId) {
        if (fragment == null) {
            return;
        }
        // Opens SelectionsFragment on top of the given fragment's stack, passing the course id and
        // hasCompleted false.
        Bundle bundle = new Bundle();
        bundle.putInt("id", courseId);
        bundle.putString("title", "测试");
        bundle.putBoolean("hasCompleted", false);
        SelectionsFragment selectionFragment = new SelectionsFragment();
        fragment.getCoverFragmentManager().startFragment(selectionFragment, bundle);
    }

    public static void loadBookInfo(final int bookType, final int categoryId, final int sortType, final OnLoadBookInfoListener listener) {
        EventLogger.loadBookInfo(bookType, categoryId, sortType, listener);
    }

    public static void loadBookStoreWindow(BaseFragment fragment, String url) {
    }

    public static void loadChapterList(final int bookType, final int bookId, final int chapterIndex, final int chapterSum, final OnChapterLoadListener listener, final int quality) {
        // Other book types return without calling the listener, so a caller waiting on onFinish or
        // onError for such a type gets neither.
        if (bookType == BOOKTYPE_VOICE2 || bookType == BOOKTYPE_VOICE) {
            EventLogger.loadChapters(bookType, bookId, chapterIndex, chapterSum, listener, quality);
        }
    }

    public static void loadImage(ZyImageTargetView target, String requestUrl, int maxWidth, int maxHeight, Bitmap.Config config) {
        // The loadImage overloads that take a target return quietly when it is null; the
        // listener-based overload has no such check.
        if (target == null) {
            return;
        }
        ZyImageLoader.getInstance().get(target, requestUrl, maxWidth, maxHeight, config);
    }

    public static void loadImage(ZyImageTargetView target, String requestUrl, int maxWidth, int maxHeight, int radius, Drawable defaultDrawable, Bitmap.Config config) {
        if (target == null) {
            return;
        }
        ZyImageLoader.getInstance().get(target, requestUrl, maxWidth, maxHeight, radius, defaultDrawable, config);
    }

    public static void loadImage(ImageView target, String requestUrl, int maxWidth, int maxHeight, int radius, Drawable defaultDrawable, Bitmap.Config config) {
        if (target == null) {
            return;
        }
        ZyImageLoader.getInstance().get(target, requestUrl, maxWidth, maxHeight, radius, defaultDrawable, config);
    }

    public static void loadImage(ImageView target, String requestUrl, int maxWidth, int maxHeight, Bitmap.Config config) {
        if (target == null) {
            return;
        }
        ZyImageLoader.getInstance().get(target, requestUrl, maxWidth, maxHeight, config);
    }

    public static void loadImage(String requestUrl, ZyImageLoaderListener listener, int maxWidth, int maxHeight, Bitmap.Config config) {
        ZyImageLoader.getInstance().get(requestUrl, listener, maxWidth, maxHeight, config);
    }

    public static void login(Activity activity) {
        LoginLauncher.openLoginActivity(activity);
    }

    public static void login(final Activity act, final Runnable run) {
        LoginLauncher.loginThen(act, run);
    }

    /**
     * Does nothing when there is no current activity. The login screen is marked as launched from
     * search, the result goes to the fragment when one is given and otherwise to the current
     * activity, and the bottom-in transition is applied to the current activity either way.
     */
    public static void login(Fragment fragment, int requestCode) {
        if (APP.getCurrActivity() == null) {
            return;
        }
        Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LaunchSource.SEARCH);
        if (fragment == null) {
            APP.getCurrActivity().startActivityForResult(intent, requestCode);
        } else {
            fragment.startActivityForResult(intent, requestCode);
        }
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    public static boolean needDrawStatusBarCover() {
        return NightModeHelper.needStatusBarCover();
    }

    @Deprecated
    public static void netEvent(String eventName, ArrayMap<String, Object> data) {
        BEvent.eventObject(eventName, data);
    }

    public static void netEvent(HashMap<String, Object> t, boolean newEvent) {
        // newEvent selects the topic: TOPIC_EVENT_NEW when true, TOPIC_EVENT otherwise.
        if (newEvent) {
            BEvent.eventObjectNew(BehaviorTopics.TOPIC_EVENT_NEW, t);
        } else {
            BEvent.eventObjectNew(BehaviorTopics.TOPIC_EVENT, t);
        }
    }

    public static void oldEvent(String eventName, HashMap<String, String> content, boolean realTime) {
        BEvent.event(eventName, content, realTime);
    }

    public static void onBackPress(BaseFragment fragment) {
        if (fragment != null) {
            fragment.finish();
        }
    }

    public static void onScrollStateChanged(View view, int scrollState) {
        // Idle sends message 920011 through APP; every other scroll state sends 920012.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            APP.sendEmptyMessage(920011);
        } else {
            APP.sendEmptyMessage(920012);
        }
    }

    public static void openHardwareAccelerated(View v) {
        Util.OpenHardwareAccelerated(v);
    }

    public static void openLocalBook(LocalSearchBookInfo book) {
        // A missing path is resolved again through getLocalBook using the id only. Afterwards,
        // when the current activity is known, the soft keyboard is hidden, with failures logged.
        if (book == null) return;
        if (TextUtils.isEmpty(book.mBookPath)) {
            book = getLocalBook(book.mBookId, "");
        }
        if (book == null) return;
        if (APP.getCurrActivity() != null) {
            try {
                InputMethodManager imm = (InputMethodManager) APP.getCurrActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(APP.getCurrActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            }
        }
        String bookPath = book.mBookPath;
        // An existing file is first offered to the cartoon importer, which ends the method when it
        // accepts the file. A path not on disk is looked up in the database and opened as a
        // cartoon at the parsed chapter position when CartoonUtils recognizes it. Everything else
        // opens in Activity_BookBrowser_TXT.
        if (FILE.isExist(bookPath)) {
            if (CartoonUtils.importZyCartoonFile(bookPath)) {
                return;
            }
        } else {
            BookItem storedBook = DBAdapter.getInstance().queryBook(bookPath);
            if (CartoonUtils.isCartoonBook(storedBook)) {
                int[] chapter = CartoonUtils.parseOpenPosition(storedBook.mReadPosition);
                CartoonUtils.openCartoon(storedBook.mBookID, chapter[0], chapter[1]);
                return;
            }
        }
        Intent intent = new Intent(APP.getCurrActivity(), Activity_BookBrowser_TXT.class);
        intent.putExtra("FilePath", bookPath);
        APP.getCurrActivity().startActivity(intent);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.anim_none);
    }

    public static void openWebView2Url(String bookId, int type, String url) {
        String requestUrl = appendURLParam(bookId);
        WebNavigator.open(requestUrl, url);
    }

    /**
     * The URL gets the common parameters before launching. It returns when there is no current
     * activity; otherwise the launch is posted to that activity's UI thread, book status is
     * cleared, and ActivityWeb starts for result with request code 4099 using the url, navigation
     * index and right-side title.
     */
    public static void openWebView2UrlInNewWeb(String requestUrl, int index, String title) {
        requestUrl = appendURLParam(requestUrl);
        final String bookId = requestUrl;
        final int naviIndex = index;
        final String rightStr = title;
        final Activity act = getCurrActivity();
        if (act == null) {
            return;
        }

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                APP.clearBookStatus();
                Intent intent = null;
                intent = new Intent(act, ActivityWeb.class);
                intent.putExtra("url", bookId);
                intent.putExtra("naviIndex", naviIndex);
                intent.putExtra("rightStr", rightStr);
                act.startActivityForResult(intent, 4099);
                Util.overridePendingTransition(act, R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    /**
     * 订购单个章节
     *
     * @param bookType
     * @param bookId
     * @param chapterId
     * @param auto
     * @param orderCallback
     */
    public static void order(final int bookType, final int bookId, final int chapterId, final boolean auto, final OnOrderListener orderCallback) {
        // Wraps the single chapter id in a list and delegates with event "detail" and autoFlag
        // false, while keeping the caller's auto argument.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ids.add(Integer.valueOf(chapterId));
        order(bookType, bookId, "detail", ids, false, auto, orderCallback);

    }

    /**
     * 订购，结果通过回调返回
     */
    public static void order(final int bookType, final int bookId, final String issccess, ArrayList<Integer> ids, final boolean autoFlag, final boolean auto, final OnOrderListener orderCallback) {
        // Only audio book types start a fee request; any other type returns without calling
        // orderCallback.
        if (bookType == BOOKTYPE_VOICE2 || bookType == BOOKTYPE_VOICE) {
            // OnBatchOrderListener extends OnOrderListener, so it must be tested first: a batch
            // listener would also pass the second instanceof and get the id-only call instead of
            // the Bundle. A null orderCallback passes neither test and is skipped.
            ActionCallback<AssetInfo> clubFeeCallback = new ActionCallback<AssetInfo>() {

                @Override
                public void onActionCancel(AssetInfo asset) {
                    if (orderCallback instanceof OnBatchOrderListener) {
                        ((OnBatchOrderListener) orderCallback).onFail(bookId, AssetInfo.toBundle(asset));
                    } else if (orderCallback instanceof OnOrderListener) {
                        orderCallback.onFail(bookId, asset.getChapterId());
                    }
                }

                @Override
                public void onActionSuccess(AssetInfo asset) {
                    if (orderCallback instanceof OnBatchOrderListener) {
                        ((OnBatchOrderListener) orderCallback).onSuccess(bookId, AssetInfo.toBundle(asset));
                    } else if (orderCallback instanceof OnOrderListener) {
                        orderCallback.onSuccess(bookId, asset.getChapterId());
                    }
                }

                @Override
                public void onActionFailed(AssetInfo asset) {
                    // When the failure message contains the word for network, a toast asks the
                    // user to check the connection before the listener is told of the failure.
                    if (asset != null && asset.error != null) {
                        String msg = asset.error.getLocalizedMessage();
                        if (msg != null && msg.contains("网络")) {
                            PluginRely.showToast("请检查网络连接是否正常");
                        }
                    }
                    if (orderCallback instanceof OnBatchOrderListener) {
                        ((OnBatchOrderListener) orderCallback).onFail(bookId, AssetInfo.toBundle(asset));
                    } else if (orderCallback instanceof OnOrderListener) {
                        orderCallback.onFail(bookId, asset.getChapterId());
                    }
                }
            };
            // The fee request is sent with channel 0 and format type 0; the caller's issccess
            // string becomes the event argument.
            ActionManager2.getInstance().fee(bookType, bookId, ids, issccess, 0, autoFlag, 0, clubFeeCallback);
        }
    }

    public static void overridePendingTransition() {
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    public static void overridePendingTransition(int enterAnim, int exitAnim) {
        Util.overridePendingTransition(APP.getCurrActivity(), enterAnim, exitAnim);
    }

    /**
     * parseArray and parseObject call fastjson directly, while jsonToArray and jsonToObject go
     * through JsonUtil2.
     */
    @Deprecated
    public final static <T> List<T> parseArray(String jsonStr, Class<T> c) throws JSONCodeException, JSONException {
        return JSON.parseArray(jsonStr, c);
    }

    @Deprecated
    public final static <T> T parseObject(String jsonStr, Class<T> c) throws JSONCodeException, JSONException {
        return JSON.parseObject(jsonStr, c);
    }

    /**
     * Playback control here works by sending intents with distinct actions to VoiceService;
     * startService returns at once and the service acts on the intent afterwards.
     */
    public static void pause() {
        Context context = IreaderApplication.getInstance();
        Intent playIntent = new Intent(context, VoiceService.class);
        playIntent.setAction("com.torbedor.ireader.voice.pause");
        context.startService(playIntent);
    }

    public static void pauseBookClub() {
        ActionManager2.getInstance().pause();
    }

    public static String platformKey(String platformName) {
        return ShareAppIds.getAppId(APP.getAppContext(), platformName);
    }

    public static void play(int bookId, String bookName, int chapterId, String chapterName, int bookType) {
        // A second tap within the quick-click window is dropped before any intent is built.
        // percent -1 is set, unlike the other play overload, which takes it from the caller.
        if (Util.inQuickClick()) {
            return;
        }
        ChapterBean task = new ChapterBean();
        task.mBookId = bookId;
        task.mBookName = bookName;
        task.mChapterId = chapterId;
        task.mChapterName = chapterName;
        task.mType = bookType;
        task.percent = -1;

        Context context = IreaderApplication.getInstance();
        Intent playIntent = new Intent(context, VoiceService.class);
        playIntent.putExtra("task", task);
        playIntent.putExtra("showDialog", false);
        playIntent.setAction("com.torbedor.ireader.voice.play");
        context.startService(playIntent);
    }

    public static void play(int bookId, int chapterId, boolean checkNet, float percent) {
        play(bookId, chapterId, checkNet, percent, BOOKTYPE_VOICE2, false);
    }

    /**
     * Builds the task from the caller's values, including the free-play flag, and starts
     * VoiceService with showDialog false.
     */
    public static void play(int bookId, int chapterId, boolean checkNet, float percent, int bookType, boolean freeMode) {
        if (Util.inQuickClick()) {
            return;
        }
        ChapterBean task = new ChapterBean();
        task.mBookId = bookId;
        task.mChapterId = chapterId;
        task.checkNet = checkNet;
        task.percent = percent;
        task.mType = bookType;
        task.playFree = freeMode;

        Context context = IreaderApplication.getInstance();
        Intent playIntent = new Intent(context, VoiceService.class);
        playIntent.putExtra("task", task);
        playIntent.putExtra("showDialog", false);
        playIntent.setAction("com.torbedor.ireader.voice.play");
        context.startService(playIntent);
    }

    public static void playFree(int bookId, int chapterId, boolean checkNet, float percent) {
        play(bookId, chapterId, checkNet, percent, BOOKTYPE_VOICE2, false);
    }

    public static int playNext() {
        return VoicePlayer.getInstance().playNext();
    }

    public static int playPre() {
        return VoicePlayer.getInstance().playPrevious();
    }

    /**
     * Same shape as getUrlString, but posts content encoded as UTF-8, and the request type is 11
     * when signed and 2 otherwise. The UTF-8 lookup cannot fail in practice, but the checked
     * exception still has to be declared.
     */
    public static HttpChannelContainer postUrlString(boolean isSign, String url, final IPluginHttpListener listener, final IPluginHttpCacheListener cacheListener, String content, final Object... args) throws UnsupportedEncodingException {
        if (listener == null) {
            return null;
        }
        final HttpRequest httpRequest = new HttpRequest();
        httpRequest.prepare();
        httpRequest.setListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(AbstractHttpRequest request, int msgType, Object msgObj) {
                listener.onHttpEvent(msgType, msgObj, args);
            }
        });

        httpRequest.setCacheCallback(new CacheCallback() {
            @Override
            public boolean isCacheAvailable(String cacheKey) {
                return cacheListener != null && isSign ? cacheListener.isCacheAvailable(cacheKey, args) : false;
            }
        });

        int requestType = isSign ? 11 : 2;
        int timeOut = 1;
        url = URL.appendURLParamNoSign(url);
        httpRequest.postRaw(url, content.getBytes("UTF-8"), requestType, timeOut);
        return new HttpChannelContainer(httpRequest);
    }

    /**
     * Does nothing while the shared ActivityBase map is null. A class name seen for the first time
     * gets a new map holding this pair; otherwise the pair is put into the existing map, replacing
     * an earlier value for the same key.
     */
    public static void putSyncRefreshData(String className, String key, String value) {
        Map<String, String> map = null;
        if (ActivityBase.mSyncRefreshData == null) return;
        if (!ActivityBase.mSyncRefreshData.containsKey(className)) {
            map = new HashMap<String, String>();
            map.put(key, value);
            ActivityBase.mSyncRefreshData.put(className, map);
        } else {
            map = ActivityBase.mSyncRefreshData.get(className);
            map.put(key, value);
        }
    }

    /**
     * A new class name stores the caller's map object itself as the entry; an existing entry gets
     * every pair of data merged into it with putAll.
     */
    public static void putSyncRefreshData(String className, Map<String, String> data) {
        Map<String, String> map = null;
        if (ActivityBase.mSyncRefreshData == null) return;
        if (!ActivityBase.mSyncRefreshData.containsKey(className)) {
            ActivityBase.mSyncRefreshData.put(className, data);
        } else {
            map = ActivityBase.mSyncRefreshData.get(className);
            map.putAll(data);
        }
    }

    /**
     * 从本地数据库查询图书信息
     */
    public static String queryBookID(int bookId) {
        // Returns the stored book serialized with toJson, or null when the id is not in the
        // database.
        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
        return book != null ? book.toJson() : null;
    }

    public static void registerReceiverLocalBroadCast(BroadcastReceiver mReceiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(APP.getAppContext()).registerReceiver(mReceiver, filter);
    }

    public static void removeAD() {
        FreeControl.getInstance().jump2Order();
    }

    public static void removeViewAudioPlayEntry(PlayTrendsView v) {
        AudioPlayEntryUtils.removeView(v);
    }

    public static void replaceWebFragment(BaseFragment fragment, String url) {
        if (fragment == null) {
            return;
        }
        fragment.getCoverFragmentManager().replaceFragment(fragment, WebFragment.createWithUrl(url));
    }

    public static void resetVoteAction() {
        VoteState.voted = false;
    }

    public static void resumeBookClub(int bookId) {
        resumeBookClub(BOOKTYPE_VOICE2, bookId, -1, true);
    }

    public static void resumeBookClub(int bookType, int bookId, int channelId, boolean playNow) {
        ActionManager2.getInstance().resume(bookType, bookId, channelId, playNow);
    }

    public static void runOnUiThread(final Runnable run) {
        IreaderApplication.getInstance().runOnUiThread(run);
    }

    public static LocalSearchBookInfo[] searchLocalBook(String keywrod) {
        // The cache is prepared with the keyword before searching. Null or empty results return
        // null rather than an empty array. Null entries in the result leave null slots at the same
        // index, so callers must check each element.
        BookCacheManager.getInstance().prepare(keywrod);
        ArrayList<BookInfo> bookFiles = BookCacheManager.getInstance().search(keywrod);
        if (bookFiles == null || bookFiles.size() <= 0) {
            return null;
        }
        LocalSearchBookInfo[] result = new LocalSearchBookInfo[bookFiles.size()];
        int i = 0;
        while (i < bookFiles.size()) {
            BookInfo bookFile = bookFiles.get(i);
            if (bookFile != null) {
                LocalSearchBookInfo book = new LocalSearchBookInfo();
                book.mID = bookFile.createTime;
                book.mBookName = bookFile.bookName;
                book.mBookPath = bookFile.uuid;
                book.mCoverPath = bookFile.bookPath;
                book.mType = bookFile.bookType;
                // A book whose total size CartoonUtils reports as downloaded gets type 28 instead
                // of its own type.
                if (CartoonUtils.isStatusDownloaded(bookFile.totalSize)) {
                    book.mType = 28;
                }
                book.mBookId = bookFile.bookId;
                book.mBookAuth = bookFile.auther;
                // Download statuses 1, 2 and 3 are copied as they are; 0 and any other value
                // become 4. Example: status 7 gives 4.
                switch (bookFile.bookFile.status) {
                    case 0:
                        book.mDownloadStatus = 4;
                        break;
                    case 1:
                        book.mDownloadStatus = 1;
                        break;
                    case 2:
                        book.mDownloadStatus = 2;
                        break;
                    case 3:
                        book.mDownloadStatus = 3;
                        break;
                    default:
                        book.mDownloadStatus = 4;
                        break;
                }

                book.mDownloadPercent = bookFile.bookFile.progress;
                result[i] = book;
            }
            i++;
        }
        return result;
    }

    public static void seekBy(int bookId, int chapterId, int bookType, int progress) {
        // Unlike play, seeking has no quick-click guard, so rapid calls each send an intent.
        // percent -1 goes with the seek amount.
        ChapterBean task = new ChapterBean();
        task.mBookId = bookId;
        task.mChapterId = chapterId;
        task.mType = bookType;
        task.seekBy = progress;
        task.percent = -1;

        Context context = IreaderApplication.getInstance();
        Intent playIntent = new Intent(context, VoiceService.class);
        playIntent.putExtra("task", task);
        playIntent.setAction("com.torbedor.ireader.voice.seekby");
        context.startService(playIntent);
    }

    /**
     * Returns whether LocalBroadcastManager found any registered receiver for the intent. The sync
     * variant below runs matching receivers before it returns.
     */
    public static boolean sendLocalBroadCast(final Intent intent) {
        return LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
    }

    public static void sendLocalBroadCastSync(final Intent intent) {
        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcastSync(intent);
    }

    public static void sendMessage(int what, String detail) {
        APP.sendMessage(what, detail);
    }

    public static void setBookDetailWindowAnim(Window dialog) {
        PluginUtil.setBookDetailWindowAnim(dialog);
    }

    public static void setBookDownloadStatusChangedListener(DownloadCallback callback) {
        DownloadReceiver.getInstance().setCallback(callback);
    }

    public static void setBottomInWindowAnim(Window dialog) {
        PluginUtil.setBottomInWindowAnim(dialog);
    }

    public static void setClockingTime(long elapsed) {
        ClockTimer.getInstance().setElapsed(elapsed);
    }

    public static void setDisplayCutoutShortEdges(Window window) {
        DiffShapeScreenUtil.setDisplayCutoutShortEdges(window);
    }

    public static void setEnableScrollToLeft(boolean ensh) {
        APP.setEnableScrollToLeft(ensh);
    }

    public static void setEnableScrollToRight(boolean ensh) {
        APP.setEnableScrollToRight(ensh);
    }

    public static void setGuestureEnable(final BaseFragment fragment, boolean enable) {
        if (fragment == null) {
            return;
        }
        ((ActivityBase) fragment.getActivity()).setGuestureEnable(enable);
        fragment.getCoverFragmentManager().setGuestureEnable(enable);
    }

    public static void setPauseOnScrollListener(AbsListView absList) {
        APP.setPauseOnScrollListener(absList, null);
    }

    public static void setPauseOnScrollListener(AbsListView absList, AbsListView.OnScrollListener listener) {
        APP.setPauseOnScrollListener(absList, listener);
    }

    public static void setPlayerPauseDelay(int i) {
        VoicePlayer.getInstance().seekEngine(i);
    }

    public static void setPlaylist(List list, String bookName) {
        // The service start is attempted and any failure logged, but the chapter list is set on
        // VoicePlayer even when the start failed.
        try {
            Context context = IreaderApplication.getInstance();
            Intent playIntent = new Intent(context, VoiceService.class);
            playIntent.setAction("com.torbedor.ireader.voice.setplaylist");
            context.startService(playIntent);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        VoicePlayer.getInstance().setChapters(list, bookName);
    }

    public static void setSPBoolean(String key, boolean value) {
        SPHelperTemp.getInstance().setBoolean(key, value);
    }

    public static void setSPString(String key, String value) {
        SPHelperTemp.getInstance().setString(key, value);
    }

    public static void setSpeed(float speed) {
        Context context = IreaderApplication.getInstance();
        Intent playIntent = new Intent(context, VoiceService.class);
        playIntent.putExtra("speed", speed);
        playIntent.setAction("com.torbedor.ireader.voice.speed");
        context.startService(playIntent);
    }

    public static void setStartClockStatus(boolean isContinue) {
        // Writes the started flag on ClockTimer directly without starting or stopping it.
        ClockTimer.getInstance().started = isContinue;
    }

    public static void setTitleIconToBookShelf(ImageView view, Context mContext,
                                               final BaseFragment fragment) {
        // The icon shows when the cover stack holds more than one fragment, or exactly one in an
        // activity other than ActivityBookShelf. Example: one fragment inside ActivityBookShelf
        // hides it, as does an empty stack.
        int size = fragment.getCoverFragmentManager().getFragmentCount();
        if (size > 1 || (size == 1 && !(fragment.getActivity() instanceof ActivityBookShelf))) {
            view.setVisibility(View.VISIBLE);
            view.setImageResource(R.drawable.online_home_selector);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Inside the bookshelf activity a click clears fragments above the root;
                    // anywhere else it finishes the activity.
                    if (fragment.getActivity() instanceof ActivityBookShelf) {
                        fragment.getCoverFragmentManager().clearTop();
                    } else {
                        fragment.getActivity().finish();
                    }
                }
            });
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public static boolean shouldShowAD(final String albumId) {
        return ChargeManager.getInstance().hasChargeRecord(albumId);
    }

    /**
     * 用户付费期间是否需要显示广告
     */
    public static boolean shouldShowADInUserPayMode(String bookId, int chapterNum) {
        return ChargeManager.getInstance().isChargeAllowedWithin(bookId, chapterNum);
    }

    public static void showAdd2BookListDialog(String bookId, String[] bookListIds, IPluginAddBook2BookListListener listener) {
    }

    /**
     * Both showAlertDialog overloads wrap the plugin listener: the dialog's msg is discarded and
     * the caller's args are passed in its place. A null listener means button events are ignored
     * while the dialog still shows.
     */
    public static void showAlertDialog(final IPluginDefaultFooterListener listener, final View contentView, final String iconRes, Context context, final Object... args) {
        AlertDialogController mController = new AlertDialogController();
        mController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object msg) {
                if (listener != null) {
                    listener.onEvent(event, args);
                }
            }
        });
        mController.showDialog(context, contentView, iconRes);
    }

    public static void showAlertDialog(final IPluginDefaultFooterListener listener, final String title, final String content, Context context, final Object... args) {
        AlertDialogController mController = new AlertDialogController();
        mController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object msg) {
                if (listener != null) {
                    listener.onEvent(event, args);
                }
            }
        });
        mController.showDialog(context, title, content);
    }

    public static void showDialog(String title, String summary, IDefaultFooterListener listener, final Object data) {
        APP.showDialog(title, summary, listener, data);
    }

    public static void showDialog(String title, String summary, int buttonRes, IDefaultFooterListener listener, final Object data) {
        APP.showDialog(title, summary, buttonRes, listener, data);
    }

    public static void showEvent(EventMapData data) {
        Util.showEvent(data);
    }

    public static void showEvent(final ArrayMap<String, String> map, boolean newEvent, EventConfig config) {
        BEvent.showEvent(map, newEvent, config);
    }

    /**
     * 非实时显示事件
     */
    public static void showEventNoRealtime(String eventValue) {
        EventConfig eventConfig = new EventConfig.Builder().setLogPath(getAppContext().getExternalCacheDir() + File.separator + ".mob_analysis_no_realtime_shown").setScene(6).setTopic(BehaviorTopics.TOPIC_SHOW).build();
        event(BehaviorTopics.TOPIC_SHOW, eventValue, eventConfig);
    }

    public static void showPopupView() {
        Util.showPopupView();
    }

    public static void showProgressDialog(String text) {
        APP.showProgressDialog(text);
    }

    public static void showProgressDialog(Activity activity, String text) {
        if (activity instanceof ActivityBase) {
            ((ActivityBase) activity).showProgressDialog(text);
        } else {
            APP.showProgressDialog(text);
        }
    }

    public static void showProgressDialog(String text, IPluginOnDialogEventListener listener) {
        // Without a listener this falls back to the plain progress dialog; with one, a cancel of
        // the dialog calls the listener's onCancel with the cancel object.
        if (listener == null) {
            PluginRely.showProgressDialog(text);
        } else {
            APP.showProgressDialog(text, new APP.ProgressCallback() {
                @Override
                public void onCancel(Object obj) {
                    listener.onCancel(obj);
                }
            });
        }
    }

    public static void showRemindDialog(final IPluginCompoundChangeListener listener, final String contentView, View view, Context context, final Object... args) {
    }

    public static void showToast(final int msg) {
        APP.showToast(msg);
    }

    public static void showToast(final String msg) {
        APP.showToast(msg);
    }

    public static void startActivity(Context context, String name) {
        // The target is resolved by class name in the context's own package; a missing activity or
        // any other throwable is logged and not rethrown.
        try {
            Intent i = new Intent();
            i.setClassName(context, name);
            context.startActivity(i);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public static void startActivityOrFragment(final Activity fromActivity, final String className, final Bundle args) {
        PluginLauncher.launch(fromActivity, className, args);
    }

    public static boolean startActivityOrFragmentForResult(final Activity fromActivity, final String className, final Bundle args, final int requestCode, boolean isFull) {
        return PluginLauncher.launchForResult(fromActivity, className, args, requestCode, isFull);
    }

    public static void startAlarmClock(long executeElapsed) {
        ClockTimer.getInstance().start(executeElapsed);
    }

    public static void startBookListDetail(Activity activity, String bookListId) {
        startActivityOrFragment(activity,
                URL.URL_BOOKLIST_DETAIL_H5 + bookListId, null);
    }

    public static void startCurrDownloadTask() {
        AutoBuyConfig.getInstance().startDownload();
    }

    public static void startDownload(int taskerType, String author, int accountId, String name, int chapterId) {
        BatchDownloaderManager.instance().startDownloadWithCheckNetwork(taskerType, author, accountId, name, chapterId);
    }

    public static void startDownloadWithCheckNetworkClub(int bookType, int bookId) {
    }

    public static void startFragment(BaseFragment mFragment, BaseFragment newFragment) {
        if (mFragment == null || newFragment == null) {
            return;
        }
        mFragment.getCoverFragmentManager().startFragment(newFragment);
    }

    public static void startFragmentForResult(BaseFragment mFragment, BaseFragment newFragment, int requestCode) {
        if (mFragment == null || newFragment == null) {
            return;
        }
        mFragment.getCoverFragmentManager().startFragmentForResult(newFragment, requestCode);
    }

    public static void startHttpGet(String requestUrl, boolean isSign, final IHttpEvent event) {
        // Any response type other than Strings is reported as HTTP_EVENT_ON_ERROR with the text
        // "error"; a Strings response passes its data to onHttpEventSuccess.
        HttpTaskManager.getInstance().requestWithOptions(requestUrl, PATH.getCacheDir(), isSign, true, ResponseType.Strings, new HttpListener() {
            @Override
            public void onUIHttpEvent(String url, String cacheKey, ResponseType type, Object data, HttpListener.DataSource source) {
                if (type != ResponseType.Strings) {
                    event.onHttpEventError(HTTP_EVENT_ON_ERROR, "error");
                } else {
                    event.onHttpEventSuccess(data);
                }
            }
        });
    }

    @Deprecated
    public static void startHttpPost(String requestUrl, IHttpEvent callback) {

    }

    public static void startService(int serviceType, Context context, Bundle data, final String action) {
        try {
            // A null context is replaced by the current activity, and the call returns when that
            // is also null. Any throwable during start is swallowed without logging, so the caller
            // cannot tell whether the service started.
            if (context == null) {
                context = APP.getCurrActivity();
                if (context == null) {
                    return;
                }
            }
            Intent intent = null;
            switch (serviceType) {
                case SERVICE_FLAG_SUBSCRIBE:
                    intent = new Intent(context, SubscribeService.class);
                    intent.setAction(action);
                    if (data != null) {
                        intent.putExtras(data);
                    }
                    context.startService(intent);
                    break;
                case SERVICE_FLAG_VOICE:
                    intent = new Intent(context, VoiceService.class);
                    intent.setAction(action);
                    if (data != null) {
                        intent.putExtras(data);
                    }
                    context.startService(intent);
                    break;
            }
        } catch (Throwable e) {

        }
    }

    public static void startSetting(Activity activity) {
        SettingNavigator.openMySetting(activity);
        Util.overridePendingTransition(
                activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Launches through the fragment's activity, passing the url as the target name.
     */
    public static void startWebFragment(BaseFragment fragment, String url) {
        if (fragment == null) {
            return;
        }
        startActivityOrFragment(fragment.getActivity(), url, null);
    }

    public static void stop() {
        Context context = IreaderApplication.getInstance();
        Intent playIntent = new Intent(context, VoiceService.class);
        playIntent.setAction("com.torbedor.ireader.voice.stop");
        context.startService(playIntent);
    }

    public static void stopDownloadClub(int bookType, int bookId) {
    }

    public static void deleteDownloadClub(int bookType, int bookId) {
    }

    public static boolean supportSetStatusBarMode() {
        return NightModeHelper.supportStatusBarMode();
    }

    public static void switchFreeMode() {
        // Requests the free-mode state and posts a dialog to the main handler. When free use is
        // possible, the dialog shows the interval in days and offers restore; confirming asks the
        // server to set mode 2 and applies the returned info half a second later. Otherwise a
        // notice shows the waiting time in days. Load failures and a null info are ignored. The
        // current activity is cast to ActivityBase to get its dialog controller.
        FreeControl.getInstance().requestGetFree(new FreeModeApi.FreeLoadCallback() {
            @Override
            public void onLoadSuccess(final FreeModeInfo info) {
                if (info != null) {
                    if (info.canUseFree()) {          //可使用免流
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The interval is divided by 3600, then by 24, and rounded up.
                                int intervalDay = (int) Math.ceil(info.getInterval() / 3600 / 24);
                                String string = String.format(APP.getString(R.string.free_restore_fee_prompt), intervalDay);
                                AlertDialogController alert = ((ActivityBase) getCurrActivity()).getAlertDialogController();
                                alert.setListenerResult(new IDefaultFooterListener() {
                                    @Override
                                    public void onEvent(int what, Object object) {
                                        // 11 is the value of
                                        // IPluginDefaultFooterListener.BUTTON_YES; any other event
                                        // counts as cancel for the tracking call.
                                        if (what == 11) {
                                            FreeEventTracker.clickConfirm();
                                            FreeControl.getInstance().requestSetFree(2, new FreeModeApi.FreeFetchCallback() {
                                                @Override
                                                public void onFail(String message) {
                                                    APP.showToast(message);
                                                }

                                                @Override
                                                public void onSuccess(final FreeModeInfo info) {
                                                    IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The mode changes only when the returned status is
                                                            // 2 or 0; other statuses leave the current mode in
                                                            // place.
                                                            if (info != null && (info.getStatus() == 2 || info.getStatus() == 0)) {
                                                                FreeControl.getInstance().changeMode(info);
                                                            }
                                                        }
                                                    }, 500);
                                                }
                                            });
                                        } else {
                                            FreeEventTracker.clickCancel();
                                        }
                                    }
                                });
                                alert.showDialog(getCurrActivity(),
                                        string, "",
                                        APP.getString(R.string.btn_cancel), "", APP.getString(R.string.free_btn_restore), true, true);
                            }
                        });
                    } else {              //不可使用
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Uses float division before rounding up, so partial days count as
                                // whole: a remaining time of 90000 gives 90000 / 3600 / 24 = 1.04,
                                // shown as 2.
                                int days = (int) Math.ceil(info.remainingTime / 3600.0f / 24);

                                AlertDialogController alert = ((ActivityBase) getCurrActivity()).getAlertDialogController();
                                alert.showDialog(getCurrActivity(),
                                        String.format(APP.getString(R.string.free_wait_prompt), days),
                                        "", "", "", APP.getString(R.string.dialog_i_know), true, true);
                            }
                        });
                    }
                }
            }

            @Override
            public void onLoadFail() {

            }
        });
    }

    public static void tryFixAccount() {
        BaseLoginRequest.checkLoginStatus();
    }

    public static void unregisterReceiverLocalBroadCast(BroadcastReceiver mReceiver) {
        LocalBroadcastManager.getInstance(APP.getAppContext()).unregisterReceiver(mReceiver);
    }

    public static void updateAudioPlayEntry() {
        AudioPlayEntryUtils.refresh();
    }

    public static void updateAudioPlayEntry(int bookId, int chapterId) {
        AudioPlayEntryUtils.setPlayTarget(bookId, chapterId);
    }

    public static void updateAudioPlayEntry(boolean show, Bundle config) {
        AudioPlayEntryUtils.setBundleEntry(show, config);
    }

    public static void updateBook2First(String json) {
        // Parses the book from JSON, keeps the stored mClass for the same id and type when a row
        // exists, writes the book back, and moves it to the top of the order only when the shelf
        // sorts by time. Any parse or database error is logged and the update is skipped.
        try {
            BookItem book = JsonUtil2.toObject(json, BookItem.class);
            BookItem storedBook = DBAdapter.getInstance().queryBookID(book.mBookID, book.mType);
            if (storedBook != null) {
                book.mClass = storedBook.mClass;
            }
            DBAdapter.getInstance().updateBook(book);
            if (BookSHUtil.isTimeSort()) {
                DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }

    }

    public static void uploadIcon(ActivityBase act) {
        // Uploads the file found in the cache helper's directory, with the act activity passed
        // through to the upload call.
        String path = CacheFileHelper.getDirectory().toString();
        File mFile = CacheFileHelper.getFile(path);
        CacheFileHelper.upload(act, mFile, true);
    }

    public static Bitmap volleyGet(Context context, int resId) {
        return VolleyLoader.getInstance().get(context, resId);
    }

    /**
     * Shorthand for volleyGetWh with 0 for both size limits.
     */
    public static void volleyGet(IPluginVolleyLoaderListener listener, final String url, String key, Object... args) {
        volleyGetWh(listener, url, key, 0, 0, args);
    }

    public static void volleyGetWh(final IPluginVolleyLoaderListener listener,
                                   String url, final String key, int maxWidth, int maxHeight,
                                   final Object... args) {
        // Returns without loading when listener is null. Results are checked against key before
        // reaching the listener: errors only when the error's key matches, successes only for a
        // bitmap that is present and not recycled with a matching key. The caller's args are
        // passed back unchanged.
        if (listener == null) {
            return;
        }
        VolleyLoader.getInstance().get(url, key, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
                if (error != null && error.mCacheKey.equals(key)) {
                    listener.onFail(args);
                }
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                if (response.mBitmap == null || response.mBitmap.isRecycled()) {
                    return;
                }
                if (response.mCacheKey.equals(key)) {
                    listener.onSuccess(response.mBitmap, args);
                }

            }
        }, maxWidth, maxHeight);
    }

    /**
     * Defaults the size to 0 by 0 here and the bitmap config to ARGB_8888 in the next overload; a
     * null listener stops the call in the final one.
     */
    public static void volleyGetWh(ImageListener listener, String url, String key) {
        volleyGetWh(listener, url, key, 0, 0);
    }

    public static void volleyGetWh(ImageListener listener, String url, String key, int maxWidth, int maxHeight) {
        volleyGetWh(listener, url, key, maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
    }

    public static void volleyGetWh(ImageListener listener, String url, String key, int maxWidth, int maxHeight, Bitmap.Config config) {
        if (listener == null) {
            return;
        }
        VolleyLoader.getInstance().get(url, key, listener, maxWidth, maxHeight, config);
    }

    /**
     * The only instance method in the class, so callers need a PluginRely object; it returns the
     * application's shared Handler.
     */
    public Handler getAppHandler() {
        return IreaderApplication.getInstance().getHandler();
    }

    /**
     * Same server round trip as addToBookShelf(int). When isNote is true, NoToast = 1 is added to
     * Data.DownloadInfo in the returned command before it runs. If "Data" is missing,
     * getJSONObject throws and the add is reported as failed.
     */
    public static void addToBookShelf(final int bookId, final boolean isNote) {
        WebSession.pendingFlag = 0;
        HttpRequest httpRequest = new HttpRequest();
        String requestUrl = URL.URL_BOOKSHELF_DOWNLOAD_BOOK + String.valueOf(bookId);
        httpRequest.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int msgType, Object msgObj) {
                switch (msgType) {
                    case HTTP_EVENT_ON_ERROR:
                        BookJsHandler.notifyAddResult(bookId, false);
                        break;
                    case HTTP_EVENT_ON_FINISH_STRING:
                        if (msgObj != null) {
                            try {
                                String json = (String) msgObj;
                                JSONObject jsonObject = new JSONObject(json)
                                        .getJSONObject("command");
                                if (isNote) {
                                    JSONObject dataObject = jsonObject.getJSONObject("Data");
                                    if (dataObject != null) {
                                        JSONObject downloadInfo = dataObject.optJSONObject("DownloadInfo");
                                        if (downloadInfo != null) {
                                            downloadInfo.put("NoToast", 1);
                                        }
                                    }
                                }
                                jsonObject.put("jsonClientAddToBookshelfOnly", true);
                                WebActionHandler.bookHandler.handleCommand(jsonObject, false, false, false);
                            } catch (Exception e) {
                                BookJsHandler.notifyAddResult(bookId, false);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        httpRequest.doGet(URL.appendURLParam(requestUrl));
    }

    public static void addToBookShelf(final int bookId, String book) {
        // An empty command string falls back to fetching the command from the server by id.
        WebSession.pendingFlag = 0;
        try {
            if (StringUtil.isEmpty(book)) {
                addToBookShelf(bookId);
                return;
            }

            JSONObject json = new JSONObject(book);
            JSONObject Data = json.getJSONObject("Data");
            JSONObject downloadInfo = Data.getJSONObject("DownloadInfo");
            boolean isNote = BookJsHandler.isNoToast(downloadInfo);
            JSONObject catalog = Data.optJSONObject("bookCatalog");
            int type = downloadInfo.getInt("Type");
            boolean isFee = false;
            // Download types 2 and 5 go through the server when the command has no bookCatalog or
            // its bookType is 1. Other commands are marked jsonClientAddToBookshelfOnly and run
            // locally as given.
            if (type == 2 || type == 5) {
                isFee = (catalog == null || catalog.optInt("bookType") == 1);
            }
            if (isFee) {
                // A bookId of -1 means the id comes from DownloadInfo.FileId, which becomes 0 when
                // absent. The NoToast flag read from the command picks the overload, so the
                // fetched command carries it too.
                if (-1 == bookId) {
                    int fileId = downloadInfo.optInt("FileId");
                    if (isNote == true) {
                        addToBookShelf(fileId, isNote);
                    } else {
                        addToBookShelf(fileId);
                    }
                } else {
                    if (isNote == true) {
                        addToBookShelf(bookId, isNote);
                    } else {
                        addToBookShelf(bookId);
                    }
                }
            } else {
                json.put("jsonClientAddToBookshelfOnly", true);
                WebActionHandler.bookHandler.handleCommand(json, false, false, false);
            }
        } catch (JSONException e) {
            // Any JSON error in the supplied command, such as a missing Data or DownloadInfo,
            // falls back to the plain server fetch by bookId.
            LOG.E("log", e.getMessage());
            addToBookShelf(bookId);
        }
    }

    public static void clearRewardVideoParams(int bookId) {
    }

    public static void saveRewardVideoParams(int bookId, String bookName, String positionKey,
                                             int chapterCount, int chapterAll, int totalCount, int type, int chapterSum, int bookType) {
    }

    public static void saveRewardVideoParams(int bookId, String bookName, String positionKey,
                                             int chapterCount, int chapterAll, int totalCount, int type, int chapterSum, int bookType,
                                             int videoCount) {
    }

    public static abstract interface OnChapterLoadListener {
        public void onFinish(int requestType, int channelId, String bookName, List list);

        public void onError(Exception e);
    }

    public static abstract interface OnLoadBookInfoListener {
        public void onFinish(int requestType, int source, String bookName);

        public void onError(Exception e);
    }

    /**
     * 插件侧控件
     */
    public static class HttpChannelContainer {
        /**
         * Set to null by cancel, so a non-null value means the request has not been cancelled
         * through this handle.
         */
        public HttpRequest channel;

        /**
         * Private, so handles come only from PluginRely's request methods, which wrap the
         * HttpRequest they start.
         */
        private HttpChannelContainer(HttpRequest channel) {
            this.channel = channel;
        }

        /**
         * Cancels the request and drops the reference; a second call finds channel null and does
         * nothing.
         */
        public void cancel() {
            if (channel != null) {
                channel.cancel();
                channel = null;
            }
        }
    }


    /**
     * Receives the book id passed to order and the chapter id read from the AssetInfo result.
     */
    public static interface OnOrderListener {
        public void onSuccess(int bookId, int chapterId);

        public void onFail(int bookId, int chapterId);
    }

    /**
     * Gets the whole AssetInfo as a Bundle; order checks for this type first, so implementers
     * receive only the Bundle overloads from order.
     */
    public static interface OnBatchOrderListener extends OnOrderListener {
        public void onSuccess(int bookId, Bundle assetInfo);

        public void onFail(int bookId, Bundle assetInfo);
    }

    public static interface IPluginAddBook2BookListListener {
        public void onSuccess(int bookId);

        public void onError();
    }

    public static interface IPluginOnDialogEventListener {
        public void onCancel(Object obj);
    }

    public static interface IPluginShelfLongClickListener {
        public void onLongClick(int position);

        public void onLongClickStart(int position);
    }

    /**
     * Registered and removed through addDownloadStateCallback and removeDownloadStateCallback,
     * which pass it to BatchDownloaderManager.
     */
    public static abstract interface OnDownloadStateChangedListener {
        public void onStart(int albumId, int chapterId);

        public void onLoadTasker(int albumId, int chapterId);

        public void onWait(int albumId, int chapterId);

        public void onProgressChanged(int albumId, int chapterId, int percent);

        public void onCompleted(int albumId, int chapterId);

        public void onCancelFee(int albumId, int chapterId);

        public void onStop(int albumId, int chapterId);

        public void onError(int albumId, int chapterId, Exception e);
    }

    /**
     * Called by playStateCallback with Bundles made by ChapterBean.bean2Bundle, one Bundle per
     * listener per event.
     */
    public static abstract interface OnPlayStateChangedListener {

        public void loadPlayTasker(int bookId, int chapterId);

        public void loadFeeTasker(Bundle bundle);

        public void onPlayerStateChanged(Bundle bundle, int state);

        public void loadPlayTaskerFinish(Bundle bundle);

        public void onMediaParepared(Bundle bundle, int state);

        public void onMediaError(int what, int extra, Exception e);

        public void onBufferingProgressChanged(Bundle bundle, int percent);

        public void onPlayPositionChanged(Bundle bundle, int playSt);

        public void cancel(int bookId, int chapterId);

    }

    /**
     * clockTimer receives the elapsed value ClockTimer reports on each tick; clockTimerFinish
     * follows when the timer completes.
     */
    public static abstract interface ProxyAlarmClockCallback {

        public void clockTimer(long duration);

        public void clockTimerFinish();
    }

    /**
     * Receives AssetInfo results from ActionManager2 converted with AssetInfo.toBundle.
     */
    public static abstract interface ProxyVoiceActionCallback {

        public void onActionCancel(Bundle asset);

        public void onActionSuccess(Bundle asset);

        public void onActionFailed(Bundle asset);
    }

    /**
     * volleyGetWh calls onSuccess only with a present, non-recycled bitmap whose key matches, and
     * both methods receive the caller's args unchanged.
     */
    public static abstract interface IPluginVolleyLoaderListener {
        public void onFail(Object... args);

        public void onSuccess(Bitmap bmp, Object... args);
    }

    /**
     * args are the caller's extra arguments, except in getUrlString(int, ...), where the single
     * extra argument is the final request URL.
     */
    public static interface IPluginHttpListener {
        public <T> void onHttpEvent(int msgType, Object msgObj, Object... args);
    }

    public static interface IPluginHttpCacheListener {
        public <T> boolean isCacheAvailable(String cacheKey, Object... args);
    }

    public static interface IPluginDefaultFooterListener {

        /**
         * Event codes for onEvent; switchFreeMode compares against 11, the BUTTON_YES value.
         */
        public static final int BUTTON_YES = 11;
        public static final int BUTTON_CANCEL = 12;
        public static final int EVENT_CANCEL = 1;

        public void onEvent(int what, Object msg);
    }

    public static interface IPluginCompoundChangeListener {
        public void onCompoundChangeListener(View v, CharSequence contentView, int eventType, Object object, Object... args);
    }
}
