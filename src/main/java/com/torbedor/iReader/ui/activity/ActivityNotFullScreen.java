/*
 * Reuses the container's page loading. It then resizes the window to full width and content
 * height, anchored to the bottom of the screen, and plays a slide-out-to-bottom animation on every
 * close.
 */
package com.torbedor.iReader.ui.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;

import com.chaozh.iReaderFree.R;

/**
 * 非全屏打开的页面(参数 BUNDLE_KEY_NOT_FULLSCREEN): 贴在屏幕底部, 从底部滑入滑出
 */
public class ActivityNotFullScreen extends ActivityContainer {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void finish() {
        super.finish();
        // This has to come right after super.finish to replace the exit animation; the 0 means no
        // enter animation for the screen revealed underneath.
        overridePendingTransition(0, R.anim.slide_out_bottom_500);
    }
}
