/*
 * Shows the page named by the "url" extra in a pull-to-refresh ProgressWebView inside
 * onlineLayout. Its inner web view becomes the base class's webView, so the error overlay and
 * destroy handling apply to it. The back key first goes through the page's own history.
 */
package com.torbedor.iReader.online.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.chaozh.iReaderFree.R;

/**
 * 打开 intent 里 "url" 的网页页面：下拉刷新的 ProgressWebView 放在 onlineLayout 中，返回键先退网页历史。
 */
public class ActivityOnline extends ActivityOnlineBase {

    /**
     * 置位后，下一次页面开始或出错时清空历史（一次性）。
     */
    public static boolean needClearHistory;

    public ViewGroup onlineLayout;
    public ProgressWebView progressWebView;
    public String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before addView, because onlineLayout is only set here; a subclass that
        // overrides it has to set onlineLayout itself.
        initContentView();
        progressWebView = new ProgressWebView(this);
        onlineLayout.addView(progressWebView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView = progressWebView.getWebView();
        progressWebView.setOnRefreshListener(() -> refreshPage(false));
        Intent intent = getIntent();
        url = intent == null ? null : intent.getStringExtra("url");
        // With no intent or no "url", the screen closes at once and nothing is loaded.
        if (url == null) {
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    public void initContentView() {
        setContentView(R.layout.online);
        onlineLayout = findViewById(R.id.online_layout);
    }

    /**
     * isFromRetry 为 true 表示来自错误页的重试。
     */
    public void refreshPage(boolean isFromRetry) {
        if (webView == null) {
            return;
        }
        // A retry, or a view that has no URL yet, loads the original url again. Otherwise reload
        // repeats the page now shown, which can differ from url after in-page navigation.
        if (isFromRetry || webView.getUrl() == null) {
            webView.loadUrl(url);
        } else {
            webView.reload();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && progressWebView != null && progressWebView.handleBackPressed()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
