/*
 * Routes JSON commands from web pages, of the form {"Action":...,"Data":{...}}, to client
 * handlers. do_command parses the text and tries, in order, page settings for a CustomWebView, the
 * named handler commands, app download actions, and finally the generic WebActionHandler. The
 * first handler that claims the action ends the search, and action names are compared
 * case-insensitively.
 */
package com.torbedor.iReader.online;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;

import org.json.JSONObject;

import app.jsbridge.AccountJsHandler;
import app.jsbridge.WebActionHandler;
import share.AutoPayHelper;

/**
 * 网页与客户端之间的命令通道：页面通过 js 接口调用 do_command，传入形如
 * {"Action":"...","Data":{...}} 的 json；客户端内部也可以直接执行同样的命令。
 */
public class JavascriptAction {

    /**
     * 承载网页的页面（WebFragment）对网页命令的响应。
     */
    public interface JsActionListener {
        void setFullScreen(boolean fullScreen);

        void onCoverClosed();

        void notifyUpload(String errorCode, int retry);

        void updateCoverScroll(AbsDownloadWebView view, int id, int status);
    }

    /**
     * 能处理超时、帮助中心命令的宿主页面。
     */
    public interface WebFragment {
        void onTimeout(boolean timeout);

        void openHelpCenter();
    }

    /**
     * The view that commands act on. It is null when the object is built with the no-argument
     * constructor, and then handlePageCommand claims nothing.
     */
    public AbsDownloadWebView mWebView;

    public JavascriptAction() {
    }

    public JavascriptAction(AbsDownloadWebView webView) {
        mWebView = webView;
    }

    /**
     * Exposed to page scripts, so calls arrive on the WebView's JavaBridge thread rather than the
     * UI thread. Malformed JSON or any exception from a handler is logged, and the command is
     * dropped.
     */
    @JavascriptInterface
    public void do_command(String command) {
        try {
            JSONObject json = new JSONObject(command);
            String action = json.optString("Action", "");
            // Data may be absent, leaving data null. handleHandlerCommand then declines the
            // action, and the generic handler receives the whole json instead of Data.
            JSONObject data = json.optJSONObject("Data");
            if (handlePageCommand(action, data)) {
                return;
            }
            Activity activity = APP.getCurrActivity();
            if (handleHandlerCommand(activity, action, json, data)) {
                return;
            }
            if ("addSoft".equalsIgnoreCase(action) || "UseApp".equalsIgnoreCase(action)) {
                // 页面里的应用下载: 下载、进度回调注册、状态查询
                WebActionHandler.downloadHandler.dispatchAction(activity, mWebView, action, data);
                return;
            }
            WebActionHandler.handleJsAction(activity, mWebView, data != null ? data : json);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 交给 WebActionHandler 其余处理者的命令, 按它们读的字段分: download(Data.DownloadInfo) 下载书籍并加入书架;
     * order 订购(Data.albumId 为有声专辑, Data.DownloadInfo 为书籍), recharge 充值, signToPay 自动续费签约
     * (Data 中的 ChargingType、Charging); 账号命令与 AccountJsHandler 的方法同名, 读 Data。
     */
    public boolean handleHandlerCommand(Activity activity, String action, JSONObject json, JSONObject data) throws Exception {
        // Without Data none of these branches runs, so the action falls through to the later
        // handlers.
        if (data == null) {
            return false;
        }
        // A download command without a DownloadInfo key matches no branch and returns false.
        if ("download".equalsIgnoreCase(action) && data.has("DownloadInfo")) {
            // Receives the whole command json rather than Data, with the boolean flags passed as
            // fixed values.
            WebActionHandler.bookHandler.handleCommand(json, false, true, false);
        } else if ("order".equalsIgnoreCase(action) && data.has("albumId")) {
            WebActionHandler.cloudHandler.handleAlbumBuy(json);
        } else if ("order".equalsIgnoreCase(action)) {
            WebActionHandler.cloudHandler.doOrder(json);
        } else if ("recharge".equalsIgnoreCase(action)) {
            WebActionHandler.cloudHandler.recharge(data);
        } else if ("signToPay".equalsIgnoreCase(action)) {
            AutoPayHelper.startAutoPay(data);
        } else if ("bindPhone".equalsIgnoreCase(action)) {
            WebActionHandler.movieHandler.bindPhone(data);
        } else if ("saveLoginData".equalsIgnoreCase(action)) {
            WebActionHandler.movieHandler.saveLoginData(data);
        } else if ("autoRegister".equalsIgnoreCase(action)) {
            WebActionHandler.movieHandler.autoRegister(data);
        } else if ("changePassword".equalsIgnoreCase(action)) {
            WebActionHandler.movieHandler.changePassword(activity, data);
        } else if ("launchBindPhone".equalsIgnoreCase(action)) {
            WebActionHandler.movieHandler.launchBindPhone(activity, data);
        } else if ("startListening".equalsIgnoreCase(action)) {
            AccountJsHandler.startListening(activity, mWebView, data);
        } else {
            return false;
        }
        return true;
    }

    /**
     * 页面对自身行为的设置（返回时移除本页、onResume 回调），只对承载它的 CustomWebView 有效。
     */
    public boolean handlePageCommand(String action, JSONObject data) {
        // Other web views skip these settings, so the same actions go on to the later handlers.
        if (!(mWebView instanceof CustomWebView)) {
            return false;
        }
        CustomWebView webView = (CustomWebView) mWebView;
        if ("removeCurrPage".equalsIgnoreCase(action)) {
            webView.setRemoveCurrPage(true);
            return true;
        }
        if ("registOnResume".equalsIgnoreCase(action)) {
            webView.setRegistOnResume(true);
            return true;
        }
        // Requires an action listener; without one, fullScreen is not claimed here. A missing
        // enable flag reads as false, which turns full screen off.
        if ("fullScreen".equalsIgnoreCase(action) && webView.getActionListener() != null) {
            webView.getActionListener().setFullScreen(data != null && data.optBoolean("enable"));
            return true;
        }
        return false;
    }
}
