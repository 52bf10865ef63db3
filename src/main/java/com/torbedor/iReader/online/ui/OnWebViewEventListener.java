package com.torbedor.iReader.online.ui;

/**
 * Events a CustomWebView reports: 0 load error, 1 page started, 3 page finished, 4 title (data is
 * the String), 5 load stopped, 6 page shown without error, 7 progress (data is the Integer
 * percent), 8 reload requested.
 */
public interface OnWebViewEventListener {
    void onWebViewEvent(CustomWebView webView, int event, Object data);
}
