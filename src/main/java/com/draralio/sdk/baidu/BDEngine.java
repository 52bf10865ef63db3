/*
 * Adapts the Baidu ad SDK to the ThirdEngine contract. init registers the app id with AdView;
 * onRequest checks that the SDK classes are present and that the bottom has a psid, then asks
 * BDRequestManager for a ThirdRequest matching the bottom and scene and starts loading through it.
 * The chosen request is kept in one field, so onRender, onPause, onResume and onDestroy forward to
 * the request created last. These calls do nothing before a request exists or after onDestroy.
 * Every failure path reports code 1005 to the listener when one is given.
 */
package com.draralio.sdk.baidu;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.baidu.mobads.AdView;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdEngine;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

public class BDEngine extends ThirdEngine {
    /**
     * Replaced on each onRequest call; only the current request receives the lifecycle and render
     * forwards.
     */
    private ThirdRequest request;

    public BDEngine() {
    }

    @Override
    public void init(Context context, String appId) {
        initBDSDK(context,appId);
    }

    private void initBDSDK(Context appContext,String appId) {
        AdView.setAppSid(appContext, appId);
    }

    @Override
    public void onRequest(final YLInnerAdListener adListener, final AdBottom bottom, final YLAdEntity adEntity, final YLAdConstants.AdName scene, final Context context) {
        // the Baidu SDK is optional at runtime
        try {
            Class.forName("com.baidu.mobad.feeds.BaiduNativeManager");
        } catch (ClassNotFoundException e) {
            if (adListener != null) {
                // bottom may be null here, so the entity's alli is reported in that case.
                adListener.onError(bottom != null ? bottom.getAlli() : adEntity.getAlli(), adEntity, 1005, "has no baidu sdk");
            }
            return;
        }

        // Stops before any SDK call; the entity's alli is used because bottom may be null.
        if (bottom == null || TextUtils.isEmpty(bottom.getPsid())) {
            if (adListener != null) {
                adListener.onError(adEntity.getAlli(), adEntity, 1005, "BD params illegal!");
            }
            return;
        }

        request = BDRequestManager.getInstance().getRequest(bottom,scene);

        // Null when neither the bottom's alli nor the scene maps to a request type.
        if (request == null){
            if (adListener!= null) adListener.onError(bottom.getAlli(),adEntity,1005,"BD type is error!");
            return;
        }

        request.request(adListener,bottom,adEntity,scene,context);
    }

    @Override
    public void onDestroy(AdBottom bottom) {
        if (request!=null){
            request.onDestroy(bottom);
        }
        // Cleared so later render, pause and resume calls do nothing until the next onRequest.
        request = null;
    }

    @Override
    public void onPause(AdBottom bottom) {
        if (request != null) request.onPause(bottom);
    }

    @Override
    public void onResume(AdBottom bottom) {
        if (request != null) request.onResume(bottom);
    }

    @Override
    public void onRender(AdBottom bottom, ViewGroup groupView, YLInnerAdListener adListener) {
        if (request != null) request.onRender(bottom,groupView,adListener);
    }

}
