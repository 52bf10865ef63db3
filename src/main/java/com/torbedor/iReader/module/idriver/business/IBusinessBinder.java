/*
 * Declares the business-module calls: setup through init, exposure and click reporting keyed by a
 * URL or location string with an optional view, web-view and JavaScript hooks, fragment lifecycle
 * callbacks and SDK teardown. BusinessProxy implements it by forwarding each call to a bound
 * implementation when one exists.
 */
package com.torbedor.iReader.module.idriver.business;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import org.json.JSONObject;

public interface IBusinessBinder extends IBinder {
    void init(Context context, String adAppId);

    IReadWidget getReadWidget(Activity activity, ViewGroup viewGroup);

    void miaozhenJsExpose(JSONObject jsonResult);

    public void onVideoExpose(String url, View videoView, int expose);

    public void onExpose(String url, View videoView);

    public void onExpose(String url);

    public boolean processUrl(String url);

    void stop(String ugc);

    void onClick(String url);

    void terminateSDK();

    void setWebViewContainer(View webView, Bundle bundle);

    void onJSVideoExpose(String url, View view);

    void onJSExpose(String url, View view);

    void setLogState(boolean enableLog);

    void onPageFinish(String url);

    /**
     * Returns whether the action was handled; BusinessProxy reports false when nothing is bound.
     */
    boolean onJSAction(JavascriptAction action, String url, String callback);

    void onFragmentResume(BaseFragment baseFragment);

    void onFragmentDestroy(BaseFragment baseFragment);

    void onFragmentRefresh(BaseFragment baseFragment, String url);

    void onFragmentPause(BaseFragment baseFragment);
}
