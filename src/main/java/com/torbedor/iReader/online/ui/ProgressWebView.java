/*
 * Wraps a custom nested web view in a pull-to-refresh layout and turns its page-load events into
 * spinner and error-page changes. init builds the web view, registers this layout as the web
 * view's URL-load processor and hands it webViewListener. Each event is handled here first and
 * then forwarded to the outside eventListener. The error page is inflated once, added as an extra
 * child when a load fails, and taken away by a delayed task that showErrorView cancels. Decisions
 * on overriding a URL go to an optional UrlInterceptor.
 */
package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.os.Handler;
import android.support.extend.swipeRefreshLayout.NumbSwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.CustomNestWebView;

public class ProgressWebView extends NumbSwipeRefreshLayout implements
        CustomWebView.LoadUrlProcessor {

    public Context context;

    public CustomWebView webView;

    public OnWebViewEventListener eventListener;

    /**
     * Decides whether load-start events turn the spinner on; it is separate from setEnabled, which
     * only switches the swipe gesture.
     */
    public boolean refreshEnabled;

    /**
     * Inflated once by createErrorView and then reused for every later error.
     */
    public View errorView = null;

    public ClearCallback clearCallback;

    public UrlInterceptor urlInterceptor;

    /**
     * Read only by createWebView during init, so changing it after construction does not affect
     * the web view that already exists.
     */
    public boolean useNestWebView = true;


    public ProgressWebView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ProgressWebView(Context context, boolean useNestWebView) {
        super(context);
        this.context = context;
        this.useNestWebView = useNestWebView;
        init();
    }

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * createWebView must run first, because every later line uses webView.
     */
    private void init() {
        createWebView();
        refreshEnabled = true;
        setSwipeableChildren(webView);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setShowImage(true);

        // Field initializers such as webViewListener have already run when a constructor reaches
        // init, so a non-null listener is passed here.
        webView.init(webViewListener);
    }

    public OnWebViewEventListener webViewListener = new OnWebViewEventListener() {

        @Override
        public void onWebViewEvent(CustomWebView webView, int event, Object data) {
            // Event codes not listed fall to default and are only forwarded.
            switch (event) {
                case 3:
                    // The static flag shared with ActivityOnline is reset as soon as it is read,
                    // so history is cleared once each time the flag is set.
                    if (ActivityOnline.needClearHistory) {
                        ActivityOnline.needClearHistory = false;
                        ProgressWebView.this.webView.clearHistory();
                    }
                    if (isRefreshing()) {
                        // Posting puts the spinner stop on the view's message queue instead of
                        // changing it in the middle of event handling.
                        post(stopRefreshTask);
                    }
                    if (clearCallback != null) {
                        clearCallback.onCleared();
                    }
                    break;
                case 7:
                    // 加载进度
                    if ((Integer) data >= 100) {
                        postDelayed(stopRefreshTask, 500);
                    }
                    break;
                case 1:
                case 8:
                    // Turns the spinner on only when refreshEnabled is set and it is not already
                    // spinning, so repeated start events do nothing extra.
                    if (refreshEnabled && !isRefreshing()) {
                        setRefreshing(true);
                    }
                    break;
                case 5:
                    if (isRefreshing()) {
                        post(stopRefreshTask);
                    }
                    break;
                case 0:
                    // 加载出错，显示错误页
                    if (ActivityOnline.needClearHistory) {
                        ActivityOnline.needClearHistory = false;
                        ProgressWebView.this.webView.clearHistory();
                    }
                    if (isRefreshing()) {
                        post(stopRefreshTask);
                    }
                    // The error view is added after the spinner stop has been posted.
                    showErrorView();
                    break;

                case 6:
                    // Takes the error view away 200 ms later, unless a new error arrives first and
                    // showErrorView cancels the removal.
                    scheduleErrorViewRemoval();
                    break;

                default:
                    break;
            }

            // Every event is forwarded, including unhandled ones, and only after the internal
            // handling above.
            if (eventListener != null) {
                eventListener.onWebViewEvent(webView, event, data);
            }
        }
    };

    public OnWebViewEventListener getWebViewListener() {
        return webViewListener;
    }

    public void setEventListener(OnWebViewEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public CustomWebView getWebView() {
        return webView;
    }

    public SwipeRefreshLayout asSwipeRefreshLayout() {
        return this;
    }

    /**
     * Only blocks the swipe gesture; load events can still show the spinner while refreshEnabled
     * is true.
     */
    public void disablePullRefresh() {
        setEnabled(false);
    }

    public void enablePullRefresh() {
        setEnabled(true);
    }

    /**
     * Returns true when the press is used up. A press during a refresh only stops the spinner;
     * otherwise the web view goes back unless the current page is marked for removal, and a
     * successful back turns load spinners on again.
     */
    public boolean handleBackPressed() {
        // 正在刷新 不回退
        if (isRefreshing()) {
            setRefreshing(false);
            return true;
        }

        // 如果标记了 不在回退
        boolean canBack = !webView.isRemoveCurrPage() && webView.back();
        if (canBack) {
            setRefreshEnabled(true);
        }
        return canBack;
    }

    public void stopAndClearWebView() {
        webView.stopLoading();
        webView.clearView();
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void setCacheMode(int cacheMode) {
        webView.setCacheMode(cacheMode);
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
    }

    @Override
    public int getChildDrawingOrder(int childCount, int i) {
        // Clamps the superclass's order so the returned index never passes the last child.
        return Math.min(super.getChildDrawingOrder(childCount, i),
                childCount - 1);
    }

    public void scheduleErrorViewRemoval() {
        // getHandler gives null while the view is not attached, and then no removal is scheduled.
        Handler handler = getHandler();
        if (handler != null) {
            handler.postDelayed(removeErrorViewTask, 200);
        }
    }

    public Runnable stopRefreshTask = new Runnable() {
        @Override
        public void run() {
            setRefreshing(false);
        }
    };

    public Runnable removeErrorViewTask = new Runnable() {

        @Override
        public void run() {
            // The parent is this layout, since createWebView adds the web view here.
            ViewGroup parent = (ViewGroup) webView.getParent();

            if (parent == null) {
                return;
            }

            // The refresh indicator and the web view make two children, so a count above two is
            // taken to mean the error view is attached.
            if (parent.getChildCount() > 2) {
                parent.removeView(errorView);
            }
            parent.postInvalidate();
        }
    };

    public void createErrorView() {
        // Built only on the first call; later calls keep the same view and listeners.
        if (errorView == null) {
            errorView = View.inflate(context, R.layout.online_error, null);
            // Both retry controls share this listener, which stops any load in progress and
            // reloads the current page.
            OnClickListener onClickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    webView.stopLoading();
                    webView.reload();
                }
            };

            // If the retry controls are not found, the failure is logged and the error view is
            // kept without click handling.
            try {
                View img = errorView.findViewById(R.id.online_error_img_retry);
                errorView.findViewById(R.id.online_error_btn_retry).setOnClickListener(onClickListener);
                img.setOnClickListener(onClickListener);
            } catch (Throwable e) {
                LOG.e("initErrorPage", e);
            }
        }
    }

    public void createWebView() {
        setColorSchemeResources(R.color.color_common_text_accent);

        try {
            webView = new CustomNestWebView(context, useNestWebView);
        } catch (Throwable e) {
            webView = new CustomNestWebView(context, useNestWebView);
        }

        // The web view fills the whole layout.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(webView, lp);
        // Sends shouldOverrideUrlLoading back to this class, where the UrlInterceptor decides.
        webView.setLoadUrlProcesser(this);
    }

    public void showErrorView() {
        Handler handler = getHandler();
        if (handler != null) {
            // Cancels a pending removal so a removal scheduled earlier cannot take away this new
            // error page.
            handler.removeCallbacks(removeErrorViewTask);
        }
        // More than two children means the error view is already shown, which stops a second add.
        if (getChildCount() > 2) {
            return;
        }
        createErrorView();
        LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // A view can have only one parent, so it is detached first; otherwise addView throws
        // IllegalStateException.
        if (errorView.getParent() != null) {
            ((ViewGroup) errorView.getParent()).removeView(errorView);
        }

        addView(errorView, lp);
    }

    /**
     * Returns true only when a running spinner was stopped; it returns false for a null web view,
     * no refresh in progress, or an exception.
     */
    public boolean stopLoadingAndRefresh() {
        if (webView == null)
            return false;
        try {
            webView.stopLoading();
            if (isRefreshing()) {
                setRefreshing(false);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The error view is measured with the same specs and laid out at full size on every pass,
        // even when it is not attached.
        if (errorView != null) {
            errorView.measure(widthMeasureSpec, heightMeasureSpec);
            errorView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(CustomWebView view, String url) {
        // With no interceptor this returns false and the web view handles the URL itself.
        if (urlInterceptor != null) {
            return urlInterceptor.shouldOverrideUrl(this, url);
        }
        return false;
    }

    public void setUrlInterceptor(UrlInterceptor urlInterceptor) {
        this.urlInterceptor = urlInterceptor;
    }

    public void setClearCallback(ClearCallback clearCallback) {
        this.clearCallback = clearCallback;
    }

    public interface ClearCallback {
        void onCleared();
    }

    public interface UrlInterceptor {
        boolean shouldOverrideUrl(ProgressWebView progressWebView, String url);
    }

}
