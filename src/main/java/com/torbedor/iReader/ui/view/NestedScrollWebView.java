package com.torbedor.iReader.ui.view;

import android.content.Context;

import com.torbedor.iReader.online.ui.ProgressWebView;

/**
 * ProgressWebView used inside OnlineCoverView; flagUseNestedWebview picks a nested-scrolling web
 * view inside it.
 */
public class NestedScrollWebView extends ProgressWebView {

    public NestedScrollWebView(Context context, boolean flagUseNestedWebview) {
        super(context, flagUseNestedWebview);
    }
}
