/*
 * Hosts one web page inside a stack of cover fragments. It builds an OnlineCoverView that holds a
 * title bar, a pull-to-refresh ProgressWebView and a CustomWebView, then loads the page named in
 * the arguments bundle, with an optional POST body and display flags. Links the page follows pass
 * through shouldOverrideUrl, which keeps them in this page, opens a new WebFragment or hands them
 * to a plugin. Results come back through handleMessage, onActivityResult, onFragmentResult and
 * javascript: calls into the page. Lifecycle methods move the shared download receiver to the
 * resumed page, report stay time and tear down the web view and the downloadHtml thread.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import androidx.collection.ArrayMap;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.fileDownload.apk.ApkReceiver;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.online.ui.OnlineCoverView;
import com.torbedor.iReader.online.ui.ProgressWebView;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.ui.view.NestedScrollWebView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TextMenu;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.uploadicon.ActivityUploadIconEdit;

import account.login.LaunchSource;

import app.core.AccountUrlHelper;
import app.download2.BookDownloadManager;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.cartoon.BookChargeInfo;
import app.pay.AutoBuyConfig;
import pay.AutoBuyInfo;
import app.plugin2.PluginLauncher;
import app.uploadicon.CacheFileHelper;
import app.util2.StringUtil;
import app.voice.AudioPlayEntryUtils;

import pay.Response2;
import web.WebNavigator;

import permission.PermissionUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * As UrlInterceptor it decides each navigation in shouldOverrideUrl. As JsActionListener and
 * JavascriptAction.WebFragment it receives page callbacks such as notifyUpload, onTimeout,
 * openHelpCenter, updateCoverScroll and setFullScreen.
 */
public class WebFragment extends BaseFragment implements ProgressWebView.UrlInterceptor, JavascriptAction.JsActionListener, JavascriptAction.WebFragment {
    public static final String KEY_URL = "url";
    public static final String KEY_POST_DATA = "postData";
    public static final String KEY_IS_SHOW_TITLE = "isShowTitle";
    public static final String KEY_LOCAL_CHAPTER_TAIL = "localChapterTail";
    public static final String KEY_IS_ENABLE_PULL = "isEnablePull";
    public static final String KEY_RIGHT_STR = "rightStr";
    public static final String KEY_HIDE_RIGHT_ICON = "hideRightIcon";
    public static final String KEY_IS_LOAD = "isload";
    public static final String KEY_IS_LOAD_ON_RESUME = "isloadOnResume";
    public static final String KEY_NEED_HANDLE_NVI_AGAIN_MSG = "needHandleNviAgainMsg";
    public static final String KEY_NEED_HANDLE_IMMERSIVE = "needHandleImmersive";
    public static final String KEY_LOAD_DATA_ON_VISIBLE = "loadDataOnVisible";

    /**
     * URL taken from the arguments in onCreateView, after the isShowTitle flag has been stripped
     * from it. It is also the fragment key from getKey and the target of reloads, and
     * setUrlAndLoad replaces it.
     */
    public String url;
    public boolean isPageFinished;
    /**
     * Last URL handed to loadPage, loadUrlCore or loadUrlWithPost. onUploadResult reloads it when
     * there is no JavaScript callback to call.
     */
    public String currentUrl;
    public CustomWebView webView;
    public TitleBar titleBar;
    public TextMenu textMenu;
    public OnlineCoverView coverView;
    public ProgressWebView progressWebView;
    // 可嵌套矫正的WebView
    public NestedScrollWebView nestedWebView;

    /**
     * When true, onResume skips the one-shot load of URL.URL_NAVI_BOOKBROWSER_2_ONLINE.
     */
    public boolean localChapterTail;
    public boolean showTitle = true;
    public boolean hideRightIcon;
    public String postData;
    /**
     * Set by each explicit load. The next event 0 or 3 from the web view clears it and wipes the
     * back history, so the page just loaded becomes the first history entry.
     */
    public boolean isLoading;
    public boolean needHandleNviAgainMsg = false;
    public boolean needHandleImmersive;
    /**
     * Set only after a non-empty URL was actually loaded. With loadDataOnVisible, onResume uses it
     * so the deferred first load runs once.
     */
    public boolean hasLoaded = false;
    public boolean isResumed = false;
    public boolean loadDataOnVisible;
    /**
     * Read from the arguments, and overridden by the saved state, which onSaveInstanceState always
     * writes as true.
     */
    public boolean isLoad; //首次是否加载连接
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    public final String typeOne = "1";
    public final String typeTwo = "2";
    /**
     * Thread and handler built by downloadHtml. Message 1 carries one download, and message 2
     * marks a pull-to-refresh so that DownloadCallback drops results that are already in flight.
     */
    public HandlerThread downloadThread;
    public Handler downloadHandler;
    public long beginTime = 0;// web 页的开始时间 统计使用, 和 startElapsed 时间单位不同意味着不能简单相减
    public long startElapsed = 0;// 进入 web 页的时间点 统计使用
    public String pageTitle;
    public boolean isLoginPending;
    /**
     * Set by an "&isClose=1" URL flag or the "isClose" argument. When true, the cover's event 1
     * calls finish() instead of the activity's back handling.
     */
    public boolean closeOnFinish = false;
    public BusinessProxy businessProxy = ProxyFactory.createProxy(BusinessProxy.class);
    /**
     * Passed along with the payment success and failure messages in onActivityResult, and set to
     * STATE_TWO when a "pay_result" extra arrives.
     */
    public int payResultCode;
    public int payExtra;
    /**
     * From the "access_net_state" argument. Together with the stored "access_net_dialog_show" flag
     * it decides whether the consent dialog is shown before the first load.
     */
    public boolean accessNetState;
    /**
     * Receives web view events by number. Events 0 and 3 set isPageFinished to false or true and,
     * after an explicit load, clear the history once. Event 4 carries the page title.
     */
    public OnWebViewEventListener webViewListener = new OnWebViewEventListener() {
        @Override
        public void onWebViewEvent(CustomWebView view, int event, Object data) {
            switch (event) {
                case 0:
                    isPageFinished = false;
                    if (isLoading) {
                        isLoading = false;
                        try {
                            // The web view call is wrapped so that a failure here cannot break
                            // event handling, and any Throwable is ignored.
                            webView.clearHistory();
                        } catch (Throwable e) {
                        }
                    }
                    break;
                case 3:
                    isPageFinished = true;
                    if (isLoading) {
                        isLoading = false;
                        try {
                            webView.clearHistory();
                        } catch (Throwable e) {
                        }
                    }
                    break;
                case 4:
                    // The title is kept even when it is not shown, because getPageName returns it
                    // for click statistics.
                    pageTitle = (String) data;
                    if (showTitle && !TextUtils.isEmpty(pageTitle)) {
                        // A title that contains the checked host text is not set, so the bar keeps
                        // its previous title.
                        if (!pageTitle.contains("torbedor.com")) {
                            titleBar.setTitle(pageTitle);
                        }
                    }
                    break;
            }

        }
    };

    /**
     * Shows the back arrow only when this fragment has a title bar and the cover view is not
     * currently being shown.
     */
    private void showNavigationIcon() {
        if (showTitle && getCoverFragmentManager() != null && !getCoverFragmentManager().isCoverViewShow()) {
            if (titleBar.getNavigationIcon() != null) {
                titleBar.getNavigationIcon().setVisible(true, true);
            }
        }
    }

    /**
     * Runs 20 ms later on the cover view's queue, giving the title bar set up in onCreateView time
     * to be applied before the navigation is updated. The null check guards the delayed run.
     */
    private void refreshCover() {
        coverView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (coverView != null) {
                    coverView.updateNavigation();
                }
            }
        }, 20);
    }

    /**
     * Asks for consent before loading. Footer event 12 finishes the fragment, and event 11 loads
     * url and stores false under "access_net_dialog_show", so onCreateView loads directly from
     * then on. The back key also finishes.
     */
    private void showNetworkDialog() {
        AlertDialogController getDialogController = new AlertDialogController();
        getDialogController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object info) {
                if (event == 12) {
                    finish();
                }
                boolean isOk = event == 11 ? true : false;
                if (isOk) {
                    loadUrlChecked(url);
                    SPHelperTemp.getInstance().setBoolean("access_net_dialog_show", false);
                }
            }
        });
        getDialogController.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                    return true;
                }
                return false;
            }
        });
        String content = "查看该内容需要访问网络，您是否同意？";
        // The two trailing false arguments are passed to showDialog unchanged. The buttons are
        // labelled reject and agree.
        getDialogController.showDialog(getActivity(), content, "声明", "拒绝", "同意", false, false);
    }

    /**
     * Reports only for URLs that contain both checked substrings. begintime is the fixed timestamp
     * from onCreate. staytime is elapsed milliseconds, for example with a start at 10,000 and a
     * destroy at 70,000 it is 60000.
     */
    private void reportStayEvent() {
        if (!TextUtils.isEmpty(url) && url.contains("mall.torbedor.com") && url.contains("pca=discovery")) {
            ArrayMap<String, String> param = new ArrayMap<String, String>();
            param.put("page_type", "e_reader");
            param.put("cli_res_type", "stay");
            param.put("begintime", String.valueOf(beginTime));
            param.put("staytime", String.valueOf(SystemClock.elapsedRealtime() - startElapsed));
            BEvent.showEvent(param, true, null);
        }
    }

    @Override
    public String getKey() {
        return url;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;
        switch (msg.what) {
            case CacheFileHelper.MSG_UPLOAD_SUCCESS:
                ret = true;
                APP.hideProgressDialog();
                // The toast is shown only when there is no page JavaScript callback, because
                // otherwise the page itself gets the result through onUploadResult.
                if (TextUtils.isEmpty(CacheFileHelper.jsCallback)) {
                    APP.showToast(APP.getString(R.string.upload_icon_msg_succ));
                }
                String picId = (String) msg.obj;
                // A null picture id becomes an empty string, so the JavaScript argument built in
                // onUploadResult is "('')" rather than "('null')".
                if (picId == null) picId = "";
                onUploadResult(picId);
                break;
            case 910030:
                // Handled only by fragments created with needHandleNviAgainMsg. A scrolled page
                // goes back to the top, and a page already at the top is reloaded from url.
                if (needHandleNviAgainMsg) {
                    ret = true;
                    if (webView.getScrollY() != 0) {
                        webView.smoothScrollToTop();
                    } else {
                        loadUrlChecked(url);
                    }
                }
                break;
            case AutoBuyConfig.MSG_CHARGE: // 整本下载的计费应答未购: 付费页打开它的订购地址(没有时是充值页), 付费后(结果 2)接着下载
                ret = true;
                BookChargeInfo charge = AutoBuyConfig.getInstance().getChargeInfo();
                // Request code 8451 brings the fee page's answer back to the 8451 branch of
                // onActivityResult. A missing charge info passes a null feeUrl.
                startActivityForResult(new Intent(getActivity(), ActivityFee.class).putExtra("feeUrl",
                        charge == null ? null : URL.appendURLParam(charge.orderUrl)), 8451);
                break;
            case 13: // 网页的绑定手机短信已发出: 本页打开结果地址
                ret = true;
                webView.loadUrl(URL.appendURLParam((String) msg.obj));
                break;
            case 16: // 网页的自动注册短信已发出: "查询地址|跳转地址", 查到登录数据后本页跳转
                ret = true;
                // split takes a regular expression, so the bar is escaped; unescaped it would
                // split between every character. The first part is queried, and the second is
                // loaded only after the login data from the reply has been accepted.
                final String[] urls = ((String) msg.obj).split("\\|");
                HttpRequest check = new HttpRequest();
                check.setListener(new HttpEventListener() {
                    @Override
                    public void onHttpEvent(AbstractHttpRequest request, int event, Object data) {
                        APP.hideProgressDialog();
                        if (event == 5 && Account.getInstance().setLoginData((String) data, false)) {
                            // The HTTP listener may run off the main thread, so the web view load
                            // is posted to the web view's own queue.
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl(URL.appendURLParam(urls[1]));
                                }
                            });
                        }
                    }
                });
                check.doGet(URL.appendURLParam(urls[0]));
                break;
            case 19: // 自动注册短信未发出
                ret = true;
                APP.hideProgressDialog();
                APP.showToast(R.string.tip_net_error);
                break;
            default:
                ret = false;
                break;
        }
        if (ret) {
            return ret;
        }
        return super.handleMessage(msg);
    }

    public ProgressWebView getProgressView() {
        return progressWebView;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return progressWebView != null ? progressWebView.asSwipeRefreshLayout() : null;
    }

    public TitleBar getTitleBarView() {
        return titleBar;
    }

    public String getCurrentUrl() {
        return this.currentUrl;
    }

    public NestedScrollWebView getNestedWebView() {
        return nestedWebView;
    }

    /**
     * Every branch runs inside one try block whose exceptions are dropped, so a malformed result
     * leaves the page unchanged. handlePluginResult runs before the request-code dispatch for
     * every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (data != null && data.getExtras() != null) {
                String action = data.getAction();
                // An action that starts with the payment package prefix is turned into app message
                // 614 for the success action and 615 for any other, carrying payResultCode and
                // payExtra.
                if (!StringUtil.isEmpty(action) && action.indexOf("com.alipay.android.app.pay") > -1) {
                    APP.sendMessage(action.equals("com.alipay.android.app.pay.ACTION_PAY_SUCCESS") ? 614 : 615, payResultCode, payExtra);
                } else if (!TextUtils.isEmpty(data.getExtras().getString("pay_result"))) {
                    String result = data.getExtras().getString("pay_result");
                    payResultCode = STATE_TWO;
                    result.equalsIgnoreCase("success");
                }
            }
            handlePluginResult(resultCode, data);
            // Result of the camera or picker intent. The picked file is either sent through
            // ActivityUploadIconEdit (request 187) or uploaded directly when no editing is needed.
            if (requestCode == CacheFileHelper.REQUEST_CAPTURE) {
                if (resultCode != Activity.RESULT_OK)
                    return;
                CacheFileHelper.takePicked(data);
                if (CacheFileHelper.needEdit) {
                    data = new Intent(APP.getCurrActivity(), ActivityUploadIconEdit.class);
                    data.putExtra("Album", CacheFileHelper.getCaptureFile());
                    startActivityForResult(data, 187);
                } else {
                    String path = CacheFileHelper.getFilePath(CacheFileHelper.getCaptureFile().toString());
                    CacheFileHelper.uploadIcon((ActivityBase) getActivity(), path, true);
                }

            } else if (requestCode == 187) {// 剪辑后返回
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Bundle bundle = data.getExtras();
                        String result = bundle.getString("upload_state");
                        onUploadResult(result);
                    } catch (Throwable throwable) {
                        LOG.E("log", throwable.getMessage());
                    }
                } else if (resultCode == ActivityUploadIconEdit.RESULT_RETAKE) {
                    PermissionUtils.checkCameraPermission(new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult(CacheFileHelper.getPickIntent(), CacheFileHelper.REQUEST_CAPTURE);
                        }
                    });
                }
            } else if (requestCode == 8454) {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    int emojiFeeId = data.getIntExtra("INTENT_KEY_EMOT_FEE_ID", -1);
                    String functName = "emojiOrderFinishToWeb";
                    // Passes the returned fee id, or -1 when the extra is missing, to the page's
                    // emojiOrderFinishToWeb function.
                    webView.loadUrl("javascript:" + functName + "(" + emojiFeeId + ")");
                }
            } else if (requestCode == 8457) {
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String callback = data.getExtras().getString("callback");
                    if (webView != null && !StringUtil.isEmptyNull(callback)) {
                        webView.loadUrl("javascript:" + callback + "()");
                    }
                }
            } else if (requestCode == 8451) {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    try {
                        Response2.setHandled(false);
                        Intent innerIntent = data;
                        // The fee page returns a URI whose query holds the next target in "url"
                        // and the origin in "ref". With ref "order" inside ActivityFee, the
                        // activity is closed with RESULT_OK. In other activities the order is
                        // restarted or the target is routed as a normal link.
                        Uri uri = Uri.parse(innerIntent.getStringExtra("data"));
                        String targeturl = uri.getQueryParameter("url");
                        if (!StringUtil.isEmptyNull(targeturl)) {
                            targeturl = URL.appendURLParamNoSign(targeturl);
                            String reff = uri.getQueryParameter("ref");
                            if (!StringUtil.isEmptyNull(reff) && TextUtils.equals(reff, "order")) {
                                if (getActivity() instanceof ActivityFee) {
                                    innerIntent = new Intent();
                                    innerIntent.putExtra("from_login", true);
                                    getActivity().setResult(Activity.RESULT_OK, null);
                                    Response2.setHandled(true);
                                    finishIfBlank();
                                } else {
                                    AutoBuyInfo buyInfo = AutoBuyConfig.getInstance().getBuyInfo();
                                    if (buyInfo != null) {
                                        buyInfo.startOrder(targeturl, buyInfo.getBookId(), buyInfo.getChapterId());
                                    } else {
                                        webView.shouldOverrideUrlLoading(webView, targeturl);
                                    }
                                }
                            } else
                                webView.shouldOverrideUrlLoading(webView, targeturl);
                        }
                    } catch (Exception e) {
                        LOG.E("log", e.getMessage());
                    }
                } else if (resultCode == 2) {
                    AutoBuyInfo buyInfo = AutoBuyConfig.getInstance().getBuyInfo();
                    BookDownloadManager.getInstance().startDownload(buyInfo.getBookId());
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    finishIfBlank();
                }
            } else if (requestCode == 28672) {
                Bundle bundle = data != null ? data.getExtras() : null;
                if (resultCode == Activity.RESULT_OK) {
                    if (isLoginPending) {
                        isLoginPending = false;
                        // 登录后进入电商入口
                        if (Account.getInstance().isLogin() && getCoverFragmentManager() != null) {
                            BaseFragment fragment = WebFragment.createWithUrl(URL.URL_ONLINE_SHOP_ENTRANCE + Account.getInstance().getUserName());
                            openFragment(fragment);
                        }
                        return;
                    }
                    String jsonAction = bundle == null ? "" : bundle.getString("data");
                    if (bundle != null) {
                        final String jsonActionData = jsonAction;
                        // A bundle without "data" still posts a call, with null, which
                        // handleJsonAction ignores.
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handleJsonAction(jsonActionData);
                            }
                        }, 300);
                    }
                } else {
                    isLoginPending = false;
                }
            } else if (requestCode == 36864 && webView != null) {
                webView.reload();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle args = getArguments();
        if (args != null) {
            // Read here, before onCreateView, and decides whether the first load waits for
            // onResume.
            loadDataOnVisible = args.getBoolean(KEY_LOAD_DATA_ON_VISIBLE, false);
        }
    }

    @Override
    public boolean onBackPress() {
        // A stored "backFun" script is run on every back press, before the helper and the web
        // history get their chance.
        String head = SPHelper.getInstance().getString("backFun", "");
        if (!StringUtil.isEmptyNull(head)) {
            webView.loadUrl("javascript:" + head);
        }
        boolean isHandle = ((OnlineHelper) mHelper).onBackPress();
        if (isHandle) {
            return true;
        }
        // The web view's history is used only when both the page allows going back and the
        // progress view reports the back press handled. Otherwise false lets the container pop the
        // fragment.
        if (webView.isCanGoBack() && progressWebView.handleBackPressed()) {
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (APP.isInMultiWindowMode) {
            ((OnlineHelper) mHelper).onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // beginTime and startElapsed use different clocks. Only startElapsed is subtracted from,
        // in reportStayEvent.
        beginTime = DATE.getFixedTimeStamp();
        startElapsed = SystemClock.elapsedRealtime();
    }

    @Override
    public HandlerMessageHelper onCreateHandlerMessager() {
        return new OnlineHelper<>(getActivity(), webView, this, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        boolean enablePullToRefresh = true;
        int useTopMeunNavi = 1;

        Bundle args = getArguments();
        if (args != null) {
            localChapterTail = args.getBoolean(KEY_LOCAL_CHAPTER_TAIL, false);
            showTitle = args.getBoolean(KEY_IS_SHOW_TITLE, true);
            needHandleNviAgainMsg = args.getBoolean(KEY_NEED_HANDLE_NVI_AGAIN_MSG, false);
            // Unlike the other flags, immersive padding defaults to true when the argument is
            // absent.
            needHandleImmersive = args.getBoolean(KEY_NEED_HANDLE_IMMERSIVE, true);
            enablePullToRefresh = args.getBoolean(KEY_IS_ENABLE_PULL, true);
            isLoad = args.getBoolean(KEY_IS_LOAD, true);

            url = args.getString(KEY_URL);
            accessNetState = args.getBoolean("access_net_state");
            // 传参 不显示标题 和 关闭按钮
            if (!TextUtils.isEmpty(url)) {
                // URL flags are read from the URL itself. "&isShowTitle=0" is removed before
                // loading, while "&isClose=1" stays. For example "p?a=1&isShowTitle=0&isClose=1"
                // loads as "p?a=1&isClose=1" with closeOnFinish true.
                if (url.contains("&isShowTitle=0")) {
                    url = url.replace("&isShowTitle=0", "");
                    useTopMeunNavi = 0;
                }
                if (url.contains("&isClose=1")) {
                    closeOnFinish = true;
                }
                if (!closeOnFinish) {
                    closeOnFinish = args.getBoolean("isClose", false);
                }
            }

            args.getString(KEY_RIGHT_STR);
            hideRightIcon = args.getBoolean(KEY_HIDE_RIGHT_ICON);
            postData = args.getString(KEY_POST_DATA);
            if (hideRightIcon == false) {

                // On the bookshelf, the right menu is hidden when this is the only fragment in the
                // cover stack.
                if (getActivity() instanceof ActivityBookShelf) {
                    hideRightIcon = getCoverFragmentManager().getFragmentCount() == 1;
                }
            }

        }
        // A restored fragment always loads, because onSaveInstanceState stores true here whatever
        // the arguments said.
        if (savedInstanceState != null) {
            isLoad = savedInstanceState.getBoolean(KEY_IS_LOAD, isLoad);
        }

        // The JavaScript interface is enabled per URL when the view is built. shouldOverrideUrl
        // switches it again for each later target.
        boolean enableJavascriptInterface = CustomWebView.needEnableJavascriptInterface(url);
        coverView = new OnlineCoverView(getActivity(), showTitle, closeOnFinish, enableJavascriptInterface);
        coverView.setWebViewListener(this);
        coverView.setEventListener(new CoverEventHandler());
        coverView.getProgressWebView().getWebView().resetEmptySkip();
        coverView.setWebViewMode(-1);
        coverView.setWebViewFlag(true);
        nestedWebView = coverView.getNestedWebView();
        progressWebView = coverView.getProgressWebView();
        progressWebView.setEventListener(webViewListener);
        progressWebView.setBackgroundColor(0xffffffff);
        progressWebView.setUrlInterceptor(this);
        progressWebView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the original URL. The "chromewebdata" data URL is reloaded as is, and
                // any other URL is requested again with postData when there is one.
                progressWebView.refreshEnabled = true;
                BEvent.event("pulldown_refresh");
                String url = webView.getOriginalUrl();
                if (!TextUtils.isEmpty(url)) {
                    webView.stopLoading();

                    if (url.contains("data:text/html,chromewebdata")) {
                        webView.reload();
                    } else {
                        if (!TextUtils.isEmpty(postData)) {
                            webView.postUrl(url, postData.getBytes());
                        } else {
                            webView.loadUrl(url);
                        }
                        // Queued downloads (message 1) are dropped, and message 2 stays queued
                        // behind any request in flight, so DownloadCallback discards that
                        // request's result.
                        if (downloadHandler != null) {
                            downloadHandler.removeMessages(1);
                            downloadHandler.sendEmptyMessage(2);
                        }
                    }
                }
                EventMapData eventData = new EventMapData();
                eventData.biz_type = "";
                eventData.page_type = "freq";
                eventData.page_name = getPageName();
                eventData.page_key = getKeyParam();
                eventData.cli_res_type = "pull";
                Util.clickEvent(eventData);
                // The local url here is the web view's original URL, not the field.
                businessProxy.onFragmentRefresh(WebFragment.this, url);
            }
        });
        if (!enablePullToRefresh) {
            progressWebView.disablePullRefresh();
        }
        webView = progressWebView.getWebView();
        webView.setmIsNeedShowProgress(false);//不显示bar
        webView.setFragment(this);

        if (showTitle) {
            titleBar = coverView.getTitleBar();
            // Inside this branch showTitle is true, so the title bar is always made visible here.
            titleBar.setVisibility(showTitle ? View.VISIBLE : View.GONE);
            titleBar.setImmersive(getIsImmersive());
            refreshCover();
            coverView.setMenuVisibility(hideRightIcon ? View.GONE : View.VISIBLE);
            AudioPlayEntryUtils.addView(coverView.getTrendsView());
        } else {
            if (getIsImmersive() && needHandleImmersive) {
                // Without a title bar the status bar would overlap the page in immersive mode, so
                // the cover is padded down by the status bar height.
                coverView.setPadding(coverView.getPaddingLeft(), coverView.getPaddingTop() + Util.getStatusBarHeight(), coverView.getPaddingRight(), coverView.getPaddingBottom());
            }
        }

        // The title bar is fetched for immersive handling even when showTitle is false, because
        // the "&isShowTitle=0" flag was found in the URL.
        if (useTopMeunNavi == 0) {
            titleBar = coverView.getTitleBar();
            if (titleBar != null) {
                titleBar.setImmersive(getIsImmersive());
            }
        }

        // The first load is decided once here. The consent dialog takes precedence. Otherwise the
        // page loads now unless loadDataOnVisible defers it to onResume, and a POST body selects
        // loadUrlWithPost.
        if (accessNetState && SPHelperTemp.getInstance().getBoolean("access_net_dialog_show", true)) { // 访问网络要弹框提示
            showNetworkDialog();
        } else if (isLoad && !loadDataOnVisible) {
            if (!TextUtils.isEmpty(postData)) {
                loadUrlWithPost(url, postData);
            }
            else {
                loadUrlChecked(url);
            }
        }

        if (showTitle) {
            // A home page gets the back icon with no left padding and no right menu.
            if (getArguments() != null && getArguments().getBoolean("isHomePage")) {
                titleBar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
                View contentBack = titleBar.getNavigation();
                contentBack.setPadding(0, contentBack.getPaddingTop(), contentBack.getPaddingRight(), contentBack.getPaddingBottom());
                coverView.setMenuVisibility(View.GONE);
            }
        }
        businessProxy.setWebViewContainer(coverView, args);
        return coverView;
    }

    /**
     * Builds a text menu whose label falls back to the bookshelf string. Clicks are ignored while
     * the helper is paused and on the bookshelf. A feedback label opens the feedback page, and
     * inside ActivityOnline the activity closes with result 4098.
     */
    private TextMenu createMenu(final String title) {
        return new TextMenu.Builder()
                .setText(TextUtils.isEmpty(title) ? getString(R.string.top_bookshelf) : title)
                .setTextColor(getResources().getColorStateList(R.color.bookshelf_icon_selector))
                .setClickListener(new Menu.OnMenuClickListener() {

                    @Override
                    public void onClick(View target) {
                        if (((OnlineHelper) mHelper).mIsPause) {
                            return;
                        }
                        if (!(getActivity() instanceof ActivityBookShelf)) {
                            if (TextUtils.equals(title, APP.getString(R.string.feedback_response))) {
                                BEvent.event("myFeedback");
                                openFragment(createWithUrl(URL.appendURLParam(URL.URL_MY_FEEDBACK)));
                            } else if (getActivity() instanceof ActivityOnline) {
                                getActivity().setResult(4098);
                                getActivity().finish();
                            }
                        }
                    }
                })
                .build();
    }

    /**
     * Only the URL is set, so every other flag takes its default in onCreateView.
     */
    public static WebFragment createWithUrl(String url) {
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        return newInstance(args);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always true, so that a recreated fragment loads its page even if it was first created
        // with isload false.
        outState.putBoolean(KEY_IS_LOAD, true);
    }

    /**
     * Stores "('" + picId + "')" for the page callback, for example "('abc')", then after 2 s
     * calls the stored JavaScript callback with it, or reloads currentUrl when no callback is set.
     */
    public void onUploadResult(String picId) {
        CacheFileHelper.jsCallbackArgs = "('" + picId + "')";
        ((ActivityBase) getActivity()).getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!TextUtils.isEmpty(CacheFileHelper.jsCallback)) {
                    loadPage("javascript:" + CacheFileHelper.jsCallback + CacheFileHelper.jsCallbackArgs);
                } else {
                    loadPage(currentUrl);
                }

            }
        }, 2000);

    }

    /**
     * Unlike loadUrlChecked, this does not reset empty-skip, set isLoading or update currentUrl,
     * so the history is not cleared after this load.
     */
    public void setUrlAndLoad(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        this.url = url;
        webView.loadUrl(url);
    }

    /**
     * Treats the page as blank when the title is empty or "about:blank", or equals the original
     * URL with its scheme removed. After 300 ms it pops history or finishes, so a page that only
     * redirected elsewhere does not stay behind.
     */
    public void finishIfBlank() {
        if (webView != null) {
            String title = webView.getTitle();
            if (StringUtil.isEmptyNull(title) || TextUtils.equals("about:blank", title)
                    || webView.getOriginalUrl().indexOf("//") > 0
                    && title.equals(webView.getOriginalUrl().substring(webView.getOriginalUrl().indexOf("//") + 2))) {
                Response2.setHandled(false);
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!onBackPress()) {
                            finishWithoutAnimation();
                        }
                    }
                }, 300);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A failure in the base class teardown is swallowed so that the web view below is still
        // destroyed.
        try {
            super.onDestroy();
        } catch (Exception e) {
        }
        if (showTitle) {
            AudioPlayEntryUtils.removeView(coverView.getTrendsView());
        }
        if (progressWebView != null) {
            progressWebView.stopLoadingAndRefresh();
        }
        try {
            // The web view is detached from its parent before destroy.
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();

        } catch (Throwable throwable) {
            LOG.E("log", throwable.getMessage());
        }
        // quit stops the download thread's looper. Messages still queued are not processed.
        if (downloadThread != null) {
            downloadThread.quit();
        }
        reportStayEvent();
        businessProxy.onFragmentDestroy(this);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        handlePluginResult(resultCode, data);
        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        // 下载广播只转给最上层的网页: 上面的新网页已接手时不解除
        if (DownloadReceiver.getInstance().webViewRef.get() == webView) {
            ApkReceiver.unregister(APP.getAppContext());
        }
        businessProxy.onFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // The deferred first load for loadDataOnVisible fragments. hasLoaded makes it run only
        // once, while reloadIfNeeded may reload an already loaded page.
        if (loadDataOnVisible) {
            reloadIfNeeded();
            if (!hasLoaded) {
                loadUrlChecked(url);
            }
        }
        if (webView != null) {
            String url = webView.getOriginalUrl();
            if (!TextUtils.isEmpty(url)) {
                if (!TextUtils.equals("about:blank", webView.getTitle())) {
                    // When the page's URL was tied to an account that has since changed, the page
                    // is replaced by the URL rebuilt for the current account, with the history
                    // cleared.
                    if (AccountUrlHelper.isAccountChanged(url)) {
                        String urlOther = AccountUrlHelper.refreshUrlForAccount(url);
                        AccountUrlHelper.removeUrl(url);
                        if (!TextUtils.isEmpty(urlOther)) {
                            webView.enableChlearHistory();
                            webView.loadUrlNoFroce(urlOther);
                        }
                    }
                }
            }
            // Pages that registered for resume get their onResume() JavaScript function called.
            if (webView.isRegistOnResume()) {
                webView.loadUrl("javascript:onResume()");
            }
        }
        // One-shot navigation request: the global URL is loaded into this page and then cleared so
        // that no other page loads it again.
        if (!TextUtils.isEmpty(URL.URL_NAVI_BOOKBROWSER_2_ONLINE) && !localChapterTail) {
            loadUrlChecked(URL.URL_NAVI_BOOKBROWSER_2_ONLINE);
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
        }
        int state = AutoBuyConfig.getInstance().getState();
        // Auto-buy states 9, 10 and 11 survive a resume, and any other state is reset.
        if (state != 11 && state != 9 && state != 10) {
            AutoBuyConfig.getInstance().reset();
        }

        // 下载广播(应用下载的进度与状态)转给本页, 先解除别的页面留下的注册
        ApkReceiver.unregister(APP.getAppContext());
        ApkReceiver.register(APP.getAppContext());
        DownloadReceiver.getInstance().setWebView(webView);
        businessProxy.onFragmentResume(this);
    }

    @Override
    public boolean canRecyle() {
        return false;
    }

    public CustomWebView getWebView() {
        return webView;
    }

    public OnlineCoverView getCoverViewInstance() {
        return coverView;
    }

    public String getPageName() {
        return pageTitle;
    }

    @Override
    public int getInputMode() {
        return 16;
    }

    @Override
    public boolean hasWebView() {
        return true;
    }

    public boolean fullScreen = false;

    /**
     * Returns the flag the page sets through setFullScreen.
     */
    public boolean isFullScreen2() {
        return fullScreen;
    }

    @Override
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /**
     * Marks the login as a shop login so that the 28672 result opens the shop entrance instead of
     * running a JSON action.
     */
    public void launchLogin() {
        isLoginPending = true;
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LaunchSource.OnlineShop);
        startActivityForResult(intent,
                28672);
        Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    /**
     * The click event is logged first. With no network type (-1) a toast is shown and nothing
     * opens, and without a logged-in user the login screen opens instead of the shop.
     */
    public void openShoppingCart() {
        ArrayMap<String, String> paramExt = new ArrayMap<String, String>();
        paramExt.put("pos", "online#" + 0);
        BEvent.event("shopping_cart", paramExt);

        String userName = Account.getInstance().getUserName();
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.online_net_error_tip);
            return;
        }

        if (!TextUtils.isEmpty(userName) && Account.getInstance().isLogin()) {
            openFragment(createWithUrl(URL.URL_ONLINE_SHOP_ENTRANCE
                    + userName));
        } else {
            launchLogin();
        }
    }

    /**
     * Reloads only when the web view's parent has more than two children.
     */
    public void reloadIfNeeded() {
        ViewGroup viewGroup = (ViewGroup) webView.getParent();
        if (viewGroup != null && viewGroup.getChildCount() > 2) {
            webView.reload();
        }
    }

    @Override
    public boolean shouldOverrideUrl(ProgressWebView progressWebView, String url) {
        // True when there is no web view or the current page is not blank by the same test as
        // finishIfBlank. PluginLauncher gets this as its first argument.
        boolean isLogiContainsAccout = webView == null || !StringUtil.isEmptyNull(webView.getTitle()) && !TextUtils.equals("about:blank", webView.getTitle())
                && (webView.getOriginalUrl().indexOf("//") > 0 ? !webView.getTitle().equals(webView.getOriginalUrl().substring(webView.getOriginalUrl().indexOf("//") + 2)) : true);
        if (PluginLauncher.launch(isLogiContainsAccout, getActivity(), url, null, false)) {
            finishIfBlank();
            return true;
        }
        CustomWebView customWebView = progressWebView.getWebView();
        if (progressWebView == null || customWebView == null)
            return false;
        try {
            boolean needEnableJavascriptInterface = CustomWebView.needEnableJavascriptInterface(url);
            // The JavaScript interface is switched to match the target URL before the page loads.
            if (customWebView.ismEnableJavascriptInterface() != needEnableJavascriptInterface) {
                customWebView.setJavascriptInterfaceEnable(needEnableJavascriptInterface);
            }
        } catch (Exception e) {
            CrashHandler.throwCustomCrash(e);
        }

        // The "clearhistory=1" query flag makes the web view clear its history.
        if (url.contains("clearhistory=1")) {
            customWebView.enableChlearHistory();
        }

        // Only link, image and unknown hit types are intercepted. Any other type, or a failed hit
        // test, returns false.
        WebView.HitTestResult result = null;
        try {
            result = customWebView.getHitTestResult();
        } catch (Throwable throwable) {
        }
        if (result == null)
            return false;
        int type = result.getType();
        String extra;
        if ((type == WebView.HitTestResult.SRC_ANCHOR_TYPE || type == WebView.HitTestResult.UNKNOWN_TYPE || type == WebView.HitTestResult.IMAGE_TYPE
                || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
            // The passed URL takes precedence, and the hit-test extra is used only when the URL is
            // empty.
            if (TextUtils.isEmpty(url)) {
                extra = customWebView.getHitTestResult().getExtra();
            } else {
                extra = url;
            }
        } else {
            return false;
        }
        if (!TextUtils.isEmpty(extra)) {
            if (customWebView.isEmptyLoad()) {
                return false;
            }

            // The "tab=gobackbookshelf" flag keeps the link in this page with its history cleared.
            boolean isHasTabGoBack = false; //  tab=gobackbookshelf：返回书架
            if (extra.contains("tab=gobackbookshelf")) {
                isHasTabGoBack = true;
            }

            // The "tab=gobacktopretab" flag turns off in-page going back for this web view.
            if (extra.contains("tab=gobacktopretab")) {
                customWebView.setIsCanGoBack(false);
            }

            // A link to the URL already shown is reloaded in place rather than stacked.
            if (extra.equals(customWebView.getUrl())) {
                customWebView.loadUrl(url);
                return true;
            }

            // "launch=inpage" keeps the link in this page, and "launch=newpage" always opens a new
            // WebFragment. Without either flag the web view's own current-page and new-page
            // settings decide.
            if (extra.contains("launch=inpage") || isHasTabGoBack) {
                // 当前页
                if (isHasTabGoBack) {
                    customWebView.clearHistory();
                }
                customWebView.resetEmptySkip();
                return false;
            } else {// 默认为新页
                if (extra.contains("launch=newpage")) {
                    BaseFragment fragment = WebFragment.createWithUrl(extra);
                    openFragment(fragment);
                    return true;
                }
            }

            // 动态调整当前页和新页，部分页面只能在当前页加载
            if (customWebView.isLoadUrlInCurrentPage()) {
                customWebView.resetEmptySkip();
                return false;
            } else if (customWebView.isLoadUrlInNewPage()
                    && getCoverFragmentManager().isEnableAddLayer()) {
                BaseFragment fragment = WebFragment.createWithUrl(extra);
                openFragment(fragment);
                return true;
            }

            customWebView.resetEmptySkip();
        }
        return false;
    }

    @Override
    public void onCoverClosed() {
        coverView.setMenuVisibility(View.GONE);
        coverView.removeTrendsView();
    }

    /**
     * Records the URL as currentUrl before loading, which is why onUploadResult can fall back to
     * it.
     */
    private void loadPage(String url) {
        currentUrl = url;
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * The index argument is not used, and the URL loads into this page.
     */
    public void openUrlAtIndex(String url, int index) {
        showNavigationIcon();
        loadUrlCore(url);
    }

    /**
     * Shared path for explicit loads: it resets empty-skip and sets isLoading so the history is
     * cleared once the load reports. A stored postData turns every such load into a POST.
     */
    public void loadUrlCore(String url) {
        currentUrl = url;
        isLoading = true;
        webView.resetEmptySkip();
        if (!TextUtils.isEmpty(postData)) {
            webView.postUrl(url, postData.getBytes());
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Empty URLs are ignored and leave hasLoaded false.
     */
    public void loadUrlChecked(String url) {
        if (!TextUtils.isEmpty(url)) {
            showNavigationIcon();
            loadUrlCore(url);
            hasLoaded = true;
        }
    }

    public void setCoverBarVisible(boolean visible) {
        coverView.setShadowVisible(visible);
    }

    public static WebFragment newInstance(Bundle args) {
        WebFragment fragment = new WebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * After pushing the new fragment, this page closes itself if it is blank.
     */
    public void openFragment(BaseFragment fragment) {
        getCoverFragmentManager().startFragment(fragment);
        finishIfBlank();
    }

    public class CoverEventHandler implements OnlineCoverView.CoverEventListener {
        public CoverEventHandler() {
        }

        @Override
        public void onEvent2(OnlineCoverView coverView, int event, Object arg) {
            switch (event) {
                case 1:
                    if (closeOnFinish) {
                        finish();
                    } else {
                        getActivity().onBackPressed();
                    }
                    break;
                case 2:
                    if (getActivity() instanceof ActivityBookShelf) {
                        getCoverFragmentManager().clearTop();
                    } else {
                        getActivity().finish();
                    }
                    break;
                case 4:
                    openShoppingCart();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns "" for an empty url, and null when the url has no "key" parameter or cannot be
     * parsed.
     */
    public String getKeyParam() {
        if (!TextUtils.isEmpty(url)) {
            String key = null;
            try {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    key = uri.getQueryParameter("key");
                }
            } catch (Throwable throwable) {
            }
            return key;
        }
        return "";
    }

    /**
     * JSON such as {"ActionType":"goUrl","Url":"u","NavIndex":"-1"} opens u through WebNavigator
     * in the current activity. Any other NavIndex loads u into this page, and a non-numeric one
     * throws NumberFormatException, which the catch absorbs.
     */
    private void handleJsonAction(String jsonAction) {
        if (jsonAction == null)
            return;
        try {
            JSONObject jsonObject = new JSONObject(jsonAction);
            String action = jsonObject.optString("ActionType", "");
            String url = jsonObject.optString("Url", "");
            String navIndex = jsonObject.optString("NavIndex", "0");
            final String MSG_INDEX = "-1";
            if (action.equalsIgnoreCase("goUrl") && !TextUtils.isEmpty(url)) {
                if (navIndex.equalsIgnoreCase(MSG_INDEX)) {
                    Activity act = APP.getCurrActivity();
                    if (act != null)
                        WebNavigator.open(act, url, false);
                } else {
                    openUrlAtIndex(url, Integer.parseInt(navIndex));
                }

            } else {
                String currentUrl = "";
                if (webView != null) {
                    currentUrl = webView.getOriginalUrl();
                }
                if (!TextUtils.isEmpty(currentUrl)) {
                    if (AccountUrlHelper.isAccountChanged(currentUrl)) {
                        String urlOther = AccountUrlHelper.refreshUrlForAccount(currentUrl);
                        AccountUrlHelper.removeUrl(currentUrl);
                        if (!TextUtils.isEmpty(urlOther)) {
                            webView.enableChlearHistory();
                            webView.loadUrl(urlOther);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notifyUpload(String erroCode, int retry) {
        // Forwards the upload request to this fragment's handler as message 910028, with the
        // string under "uploadUrl" and the number under "position".
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("uploadUrl", erroCode);
        bundle.putInt("position", retry);
        msg.what = 910028;
        msg.setData(bundle);
        getHandler().sendMessage(msg);
    }

    @Override
    public void onTimeout(boolean timeout) {
        if (timeout && progressWebView != null) {
            progressWebView.showErrorView();
        }
    }

    @Override
    public void openHelpCenter() {
        openFragment(createWithUrl(URL.URL_HELPER_CENTER));
    }

    @Override
    public void updateCoverScroll(AbsDownloadWebView view, int id, int status) {
        if (view != webView)
            return;
        final int copyId = id;
        final int copyStatus = status;
        coverView.postDelayed(new Runnable() {

            @Override
            public void run() {
                // 位 1：导航图标，位 2：菜单
                if ((copyId & 1) != 0) {
                    coverView.setNavigationIconVisible(copyStatus);
                }
                if ((copyId & 2) != 0) {
                    coverView.setMenuVisibility(copyStatus);
                }
            }
        }, 20);
    }

    /**
     * Without a body this is loadUrlChecked. With one it follows loadUrlCore's steps but always
     * POSTs the given data, not the postData field.
     */
    public void loadUrlWithPost(String url, String postData) {
        if (TextUtils.isEmpty(postData)) {
            loadUrlChecked(url);
        } else if (!TextUtils.isEmpty(url)) {
            showNavigationIcon();
            currentUrl = url;
            isLoading = true;
            webView.resetEmptySkip();
            webView.postUrl(url, postData.getBytes());
            hasLoaded = true;
        }
    }

    /**
     * Splits a comma-separated list and fetches each entry in order on one background thread.
     * "a,b,c" queues three message-1 requests with isEnd "0", "0" and "1", so the page can tell
     * which reply is last.
     */
    public void downloadHtml(String url) {
        if (TextUtils.isEmpty(url)) {
            return;

        }
        String[] testUrlArray = url.split(",");
        downloadThread = new HandlerThread("downloadHtml", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        downloadThread.start();
        downloadHandler = new Handler(downloadThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message 2 is only the refresh marker and starts no request.
                if (msg.what == 2) {
                    return;
                }
                Bundle data = msg.getData();
                HttpRequest httpRequest = new HttpRequest();
                String isEnd = data.getString("isEnd");
                String requestUrl = data.getString("url");
                DownloadCallback callback = new DownloadCallback(WebFragment.this, isEnd);
                httpRequest.setListener(callback);
                httpRequest.doGetSync(requestUrl);

            }
        };
        for (int i = 0; i < testUrlArray.length; i++) {
            Message msg = Message.obtain();
            msg.what = 1;
            Bundle data = new Bundle();
            data.putString("url", testUrlArray[i]);
            data.putString("isEnd", i == testUrlArray.length - 1 ? "1" : "0");
            msg.setData(data);
            downloadHandler.sendMessage(msg);

        }
    }

    /**
     * Holds the fragment weakly so that a pending download does not keep a closed page alive.
     * Results are posted to the main looper because the web view is used from there.
     */
    public static class DownloadCallback implements HttpEventListener {
        public final Handler mainHandler = new Handler(Looper.getMainLooper());
        public WeakReference<WebFragment> fragmentRef;
        public String isEnd;

        public DownloadCallback(WebFragment fragment, String isEnd) {
            fragmentRef = new WeakReference<WebFragment>(fragment);
            this.isEnd = isEnd;
        }

        @Override
        public void onHttpEvent(AbstractHttpRequest httpAction, int event, Object arg) {
            final Object data = arg;
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }
            Handler handler = fragmentRef.get().downloadHandler;
            // 下拉刷新后丢弃旧的结果
            if (handler == null || handler.hasMessages(2)) {
                return;
            }
            switch (event) {
                // Event 5 passes the escaped reply to setIntroCurrent with status '1'. Event 0
                // passes an empty string with status '0'. Both include the isEnd flag.
                case 5:
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().webView != null) {
                                fragmentRef.get().webView.loadUrl(
                                        "javascript:setIntroCurrent('" + escapeJsString(String.valueOf(data)) + "','1','" + isEnd + "')");
                            }
                        }
                    });
                    break;
                case 0:
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().webView != null) {
                                fragmentRef.get().webView.loadUrl("javascript:setIntroCurrent('','0','" + isEnd + "')");
                            }
                        }
                    });
                    break;

                default:
                    break;
            }

        }

    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    private void handlePluginResult(int resultCode, Intent data) {
        // Only result 910027 with action "op_finish" is handled. Refresh "1" reloads the page, and
        // "2" runs the returned callback as JavaScript.
        if (resultCode == 910027) {
            if (data == null)
                return;
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String actionName = bundle.getString("actionName");
                String refresh = bundle.getString("Refresh");
                if ("op_finish".equals(actionName) && "1".equals(refresh)) {
                    if (getWebView() != null) {
                        getWebView().reload();
                    }
                }

                if ("op_finish".equals(actionName) && "2".equals(refresh)) {
                    String callback = bundle.getString("callback");
                    if (getWebView() != null && !StringUtil.isEmptyNull(callback)) {
                        getWebView().loadUrl("javascript:" + callback);
                    }

                }
            }
        }
    }

}
