/*
 * Adapts KsAdSDK to the ThirdEngine contract. init sets up the SDK once. onRequest validates the
 * bottom config and asks KSRequestManager for a request that matches the config and the ad name.
 * Later render and lifecycle calls go to that stored request. Each onRequest replaces the stored
 * request, and onDestroy clears it so that later calls do nothing.
 */
package com.draralio.sdk.ksadlib;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.SdkConfig;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdEngine;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

/**
 * 快手联盟接入: 按打底配置经 KSRequestManager 选出请求; 同一时间只持有最新的一个请求
 */
public class KSEngine extends ThirdEngine {

    private ThirdRequest request;

    @Override
    public void init(Context context, String appId) {
        // Skipped when the SDK is already initialized or no app id is configured.
        if (!KsAdSDK.isInitialized() && !TextUtils.isEmpty(appId)) {
            KsAdSDK.init(context.getApplicationContext(), new SdkConfig.Builder().appId(appId).build());
        }
    }

    @Override
    public void onRequest(YLInnerAdListener listener, AdBottom adBottom, YLAdEntity adEntity,
                          YLAdConstants.AdName adName, Context context) {
        if (adBottom == null || TextUtils.isEmpty(adBottom.getPsid())) {
            // Error code 1004 is used for every failure here. This first case takes getAlli() from
            // adEntity, because adBottom may be the null value that failed the check.
            if (listener != null) listener.onError(adEntity.getAlli(), adEntity, 1004, "ks params illegal!");
            return;
        }
        // The request is chosen from both the bottom config and the ad name; a null result means
        // no request type matches them.
        request = KSRequestManager.getInstance().getRequest(adBottom, adName);
        if (request == null) {
            if (listener != null) listener.onError(adBottom.getAlli(), adEntity, 1004, "ks type is error!");
            return;
        }
        request.request(listener, adBottom, adEntity, adName, context);
    }

    @Override
    public void onPause(AdBottom adBottom) {
        if (request != null) request.onPause(adBottom);
    }

    @Override
    public void onResume(AdBottom adBottom) {
        if (request != null) request.onResume(adBottom);
    }

    @Override
    public void onRender(AdBottom adBottom, ViewGroup container, YLInnerAdListener listener) {
        if (request != null) request.onRender(adBottom, container, listener);
    }

    @Override
    public void onDestroy(AdBottom adBottom) {
        if (request != null) request.onDestroy(adBottom);
        // Set to null even when it already was, so a destroyed engine ignores further pause,
        // resume and render calls.
        request = null;
    }
}
