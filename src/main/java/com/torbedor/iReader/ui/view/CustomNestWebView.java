package com.torbedor.iReader.ui.view;

import android.content.Context;

import com.torbedor.iReader.online.ui.CustomWebView;

/**
 * CustomWebView that can take part in nested scrolling (pull-to-refresh parents, collapsing
 * covers); useNest switches it on or off.
 */
public class CustomNestWebView extends CustomWebView {

    public CustomNestWebView(Context context, boolean useNest) {
        super(context);
        setNestedScrollingEnabled(useNest);
    }
}
