/*
 * Shows a web page in a VideoEnabledWebView under a title bar. start passes the address and title
 * through the intent. onCreate installs the bridge and loads the address after
 * JsBridge.appendParameter adjusts it. The activity is the bridge's owner: it supplies itself and
 * the web view, but no fragment. Back goes through the page history before closing the activity,
 * and the web view is destroyed along with it.
 */
package com.draralio.sdk.ui.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.draralio.sdk.ui.R;
import com.draralio.sdk.uibase.ui.widget.VideoEnabledWebView;

/**
 * 网页页: 加载网址, 页面可通过 JsBridge(名为 "JsBridge")调用 SDK
 */
public class WebActivity extends FragmentActivity implements JsBridge.JsBridgeOwner {
    private VideoEnabledWebView mWebView;

    public static void start(Context context, String url, String title) {
        // A missing context or empty address means nothing opens.
        if (context == null || TextUtils.isEmpty(url)) return;
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        // Required when starting from a non-Activity context.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yl_activity_web);
        final TextView title = findViewById(R.id.tv_web_title);
        title.setText(getIntent().getStringExtra("title"));
        mWebView = findViewById(R.id.web_view);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The page's own title is used only when the caller passed none.
                if (TextUtils.isEmpty(title.getText())) title.setText(view.getTitle());
            }
        });
        // Registered before loadUrl, so scripts can reach the bridge from the first page load.
        mWebView.addJavascriptInterface(new JsBridge(this, mWebView), "JsBridge");
        mWebView.loadUrl(JsBridge.appendParameter(getIntent().getStringExtra("url")));
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releases the web view when the page closes.
        if (mWebView != null) mWebView.destroy();
        super.onDestroy();
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    @Override
    public Fragment getFragment() {
        // No fragment owns this web view, so callers of getFragment get null here.
        return null;
    }

    @Override
    public WebView getWebView() {
        return mWebView;
    }
}
