/*
 * WebView for online pages. init turns on JavaScript, DOM storage and wide-viewport layout, then
 * installs clients that turn loading callbacks into numbered events for OnWebViewEventListener: 1
 * start, 3 finish, 6 finish without error, 0 main-frame error, 4 title, 7 progress. Each time a
 * non-script URL is loaded or navigated to, the "iReaderJS" bridge is added or removed according
 * to needEnableJavascriptInterface. Page-level flags live here for callers; mHasError,
 * mRemoveCurrPage and mRegistOnResume are cleared on every page start. onDraw paints a thin bar
 * across the top while loading is under way.
 */
package com.torbedor.iReader.online.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;

import share.AutoPayHelper;

/**
 * 书城等在线页面用的 WebView：把加载过程转成 OnWebViewEventListener 事件（见该接口的事件码），
 * 只对自家域名的页面开放 js 接口，并记住页面通过 js 设置的返回/历史行为。
 */
public class CustomWebView extends AbsDownloadWebView {

    public static final String JS_INTERFACE_NAME = "iReaderJS";

    public OnWebViewEventListener mListener;
    public LoadUrlProcessor mLoadUrlProcessor;
    public JavascriptAction.JsActionListener mActionListener;
    public JavascriptAction mJavascriptAction;
    /**
     * Mirrors whether the bridge is currently attached; only setJavascriptInterfaceEnable writes
     * it.
     */
    public boolean mEnableJavascriptInterface;
    public boolean mIsNeedShowProgress = true;
    public boolean mIsCanGoBack = true;
    /**
     * One-shot flag: enableChlearHistory sets it, and the next onPageFinished consumes it.
     */
    public boolean mClearHistory;
    /**
     * True when the last loadUrl got an empty string or "about:blank"; resetEmptySkip clears it.
     */
    public boolean mEmptyLoad;
    public boolean mRemoveCurrPage;
    public boolean mRegistOnResume;
    /**
     * Set by main-frame errors and cleared on page start; it decides whether event 6 follows event
     * 3.
     */
    public boolean mHasError;
    /**
     * Last percent reported by the chrome client. onDraw shows the bar only for values strictly
     * between 0 and 100.
     */
    public int mProgress;
    public Paint mProgressPaint;

    /**
     * 页面跳转前交给外部决定：返回 true 表示已处理，WebView 不再加载。
     */
    public interface LoadUrlProcessor {
        boolean shouldOverrideUrlLoading(CustomWebView view, String url);
    }

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 只有本地页面和服务地址所在域名的页面才开放 js 接口。
     */
    public static boolean needEnableJavascriptInterface(String url) {
        // Null or empty input gives false.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (url.startsWith("file://") || url.startsWith("javascript:")) {
            return true;
        }
        // Only the host is compared, ignoring case, against the host of each non-empty base
        // address; scheme, port and path are not checked. A URL without a host, such as
        // "about:blank", gives false.
        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        String[] bases = {URL.URL_BASE_PHP, URL.URL_BASE_R, URL.URL_UC_BASE, URL.URL_UC_HTTPS_BASE, URL.URL_BASE_CPS,
                URL.URL_BASE_CLOUD};
        for (String base : bases) {
            if (!TextUtils.isEmpty(base) && host.equalsIgnoreCase(Uri.parse(base).getHost())) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void init(OnWebViewEventListener listener) {
        mListener = listener;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 签约后回到网页: ireader://...?jscallback= 或指向 ireader 的 intent: 地址, 结果交给页面
                if (url != null && url.startsWith(AutoPayHelper.SCHEME_IREADER + "://")) {
                    AutoPayHelper.handlePayCallback(Uri.parse(url), CustomWebView.this);
                    return true;
                }
                // Only intent: URLs containing ";scheme=" plus the ireader scheme plus ";" are
                // taken here. A parse failure is logged, and the URL is still consumed so the
                // WebView does not try to open it.
                if (url != null && url.startsWith("intent:") && url.contains(";scheme=" + AutoPayHelper.SCHEME_IREADER + ";")) {
                    try {
                        AutoPayHelper.handleIntentCallback(Intent.parseUri(url, Intent.URI_INTENT_SCHEME), CustomWebView.this);
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                    return true;
                }
                // The external processor is asked only after both pay callbacks; true from it
                // stops the WebView from loading.
                if (mLoadUrlProcessor != null && mLoadUrlProcessor.shouldOverrideUrlLoading(CustomWebView.this, url)) {
                    return true;
                }
                // 页内跳转同样只有站内页可用 js 接口
                setJavascriptInterfaceEnable(needEnableJavascriptInterface(url));
                // False lets the WebView load the URL itself, with the bridge state just set.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Resets per-page state so an error or flag from the previous page does not carry
                // into this one.
                mHasError = false;
                mRemoveCurrPage = false;
                mRegistOnResume = false;
                fireEvent(1, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Clearing after the page finishes lets the back list be emptied once the new page
                // is in place.
                if (mClearHistory) {
                    mClearHistory = false;
                    clearHistory();
                }
                fireEvent(3, url);
                // Event 6 fires only if no main-frame error came since page start. A main page
                // answering 404 yields 0, then 3, and no 6.
                if (!mHasError) {
                    fireEvent(6, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed images, scripts and other sub-resources are ignored. Only the main frame,
                // or a missing request, reports event 0 with the URL, or null.
                if (request == null || request.isForMainFrame()) {
                    mHasError = true;
                    fireEvent(0, request == null ? null : request.getUrl().toString());
                }
            }

            /** 主页面的 HTTP 错误(如 500)同样显示错误页 */
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only status codes of 400 and up count: 500 gives event 0, 304 does not.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) {
                    mHasError = true;
                    fireEvent(0, request.getUrl().toString());
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The percent is stored for onDraw, and the view is redrawn only if the bar is
                // shown. Event 7 with the Integer percent fires either way.
                mProgress = newProgress;
                if (mIsNeedShowProgress) {
                    invalidate();
                }
                fireEvent(7, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                fireEvent(4, title);
            }
        });
        // Sets the bridge for whatever URL the view already has. With no URL yet, the check
        // returns false and the bridge is removed.
        setJavascriptInterfaceEnable(needEnableJavascriptInterface(getUrl()));
    }

    /**
     * Without a listener, events are dropped.
     */
    public void fireEvent(int event, Object data) {
        if (mListener != null) {
            mListener.onWebViewEvent(this, event, data);
        }
    }

    @SuppressLint("JavascriptInterface")
    public void setJavascriptInterfaceEnable(boolean enable) {
        mEnableJavascriptInterface = enable;
        if (enable) {
            // One JavascriptAction is created lazily and reused across later enable calls.
            if (mJavascriptAction == null) {
                mJavascriptAction = new JavascriptAction(this);
            }
            addJavascriptInterface(mJavascriptAction, JS_INTERFACE_NAME);
        } else {
            removeJavascriptInterface(JS_INTERFACE_NAME);
        }
    }

    public boolean ismEnableJavascriptInterface() {
        return mEnableJavascriptInterface;
    }

    public void setLoadUrlProcesser(LoadUrlProcessor processor) {
        mLoadUrlProcessor = processor;
    }

    public void setShowImage(boolean show) {
        getSettings().setLoadsImagesAutomatically(show);
        getSettings().setBlockNetworkImage(!show);
    }

    public void setCacheMode(int cacheMode) {
        getSettings().setCacheMode(cacheMode);
    }

    public void setmIsNeedShowProgress(boolean need) {
        mIsNeedShowProgress = need;
        invalidate();
    }

    public void setFragment(JavascriptAction.JsActionListener listener) {
        mActionListener = listener;
    }

    public JavascriptAction.JsActionListener getActionListener() {
        return mActionListener;
    }

    /**
     * 承载本网页的 WebFragment（响应超时、帮助中心等页面命令），没有时为 null。
     */
    public WebFragment getFragment() {
        // Null when the action listener is absent or not a WebFragment.
        return mActionListener instanceof WebFragment ? (WebFragment) mActionListener : null;
    }

    @Override
    public void loadUrl(String url) {
        // javascript: URLs leave the bridge as it is, so a script runs with the current page's
        // setting.
        mEmptyLoad = TextUtils.isEmpty(url) || "about:blank".equals(url);
        if (!mEmptyLoad && !url.startsWith("javascript:")) {
            // 直接打开的页面同样只有站内页可用 js 接口
            setJavascriptInterfaceEnable(needEnableJavascriptInterface(url));
        }
        super.loadUrl(url);
    }

    /**
     * 与当前页相同的地址不再重复加载。
     */
    public void loadUrlNoFroce(String url) {
        // Empty input, or the address already shown, is a no-op; calling twice with one address
        // loads it once.
        if (TextUtils.isEmpty(url) || TextUtils.equals(url, getUrl())) {
            return;
        }
        loadUrl(url);
    }

    public void resetEmptySkip() {
        mEmptyLoad = false;
    }

    public boolean isEmptyLoad() {
        return mEmptyLoad;
    }

    /**
     * 下一次页面加载完成时清空历史。
     */
    public void enableChlearHistory() {
        mClearHistory = true;
    }

    public void setIsCanGoBack(boolean canGoBack) {
        mIsCanGoBack = canGoBack;
    }

    public boolean isCanGoBack() {
        return mIsCanGoBack;
    }

    public void setRemoveCurrPage(boolean remove) {
        mRemoveCurrPage = remove;
    }

    public boolean isRemoveCurrPage() {
        return mRemoveCurrPage;
    }

    public void setRegistOnResume(boolean regist) {
        mRegistOnResume = regist;
    }

    public boolean isRegistOnResume() {
        return mRegistOnResume;
    }

    /**
     * Plain substring test on the current URL, so "launch=inpage" anywhere in it, not only as a
     * query parameter, matches.
     */
    public boolean isLoadUrlInCurrentPage() {
        String url = getUrl();
        return url != null && url.contains("launch=inpage");
    }

    public boolean isLoadUrlInNewPage() {
        String url = getUrl();
        return url != null && url.contains("launch=newpage");
    }

    /**
     * 有历史可退时后退一页并返回 true。
     */
    public boolean back() {
        // mIsCanGoBack lets a page block history back even when the WebView has history.
        if (mIsCanGoBack && canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    /**
     * 外部手动跳转：先交给 LoadUrlProcessor，未处理时在本页加载。返回 true 表示已被外部处理。
     */
    public boolean shouldOverrideUrlLoading(CustomWebView view, String url) {
        // Unlike the client's override, this loads the URL in the given view when the processor
        // declines, then returns false.
        if (mLoadUrlProcessor != null && mLoadUrlProcessor.shouldOverrideUrlLoading(view, url)) {
            return true;
        }
        view.loadUrl(url);
        return false;
    }

    /**
     * 页面被回收前解除跟随本页滚动的容器监听，避免持有外层视图。
     */
    public void clearScrollContainersListener() {
        setOnScrollChangeListener(null);
    }

    public void smoothScrollToTop() {
        // Animates the "scrollY" property, and with it setScrollY, from the current offset to 0
        // over 200 ms.
        ObjectAnimator.ofInt(this, "scrollY", getScrollY(), 0).setDuration(200).start();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIsNeedShowProgress && mProgress > 0 && mProgress < 100) {
            if (mProgressPaint == null) {
                mProgressPaint = new Paint();
                mProgressPaint.setColor(0xFFE8554D);
            }
            // Drawn at the scroll offsets so the bar stays at the top of the visible area. For
            // example, a 1080 px wide view at 40% gets a bar 432 px long and 4 px tall.
            int top = getScrollY();
            canvas.drawRect(getScrollX(), top, getScrollX() + getWidth() * mProgress / 100f, top + 4, mProgressPaint);
        }
    }
}
