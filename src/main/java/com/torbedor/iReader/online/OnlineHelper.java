package com.torbedor.iReader.online;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;

import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.CustomWebView;

/**
 * 网页页面的消息助手: 在 HandlerMessageHelper 的通用处理 (等待框、支付结果 JSON getPayResultJson …) 之上,
 * 记住页面是否处于暂停 (mIsPause, 暂停时页面不响应标题栏点击), 返回键先关掉等待框。
 */
public class OnlineHelper<T> extends HandlerMessageHelper<T> {

    public CustomWebView mWebView;
    public volatile boolean mIsPause;

    public OnlineHelper(Activity activity, CustomWebView webView, Handler.Callback callback, T controler) {
        super(activity, callback, controler);
        mWebView = webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsPause = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsPause = true;
    }

    /**
     * true when the back key was used here: an open waiting box is closed first.
     */
    public boolean onBackPress() {
        Activity activity = getActivity();
        if (activity instanceof ActivityBase && ((ActivityBase) activity).isShowDialog()) {
            ((ActivityBase) activity).hideProgressDialog();
            return true;
        }
        return false;
    }

    /**
     * 多窗口下尺寸变化: 网页按新宽度重新排版。
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (mWebView != null) {
            mWebView.requestLayout();
        }
    }
}
