/*
 * Routes deep-link URIs to app actions by their path. handleUri first applies any nightmode query
 * value and then dispatches to a handler that opens a web page or plugin screen, opens a book,
 * adds a book to the shelf, switches a main or bookstore tab, or starts a search. The handlers
 * share query keys such as the trace id, from and page id. The detail, open-url, download and read
 * handlers report a named BEvent that carries the scheme version read from the app's manifest
 * meta-data. Tab switches are posted as Messages to APP's current handler, so they only take
 * effect when that handler exists.
 */
package app.bookshelf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;

import book.BookInfo;
import app.channel2.ChannelManager;
import app.plugin2.PluginLauncher;
import web.WebNavigator;

import java.util.HashMap;
import java.util.List;

public class SchemeRouter {
    /**
     * handleUri compares these exactly against Uri.getPath(); an empty path opens the default tab
     * instead.
     */
    public static final String PATH_READ_BOOK = "/readbook";
    public static final String PATH_SHOW_DETAIL = "/showdetail";
    public static final String PATH_OPEN_URL = "/openurl";
    public static final String PATH_DOWNLOAD_BOOK = "/downloadbook";
    public static final String PATH_MAIN_TAB = "/maintab";
    public static final String PATH_BOOK_TAB = "/booktab";
    public static final String PATH_SEARCH = "/search";

    public static final String PARAM_PVER = "pver";
    public static final String PARAM_FROM = "from";
    public static final String PARAM_TRACE_ID = "traceid";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_PAGE_ID = "pageid";
    public static final String PARAM_URL = "url";
    public static final String PARAM_BOOK_ID = "bookid";
    public static final String PARAM_CLOSE_BACK = "closeback";
    public static final String PARAM_BACK_FROM = "backfrom";

    public static final String PARAM_TAB_INDEX = "tabindex";
    public static final String PARAM_TAB_KEY = "tabkey";
    public static final String PARAM_CHANNEL_KEY = "channelkey";
    public static final String PARAM_KEYWORDS = "keywords";
    public static final String PARAM_NIGHT_MODE = "nightmode";
    /**
     * applyNightMode only recognises KEEP and ON, so any other value, such as 102 or 5, turns
     * night mode off.
     */
    public static final int NIGHT_MODE_KEEP = 100;
    public static final int NIGHT_MODE_ON = 101;
    public static final int NIGHT_MODE_OFF = 102;

    /**
     * isSchemeSupported matches these with equals, so the comparison is case-sensitive.
     */
    public static final String[] SCHEMES = {"ireaderplugin", "ireader"};

    /**
     * A result of -1 from Util.convertStr2Int becomes KEEP, so an explicit nightmode=-1 also
     * leaves the mode unchanged.
     */
    public static int getNightMode(Uri uri) {
        if (uri == null) {
            return NIGHT_MODE_KEEP;
        }

        int mode = Util.convertStr2Int(uri.getQueryParameter(PARAM_NIGHT_MODE));
        return mode != -1 ? mode : NIGHT_MODE_KEEP;
    }

    public static void applyNightMode(Uri uri) {
        if (uri == null) {
            return;
        }

        int mode = getNightMode(uri);
        ConfigChanger changer = new ConfigChanger();
        if (mode == NIGHT_MODE_KEEP) {
            return;
        } else if (mode == NIGHT_MODE_ON) {
            changer.enableNightMode(true, false);
        } else {
            changer.enableNightMode(false, false);
        }
    }

    /**
     * A URI with no path counts as a main-tab link, which matches handleUri opening the default
     * tab for an empty path.
     */
    public static boolean isMainTabUri(Uri uri) {
        String path = uri.getPath();
        return TextUtils.isEmpty(path) || PATH_MAIN_TAB.equals(path);
    }

    /**
     * Does nothing unless there is a channelkey and a current handler; ChannelManager turns the
     * key into a position that is carried in arg1.
     */
    public static void handleBookTab(Uri uri) {
        if (uri == null) {
            return;
        }

        String key = uri.getQueryParameter(PARAM_CHANNEL_KEY);
        if (!TextUtils.isEmpty(key) && APP.getCurrHandler() != null) {
            Message msg = Message.obtain();
            // switch to the bookstore channel given by key
            msg.what = 91004332;
            msg.arg1 = ChannelManager.getInstance().indexOfChannel(key);
            APP.getCurrHandler().sendMessage(msg);
        }
    }

    /**
     * The type parameter chooses the target. For example, type=2 gives reqType 2 and launches
     * "<plugin id>/ClubDetailFragment?id=<bookid>&name=&reqType=2". A missing, zero or unparsable
     * type keeps reqType 0 and opens the online detail URL with tracking values appended. An empty
     * bookid means nothing opens and no event is sent.
     */
    public static void handleShowDetail(Uri uri) {
        String bookId = uri.getQueryParameter(PARAM_BOOK_ID);
        String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
        String from = uri.getQueryParameter(PARAM_FROM);
        String pageId = uri.getQueryParameter(PARAM_PAGE_ID);
        String type = uri.getQueryParameter(PARAM_TYPE);
        boolean isClose = uri.getBooleanQueryParameter(PARAM_CLOSE_BACK, false);
        boolean isBack = uri.getBooleanQueryParameter(PARAM_BACK_FROM, false);

        int reqType = 0;
        if (!TextUtils.isEmpty(type)) {
            try {
                reqType = Integer.parseInt(type);
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        if (!TextUtils.isEmpty(bookId)) {
            if (reqType > 0) {
                try {
                    StringBuffer result = new StringBuffer(PluginLauncher.getPluginId("pluginwebdiff_bookstore"));
                    result.append("/ClubDetailFragment?id=" + bookId).append("&name=");
                    result.append("&reqType=" + type);
                    // Any exception from building or launching is printed and swallowed, so the
                    // event below is still reported.
                    PluginLauncher.launchPlugin(APP.getCurrActivity(), result.toString(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                WebNavigator.open(
                        appendParams(traceId, from, pageId, URL.URL_BOOK_ONLINE_DETAIL3 + bookId),
                        isClose, isBack, from, false);
            }
            // The event stores the raw query values, so absent parameters go in as null entries.
            HashMap<String, String> args = new HashMap<String, String>();
            args.put("bookid", bookId);
            args.put("traceId", traceId);
            args.put("from", from);
            args.put("pageid", pageId);
            args.put("schemeVersion", getSchemeVersion());
            BEvent.event("scm_detail", args);
        }
    }

    /**
     * If the url is present and neither closeback nor backfrom is set, the page opens in the
     * current activity. Otherwise the flags and from go to the other WebNavigator.open overload.
     * The event is sent in both cases.
     */
    public static void handleOpenUrl(Uri uri) {
        String url = uri.getQueryParameter(PARAM_URL);
        String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
        String from = uri.getQueryParameter(PARAM_FROM);
        String pageId = uri.getQueryParameter(PARAM_PAGE_ID);
        // Tracking values are added before the branch, so both open paths receive the extended
        // URL.
        url = appendParams(traceId, from, pageId, url);

        boolean isClose = uri.getBooleanQueryParameter(PARAM_CLOSE_BACK, false);
        boolean isBack = uri.getBooleanQueryParameter(PARAM_BACK_FROM, false);
        if (!TextUtils.isEmpty(url) && !isClose && !isBack) {
            WebNavigator.open(APP.getCurrActivity(), url);
        } else {
            WebNavigator.open(url, isClose, isBack, from, false);
        }

        HashMap<String, String> args = new HashMap<String, String>();
        args.put("traceId", traceId);
        args.put("from", from);
        args.put("pageid", pageId);
        args.put("schemeVersion", getSchemeVersion());
        BEvent.event("scm_bkstore", args);
    }

    /**
     * When Device.getNetType() returns -1, the net-error toast is shown and the method returns
     * before it reports or adds anything.
     */
    public static void handleDownloadBook(Uri uri) {
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }

        String bookId = uri.getQueryParameter(PARAM_BOOK_ID);
        String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
        String from = uri.getQueryParameter(PARAM_FROM);
        String pageId = uri.getQueryParameter(PARAM_PAGE_ID);
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("traceId", traceId);
        args.put("from", from);
        args.put("bookid", bookId);
        args.put("pageid", pageId);
        args.put("schemeVersion", getSchemeVersion());
        // The event is reported before the book id is checked, so a link with no bookid or a
        // non-numeric one is still counted.
        BEvent.event("scm_dlbook", args);

        if (!TextUtils.isEmpty(bookId)) {
            try {
                // A non-numeric bookid makes parseInt throw; the failure is logged and the shelf
                // is left unchanged.
                PluginRely.addToBookShelf(Integer.parseInt(bookId));
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /**
     * tabindex takes priority over tabkey; for example, tabindex=2 posts arg1 2. A non-numeric
     * index is ignored and arg1 stays 0, the first tab, and the message is still sent.
     */
    public static void handleMainTab(Uri uri) {
        if (uri == null) {
            return;
        }
        String tabIndex = uri.getQueryParameter(PARAM_TAB_INDEX);
        String tabKey = uri.getQueryParameter(PARAM_TAB_KEY);
        Message msg = Message.obtain();
        // switch the main tab to arg1
        msg.what = 1028756;

        if (!TextUtils.isEmpty(tabIndex)) {
            try {
                msg.arg1 = Integer.valueOf(tabIndex);
            } catch (NumberFormatException e) {
            }
        } else if (!TextUtils.isEmpty(tabKey)) {
            // MainTabConfig maps the key to a tab id and then maps that id to a position.
            msg.arg1 = MainTabConfig.getTabPosition(MainTabConfig.tabNameToId(tabKey));
        }
        if (APP.getCurrHandler() != null) {
            APP.getCurrHandler().sendMessage(msg);
        }
    }

    /**
     * The whole method runs inside one try. A missing or non-numeric bookid makes Integer.valueOf
     * throw before anything opens, the failure is only logged, and no event is sent.
     */
    public static void handleReadBook(Uri uri) {
        try {
            String bookId = uri.getQueryParameter(SchemeRouter.PARAM_BOOK_ID);
            String traceId = uri.getQueryParameter(SchemeRouter.PARAM_TRACE_ID);
            String from = uri.getQueryParameter(SchemeRouter.PARAM_FROM);
            String pageId = uri.getQueryParameter(SchemeRouter.PARAM_PAGE_ID);
            String type = uri.getQueryParameter(SchemeRouter.PARAM_TYPE);

            int id = Integer.valueOf(bookId);
            int reqType = 0;
            if (!TextUtils.isEmpty(type)) {
                try {
                    reqType = Integer.parseInt(type);
                } catch (Exception e2) {
                    LOG.e(e2);
                }
            }

            String source = appendParams(traceId, from, pageId, URL.URL_BUTTONINFO + "?bid=" + bookId);
            // A book found by CloudSyncManager plays through the plugin's ClubPlayerFragment with
            // its stored reqType, album id and file path, and the type parameter is ignored.
            // Otherwise BookOpener opens the book by id with the parsed reqType and a source URL
            // built from URL_BUTTONINFO.
            BookInfo book = CloudSyncManager.getInstance().findBook(bookId);
            if (book != null) {
                // This Intent only gathers the extras; its target activity is never started, and
                // only getExtras() reaches the plugin.
                Intent intent = new Intent(APP.getCurrActivity(), ClubPlayerActivity.class);
                intent.putExtra("reqType", book.reqType);
                intent.putExtra("albumId", book.albumId);
                intent.putExtra("plugin_version", 0);
                intent.putExtra("FilePath", book.filePath);
                PluginLauncher.launchPlugin(APP.getCurrActivity(), PluginLauncher.getPluginId("pluginwebdiff_bookstore") + "/ClubPlayerFragment", intent.getExtras());
            } else {
                BookOpener.openBook(id, reqType, source, true);
            }

            HashMap<String, String> args = new HashMap<String, String>();
            args.put("traceId", traceId);
            args.put("from", from);
            args.put("bookid", bookId);
            args.put("pageid", pageId);
            args.put("schemeVersion", getSchemeVersion());
            BEvent.event("scm_rdbook", args);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Night mode changes before dispatch, so it takes effect even when the path matches no branch
     * and nothing else happens. Paths compare exactly, so "/ReadBook" or a trailing slash matches
     * nothing.
     */
    public static void handleUri(Uri uri) {
        if (uri == null) {
            return;
        }
        applyNightMode(uri);
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            openDefaultTab();
        } else if (path.equals(PATH_OPEN_URL)) {
            handleOpenUrl(uri);
        } else if (path.equals(PATH_SHOW_DETAIL)) {
            handleShowDetail(uri);
        } else if (path.equals(PATH_DOWNLOAD_BOOK)) {
            handleDownloadBook(uri);
        } else if (path.equals(PATH_MAIN_TAB)) {
            handleMainTab(uri);
        } else if (path.equals(PATH_BOOK_TAB)) {
            handleBookTab(uri);
        } else if (path.equals(PATH_SEARCH)) {
            handleSearch(uri);
        } else if (path.equals(PATH_READ_BOOK)) {
            handleReadBook(uri);
        }
    }

    /**
     * Passes the keywords as search_key, possibly null, with jumpSource 6 to the search plugin.
     * The current activity is cast to ActivityBase, so it must be one.
     */
    public static void handleSearch(Uri uri) {
        if (uri == null) {
            return;
        }
        String keywords = uri.getQueryParameter(PARAM_KEYWORDS);
        Bundle data = new Bundle();
        data.putInt("jumpSource", 6);
        data.putString("search_key", keywords);
        PluginLauncher.launchPlugin((ActivityBase) APP.getCurrActivity(), PluginLauncher.getPluginId("pluginweb_search"), data);
    }

    /**
     * Appends appkey (taken from the from value), traceid and pageid in that order, each only when
     * non-empty and always prefixed with '&'. For example, "detail?id=7" with from "push" and
     * pageId "3" becomes "detail?id=7&appkey=push&pageid=3".
     */
    public static String appendParams(String traceId, String from, String pageId, String url) {
        if (!TextUtils.isEmpty(from)) {
            url = url + "&appkey=" + from;
        }
        if (!TextUtils.isEmpty(traceId)) {
            url = url + "&traceid=" + traceId;
        }
        if (!TextUtils.isEmpty(pageId)) {
            url = url + "&pageid=" + pageId;
        }
        return url;
    }

    /**
     * Posts the same message as handleMainTab with arg1 0; the message is dropped when there is no
     * current handler.
     */
    public static void openDefaultTab() {
        Message msg = Message.obtain();
        // switch the main tab to the first one
        msg.what = 1028756;
        msg.arg1 = 0;
        if (APP.getCurrHandler() != null) {
            APP.getCurrHandler().sendMessage(msg);
        }
    }

    /**
     * 是否可以响应scheme event
     */
    public static boolean hasResolver(String action) {
        // Queries the PackageManager, with no flags, for activities that accept an Intent carrying
        // only this action; one or more matches gives true.
        List<ResolveInfo> list = APP.getAppContext().getPackageManager()
                .queryIntentActivities(new Intent(action), 0);
        if (list != null && list.size() > 0) {
            return true;
        }
        return false;
    }

    public static boolean isSchemeSupported(String scheme) {
        // A null or empty scheme is rejected before the loop.
        if (TextUtils.isEmpty(scheme)) {
            return false;
        }
        for (int i = 0; i < SCHEMES.length; i++) {
            if (SCHEMES[i].equals(scheme)) {
                return true;
            }
        }
        return false;
    }

    public static String getSchemeVersion() {
        // Returns the schemeVersion meta-data as text, so a missing key or unreadable package info
        // gives "-1".
        return getMetaDataInt(APP.getAppContext().getPackageName(), "schemeVersion") + "";
    }

    public static int getMetaDataInt(String pkgName, String key) {
        try {
            // Reads the named package's application meta-data. It returns -1 when there is no
            // meta-data bundle, the key is absent, or the package is not found, in which case the
            // error is also logged.
            Bundle meta = APP.getAppContext().getPackageManager()
                    .getApplicationInfo(pkgName, PackageManager.GET_META_DATA).metaData;
            if (meta != null && meta.containsKey(key)) {
                // Bundle.getInt returns 0 when the key holds a value that is not an int.
                return meta.getInt(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.E("getMetaDataBundle", e.getMessage(), e);
        }
        return -1;
    }

}
