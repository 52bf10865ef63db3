// Stand-in for the JsBridge library (no registry serves it). A WebView with a small JS bridge of
// its own: the page calls window.AndroidBridge.send(handlerName, data, callbackId) and gets the
// answer through WebViewJavascriptBridge._handleResponse(callbackId, data); native calls reach
// the page through WebViewJavascriptBridge._handleMessageFromNative(handlerName, data, callbackId)
// and the page answers with window.AndroidBridge.response(callbackId, data).
package com.github.lzyzsd.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {

    private final Map<String, BridgeHandler> mHandlers = new HashMap<>();
    private final Map<String, CallBackFunction> mResponseCallbacks = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private BridgeHandler mDefaultHandler = new DefaultHandler();
    private long mUniqueId;

    public BridgeWebView(Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        // No bridge script is injected into the page. runJs therefore does nothing unless the page
        // defines window.WebViewJavascriptBridge itself, unlike the real library, which loads its
        // own bridge script when each page finishes loading.
        addJavascriptInterface(new JsInterface(), "AndroidBridge");
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            mHandlers.put(handlerName, handler);
        }
    }

    public BridgeHandler getDefaultHandler() {
        return mDefaultHandler;
    }

    public void setDefaultHandler(BridgeHandler handler) {
        mDefaultHandler = handler;
    }

    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        String callbackId = "";
        if (callBack != null) {
            callbackId = "native_cb_" + (++mUniqueId);
            mResponseCallbacks.put(callbackId, callBack);
        }
        // A call made before the page has its bridge object is dropped, not queued. The real
        // library holds such startup messages until the page is ready.
        runJs("WebViewJavascriptBridge._handleMessageFromNative(" + JSONObject.quote(handlerName) + ","
                + JSONObject.quote(data == null ? "" : data) + "," + JSONObject.quote(callbackId) + ")");
    }

    private void runJs(String script) {
        mMainHandler.post(() -> evaluateJavascript("if(window.WebViewJavascriptBridge){" + script + "}", null));
    }

    private class JsInterface {
        @JavascriptInterface
        public void send(String handlerName, String data, String callbackId) {
            mMainHandler.post(() -> {
                BridgeHandler handler = handlerName == null ? null : mHandlers.get(handlerName);
                if (handler == null) {
                    handler = mDefaultHandler;
                }
                if (handler == null) {
                    return;
                }
                handler.handler(data, responseData -> {
                    if (callbackId != null && callbackId.length() > 0) {
                        runJs("WebViewJavascriptBridge._handleResponse(" + JSONObject.quote(callbackId) + ","
                                + JSONObject.quote(responseData == null ? "" : responseData) + ")");
                    }
                });
            });
        }

        @JavascriptInterface
        public void response(String callbackId, String data) {
            mMainHandler.post(() -> {
                CallBackFunction function = mResponseCallbacks.remove(callbackId);
                if (function != null) {
                    function.onCallBack(data);
                }
            });
        }
    }
}
