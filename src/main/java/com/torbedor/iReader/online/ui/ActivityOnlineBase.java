/*
 * Base screen holding one CustomWebView. handlePageStart adds an error view with retry controls to
 * the web view's parent, and removeExtraView detaches it again. onDestroy stops and destroys the
 * web view. The error view is inflated once and reused on later calls.
 */
package com.torbedor.iReader.online.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.ui.ActivityBase;

/**
 * 承载一个 CustomWebView 的页面基类。加载出错时在网页上盖一层错误页（extraView，可点击重试），
 * 网页正常显示后再移除。
 */
public class ActivityOnlineBase extends ActivityBase {

    public CustomWebView webView;
    public View extraView;

    /**
     * 加载出错：在网页所在容器里盖上错误页。
     */
    public void handlePageStart() {
        // Nothing happens until a webView is set and attached to a ViewGroup, because the overlay
        // goes into that same parent.
        if (webView == null || !(webView.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (extraView == null) {
            extraView = View.inflate(this, R.layout.online_error, null);
            // The button and the image share one listener, which stops any current load and
            // reloads whatever page the web view now holds.
            View.OnClickListener retry = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView != null) {
                        webView.stopLoading();
                        webView.reload();
                    }
                }
            };
            View btn = extraView.findViewById(R.id.online_error_btn_retry);
            if (btn != null) {
                btn.setOnClickListener(retry);
            }
            View img = extraView.findViewById(R.id.online_error_img_retry);
            if (img != null) {
                img.setOnClickListener(retry);
            }
        }
        // A second call while the overlay is already in this parent adds nothing. If it sits in
        // another parent, it is moved here.
        if (extraView.getParent() == parent) {
            return;
        }
        if (extraView.getParent() != null) {
            ((ViewGroup) extraView.getParent()).removeView(extraView);
        }
        parent.addView(extraView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * 网页正常显示后移除错误页。
     */
    public void removeExtraView() {
        if (extraView != null && extraView.getParent() != null) {
            ((ViewGroup) extraView.getParent()).removeView(extraView);
        }
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
