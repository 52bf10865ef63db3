/*
 * Bridges web pages and native app features in both directions. handleJsAction reads the "Enable"
 * field of a JSON message from page script and dispatches on it to dialogs, activities, plugins,
 * account and free-mode controllers, sometimes posting work to the application handler. The callJs
 * helpers go the other way, turning a function name and arguments into a javascript: URL loaded in
 * a WebView. Download progress travels as global broadcasts built by the two send methods, and
 * dispatchDownloadCallback routes received bundles to one of two shared handlers by their
 * DownloadType extra. Every member is static, so the handler instances are shared by all callers.
 */
package app.jsbridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.SwitchFreeModeAnimFragment;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import sync.model.BookRecord;

import app.util2.PackageUtil;
import app.util2.StringUtil;
import download.DownloadInfo2;
import app.freemode.FreeModeInfo;
import app.bookshelf.sign.BookshelfSignManager;
import app.plugin2.PluginLauncher;
import slide.SlideManager;
import app.uploadicon.AvatarFrameManager;
import app.uploadicon.CacheFileHelper;
import app.navigation.CloudHelper;
import web.WebNavigator;

import org.json.JSONObject;

public class WebActionHandler {

    public static long lastClickTime = 0;
    public static final long CLICK_DELAY_MS = 500;

    /**
     * The result is always the APK report base constant followed by "?macAddress=" and the device
     * MAC address from DeviceInfor.
     */
    public static final String buildApkReportUrl(final String url) {
        StringBuilder requestUrl = new StringBuilder(URL.URL_APKREPORT_DOWNLOAD_INFO);
        requestUrl.append("?macAddress=" + DeviceInfor.getLocalMacAddress());
        return requestUrl.toString();
    }

    /**
     * Single shared handler objects; dispatchDownloadCallback chooses between cloudHandler and
     * downloadHandler, so download events for every web view pass through these same instances.
     */
    public static final VoiceOrderHandler cloudHandler = new VoiceOrderHandler();
    public static final BookJsHandler bookHandler = new BookJsHandler();
    public static final DownloadJsBridge downloadHandler = new DownloadJsBridge();
    public static final AccountJsHandler movieHandler = new AccountJsHandler();

    public static void handleWebAction(final Activity activity, final WebView webView, final String url){}

    public static final void handleEmptyAction(final JSONObject jsonObject) {}

    /**
     * Calls the page's global clientUnClock function with no arguments by loading a javascript:
     * URL into the given view.
     */
    public static final void callClientUnClock(final WebView appView) {
        appView.loadUrl("javascript:clientUnClock()");
    }

    /**
     * An empty name loads nothing; otherwise the argument is placed inside single quotes as one
     * string literal, so jsName "onDone" and jsonCallBack "{}" load javascript:onDone('{}').
     */
    public static final void callJsWithArg(final WebView appView, final String jsName, final String jsonCallBack) {
        if (StringUtil.isEmpty(jsName)) {
            return;
        }
        appView.loadUrl("javascript:" + jsName + "('" + jsonCallBack + "')");
    }

    /**
     * Same shape as callJsWithArg but with a leading numeric argument written without quotes: name
     * "cb", type 2 and "ok" give javascript:cb(2,'ok').
     */
    public static final void callJsWithIntArg(final WebView appView, final String jsName, final int type, final String jsonCallBack) {
        if (StringUtil.isEmpty(jsName)) {
            return;
        }
        appView.loadUrl("javascript:" + jsName + "(" + type + ",'" + jsonCallBack + "')");

    }

    /**
     * Both arguments are quoted as strings, e.g. javascript:cb('1','done'), and the final script
     * is logged before it is loaded.
     */
    public static final void callJsWithTwoArgs(final WebView appView, final String jsName, final String type, final String callBack) {
        if (StringUtil.isEmpty(jsName)) {
            return;
        }
        String loadJs = "javascript:" + jsName + "('" + type + "','" + callBack + "')";
        LOG.I("LOG", "onJSCallBackServer:" + loadJs);
        appView.loadUrl(loadJs);
    }

    public static final void startActivityForUrl(final Activity activity, final String url, final Class<?> cls, final int request) {
        if (activity == null) {
            return;
        }
        // Building and starting the intent runs through runOnUiThread, so this may be called from
        // any thread; the target gets the URL under the "url" extra after URL.appendURLParam, and
        // its result returns to activity with the given request code.
        Runnable r = new Runnable() {
            public void run() {
                Intent in = new Intent();
                in.setClass(activity, cls);
                in.putExtra("url", URL.appendURLParam(url));
                activity.startActivityForResult(in, request);
            }
        };
        activity.runOnUiThread(r);
    }

    /**
     * Sends a book download event keyed by the integer "bookid" extra; the bundle has no
     * DownloadType, so dispatchDownloadCallback later reads 0 and routes it to cloudHandler.
     */
    public static final void sendDownloadBroadcast(final int bookId, final int downloadType, final float percent) {
        Bundle b = new Bundle();
        b.putInt("bookid", bookId);
        String broadCastName;
        // Maps status codes to action names; only Change carries a "percent" extra, and any code
        // not listed here, such as 0 or 5, falls to Cancel.
        switch (downloadType) {
        case -2:
            broadCastName = "com.torbedor.iReader.download.Start";
            break;
        case 1:
            broadCastName = "com.torbedor.iReader.download.Change";
            b.putFloat("percent", percent);
            break;
        case 2:
            broadCastName = "com.torbedor.iReader.download.Pause";
            break;
        case 3:
            broadCastName = "com.torbedor.iReader.download.Wait";
            break;
        case 4:
            broadCastName = "com.torbedor.iReader.download.Finish";
            break;
        case -1:
            broadCastName = "com.torbedor.iReader.download.Error";
            break;
        default:
            broadCastName = "com.torbedor.iReader.download.Cancel";
            break;

        }
        Intent intent = new Intent();
        intent.setAction(broadCastName);
        intent.putExtras(b);
        // Sent through the application context as an ordinary broadcast, not through
        // LocalBroadcastManager, so receivers registered only with the local manager do not see
        // it.
        APP.getAppContext().sendBroadcast(intent);
    }

    public static final void sendDownloadStatusBroadcast(DownloadInfo2 downloadInfo, int status) {
        String broadCastName;
        // Only file downloads of type 6 with non-null extras produce a broadcast; everything else
        // returns silently, as does a missing application context.
        if (downloadInfo == null || downloadInfo.extras == null || downloadInfo.fileType != 6) {
            return;
        }
        if (APP.getAppContext() == null)
            return;
        Bundle b = new Bundle();
        b.putInt("DownloadType", 1);// 区分，书籍：书籍ID-整型；非书籍：字符串-文件名
        // The download's string id goes under "FileName", the key used for non-book downloads.
        b.putString("FileName", downloadInfo.id);
        // Outer status 4 defers to the inner download status, 5 is a cancel that also carries the
        // package name from extras, and 3 or any other value becomes Error.
        switch (status) {
        case 4:
            // For example inner status 1 with progress 0.42 sends Change with percent 0.42, while
            // an inner status outside 0 to 4 sends Error.
            int downloadStatus = downloadInfo.downloadInfo.status;
            switch (downloadStatus) {
            case 0:
                broadCastName = "com.torbedor.iReader.download.Cancel";
                break;
            case 1:
                broadCastName = "com.torbedor.iReader.download.Change";
                b.putFloat("percent", (float) downloadInfo.downloadInfo.progress);
                break;
            case 2:
                broadCastName = "com.torbedor.iReader.download.Pause";
                break;
            case 3:
                broadCastName = "com.torbedor.iReader.download.Wait";
                break;
            case 4:
                broadCastName = "com.torbedor.iReader.download.Finish";
                break;
            default:
                broadCastName = "com.torbedor.iReader.download.Error";
                break;
            }
            break;
        case 5:
            broadCastName = "com.torbedor.iReader.download.Cancel";
            b.putString("PackageName", downloadInfo.extras.getPackageName());
            break;
        case 3:// 错误
            broadCastName = "com.torbedor.iReader.download.Error";
            // The error event carries the progress reached so far as "percent".
            b.putFloat("percent", (float) downloadInfo.downloadInfo.progress);
            break;
        default:
            broadCastName = "com.torbedor.iReader.download.Error";
            break;

        }
        Intent intent = new Intent();
        intent.setAction(broadCastName);
        intent.putExtras(b);
        APP.getAppContext().sendBroadcast(intent);
    }

    public static final void dispatchDownloadCallback(final CustomWebView webView, final String action, Bundle b) {
        if (webView == null || b == null) {
            return;
        }
        // Bundles built by sendDownloadStatusBroadcast carry DownloadType 1 and go to
        // downloadHandler; a missing key reads as 0, so book broadcasts from sendDownloadBroadcast
        // go to cloudHandler.
        if(b.getInt("DownloadType", 0) != 1){
            cloudHandler.onDownloadEvent(webView, action, b);
        }else{
            downloadHandler.onDownloadEvent(webView, action, b);
        }
    }

    /**
     * A null message is ignored; otherwise each branch handles one command, and unknown or missing
     * commands do nothing.
     */
    public static final void handleJsAction(final Activity activity, final AbsDownloadWebView webView, JSONObject json) {
        if (json == null) {
            return;
        }
        // A missing "Enable" becomes the empty string, which matches no branch; all command names
        // are compared ignoring case.
        final String action = json.optString("Enable", "");
        if (action.equalsIgnoreCase("exp")) {
        } else if (action.equalsIgnoreCase("app")) {// 跳转安装或下载
            // An installed package is launched directly; if it is absent, only install "1" with a
            // non-empty Url opens that URL in the browser, and any exception in this branch is
            // swallowed.
            try {
                final String packageName = json.optString("packageName", "");
                String install = json.optString("install", "");
                if (!TextUtils.isEmpty(packageName)) {
                    if (PackageUtil.isPackageInstalled(APP.getAppContext(), packageName)) {
                        PackageUtil.launchPackage(APP.getAppContext(), packageName);
                    } else if (install.equalsIgnoreCase("1")) { // 下载
                        String url = json.optString("Url", "");
                        if (TextUtils.isEmpty(url)) {
                            return;
                        }
                        APP.openURLByBrowser(url);
                    }
                }

            } catch (Exception e) {
            }
        } else if (action.equalsIgnoreCase("soft")) {
            WebNavigator.open(activity, URL.URL_MARKET, true);
        } else if (action.equalsIgnoreCase("lbs")) {
        } else if (action.equalsIgnoreCase("download")) {
            Plugin.startDownload(activity, null);
        } else if (action.equalsIgnoreCase("cloudshelf")) {
            CloudHelper.openCloudShelf(activity);
        } else if (action.equalsIgnoreCase("cloudnote")) {
            CloudHelper.openCloudNote(activity);
        } else if (action.equalsIgnoreCase("upfile")) {
            // The callback name is kept in a static field before upload is called, so a later
            // upfile message replaces the callback of an earlier one.
            CacheFileHelper.jsCallback = json.optString("Callback");
            CacheFileHelper.upload(activity, json.optString("uploadUrl"));
        } else if (action.equalsIgnoreCase("Experience")) {

        } else if (action.equalsIgnoreCase("telephone")) {
            try {
                // getJSONObject throws when "telephoneData" is missing or not an object, which
                // lands in the catch and shows the no-dialer toast.
                JSONObject mDialog = json.getJSONObject("telephoneData");
                final String phone = mDialog.optString("phone");
                APP.showDialog(APP.getString(R.string.movie_telphone), APP.getString(R.string.do_telephone), R.array.tel_alert_btn,
                        new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int which, Object message) {
                                // Only the OK button dials; the dial intent opens the dialer with
                                // the number filled in rather than placing the call.
                                if (which == IDefaultFooterListener.EVENT_OK) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_DIAL);
                                    intent.setData(Uri.parse("tel:" + phone));
                                    if (intent.resolveActivity(activity.getPackageManager()) != null) {// 防止手机上无拨号软件
                                        activity.startActivity(intent);
                                        Util.overridePendingTransition(activity, R.anim.push_left_in,
                                                R.anim.push_left_out);
                                    } else {
                                        APP.showToast(R.string.telphone_null);
                                    }
                                }
                            }
                        }, null);
            } catch (Exception e) {
                APP.showToast(R.string.telphone_null);
            }
        } else if (action.equalsIgnoreCase("timeout")) {
            try {
                // Timeouts reach the fragment only for a CustomWebView that has a fragment; other
                // views ignore the message.
                if (webView instanceof CustomWebView) {
                    JavascriptAction.WebFragment fragment = ((CustomWebView) webView).getFragment();
                    if (fragment != null)
                        fragment.onTimeout(true);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        } else if (action.equalsIgnoreCase("User")) {
            String actionType = json.optString("Action");
            if (!StringUtil.isEmptyNull(actionType)) {
                // Logout signs out first and then closes the hosting activity when there is one;
                // StatusChanges only refreshes the account display in the slide menu.
                if (actionType.equalsIgnoreCase("logout")) {
                    Account.getInstance().logout();
                    if (activity != null)
                        activity.finish();

                } else if (actionType.equalsIgnoreCase("StatusChanges")) {
                    SlideManager.getInstance().refreshAccountStatus();
                }
            }
        }else if(action.equalsIgnoreCase("search")){
            try {
                String actionType = json.optString("Action");
                if(StringUtil.isEmptyNull(actionType)){
                    return;
                }
                // Only the "result" action is handled: the raw Data string is forwarded to the
                // search plugin as "data" with action "searchResult" and request 4.
                if(actionType.equalsIgnoreCase("result")){
                    String data = json.optString("Data");
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "searchResult");
                    bundle.putString("data", data);
                    PluginFactory.launchSearchPlugin(activity, bundle, 4);
                }
            } catch (Exception e) {
                LOG.e(e);
            }

        }else if(action.equalsIgnoreCase("pageIdentify")){
            String actionType = json.optString("Action");
            if(StringUtil.isEmptyNull(actionType)){
                return;
            }
            if(actionType.equalsIgnoreCase("helpcenter")){
                if (activity != null) {
                    // Opening the help center is posted to the application handler, and a
                    // Throwable catch covers a view whose fragment is null.
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (webView != null && webView instanceof CustomWebView) {
                                    ((CustomWebView)webView).getFragment().openHelpCenter();
                                }
                            } catch (Throwable ex) {
                                LOG.e(ex);
                            }
                        }
                    });
                }
            }
        }
        else if (action.equalsIgnoreCase("Sign")) {
            // Sign-in is requested only when the page sends Signed true; false or a missing value
            // does nothing.
            if (json.optBoolean("Signed", false)) {
                BookshelfSignManager.getInstance().requestSignIfNeeded();
            }
        } else if (action.equalsIgnoreCase("Movie")) {
            try {
                JSONObject jsonObject = null;
                // Two message forms: with a MovieData object the current activity returns a result
                // and closes, and without it Action and Data open the movie screen.
                if ((jsonObject = json.optJSONObject("MovieData")) != null) {
                    Long cinemaId = jsonObject.optLong("cinemaid");
                    Long roomId = jsonObject.optLong("roomid");
                    Long scheduleId = jsonObject.optLong("mpid");
                    // optLong returns 0 for missing ids, so the three ids are attached only when
                    // all are positive; otherwise a plain RESULT_OK with no data is set before
                    // finishing.
                    if (cinemaId > 0 && roomId > 0 && scheduleId > 0) {
                        Intent data = new Intent();
                        data.putExtra("cinemaid", cinemaId);
                        data.putExtra("roomid", roomId);
                        data.putExtra("scheduleid", scheduleId);
                        activity.setResult(Activity.RESULT_OK, data);
                    } else {
                        activity.setResult(Activity.RESULT_OK);
                    }
                    activity.finish();
                    Util.overridePendingTransition(activity, R.anim.push_right_in, R.anim.push_right_out);
                }
                else {
                    String actionType = json.optString("Action");
                    String dataJson = json.optString("Data");
                    // Data must be a JSON object in string form; an empty or malformed string
                    // throws here and is logged by the Throwable catch.
                    jsonObject = new JSONObject(dataJson);
                    int cityId = jsonObject.optInt("cityId");
                    int movieId = jsonObject.optInt("movieId");
                    long cinemaId = jsonObject.optLong("cinemaId");
                    int roomId = jsonObject.optInt("roomId");
                    String scheduledId = jsonObject.optString("scheduledId");

                    // Season maps to page type 2, SeatSelection to 3, and any other action leaves
                    // -1.
                    int pageType = -1;
                    if(actionType.equalsIgnoreCase("Season")){
                        pageType = 2;
                    }else if(actionType.equalsIgnoreCase("SeatSelection")){
                        pageType = 3;
                    }
                    // The movie plugin is loaded before its activity class is looked up by name; a
                    // missing class throws and is logged by the catch.
                    PluginManager.loadDiffPlugin("pluginwebdiff_movie");
                    Class<?> temp = IreaderApplication.getInstance().getClassLoader().loadClass(
                            "com.torbedor.iReader.movie.ui.activity.MovieActivity");
                    Intent in = new Intent();
                    in.putExtra("movie_id", movieId);
                    in.putExtra("page_type", pageType);
                    in.putExtra("city_id", cityId);
                    in.putExtra("cinema_id", cinemaId);
                    in.putExtra("room_id", roomId);
                    in.putExtra("scheduele_id", scheduledId);
                    // The movie screen starts from the app's current activity, not the activity
                    // passed in.
                    in.setClass(APP.getCurrActivity(), temp);
                    APP.getCurrActivity().startActivity(in);
                    Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
                }

            } catch (Throwable e) {
                LOG.e(e);
            }
        }else if (action.equalsIgnoreCase("Location")) {
            String callback = json.optString("Callback");
            handleWebAction(activity, webView, callback);
        }
        else if (action.equalsIgnoreCase("AvatarFrame")) {
            // The raw AvatarFrameData string is handed on unparsed.
            String data = json.optString("AvatarFrameData");
            AvatarFrameManager.getInstance().saveFrameInfo(data);
        } else if (action.equalsIgnoreCase("getBookShelfIds")) {
            if(webView == null){
                return;
            }
            final String callBack = json.optString("Callback");
            // A null view returns before posting; the shelf id query runs in the posted runnable,
            // and its result is passed to the page callback as one quoted string argument.
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    String bookIds = DBAdapter.getInstance().getBookShelfIds();
                    String loadJs = "javascript:" + callBack + "('" + bookIds + "')";
                    webView.loadUrl(loadJs);
                }
            });
        }
        else if (action.equalsIgnoreCase("cloudNoteDetail")) {
            if (activity != null) {
                // Only the note book's id is filled in; the record is passed serialized under
                // "NoteBook" to the note list fragment, launched from the current activity with
                // request 5.
                BookRecord book = new BookRecord();
                book.id = json.optString("Id");
                Bundle b = new Bundle();
                b.putSerializable("NoteBook", book);
                PluginLauncher.launch(APP.getCurrActivity(), PluginLauncher.resolveFragment("BookNoteListFragment"), b, 5, false);
                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
            }
        }else if(action.equalsIgnoreCase("FreeMode")){
            json.optInt("status");
            JSONObject data = json.optJSONObject("ext");
            // Free ad settings are saved only when "ext" is an object, but the switch animation
            // and mode change below run either way.
            if(data != null){
                FreeModeInfo tempFreeMode = FreeModeInfo.parseFreeAdInfo(data);
                FreeControl.getInstance().saveFreeAdInfo(tempFreeMode);
            }
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    SwitchFreeModeAnimFragment.launch();
                }
            });
            // After 1000 ms the top cover fragment of an ActivityBase host closes without
            // animation; the mode change is then scheduled 5000 ms later, about 6000 ms after this
            // message.
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        if(activity != null && (activity instanceof ActivityBase)){
                            ((ActivityBase)activity).getCoverFragmentManager().getTopFragment().finishWithoutAnimation();
                        }
                    } catch (Throwable e) {
                        LOG.E("log", e.getMessage());
                    }
                    // This runs even when closing the fragment failed, because that failure is
                    // caught and only logged.
                    IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try{
                                FreeControl.getInstance().changeMode(1);
                            }catch(Throwable e){
                                LOG.E("log", e.getMessage());
                            }
                        }
                    }, 5000);
                }
            }, 1000);
        }
        else if(action.equalsIgnoreCase("FreeAd")){
            JSONObject data = json.optJSONObject("ext");
            // Settings are saved before the local broadcast is sent, and neither happens when
            // "ext" is missing.
            if(data != null){
                FreeModeInfo tempFreeMode = FreeModeInfo.parseFreeAdInfo(data);
                FreeControl.getInstance().saveFreeAdInfo(tempFreeMode);
                Intent intent = new Intent();
                intent.setAction("com.torbedor.iReader.free.FreeAdBroadCast");
                LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
            }
        }
        else if (action.equalsIgnoreCase("booklist")) {
            String type= json.optString("Action");
            // Unlike Enable, the Action value here is compared case-sensitively, so only exactly
            // "BookListDetail" opens the list named by Data's bookListId.
            if("BookListDetail".equals(type)){
                JSONObject data = json.optJSONObject("Data");
                if (data != null) {
                    String bookList= data.optString("bookListId");
                    PluginRely.startBookListDetail(activity,bookList);
                }
            }
        }
    }
	
}
