/*
 * Connects the engine interface to the ad SDK. init starts the SDK once. onRequest checks its
 * input, asks GDTRequestManager for a ThirdRequest that fits the format, and starts that request's
 * load. The chosen request is kept in one field, and onPause, onResume, onRender and onDestroy all
 * forward to it. So they act on the most recent request, and do nothing before the first request
 * or after onDestroy.
 */
package com.draralio.sdk.gdtlib;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.qq.e.comm.managers.GDTADManager;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdEngine;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

public class GDTEngine extends ThirdEngine {

    /**
     * Replaced on every successful lookup in onRequest and cleared by onDestroy; while it is null,
     * every lifecycle call is ignored.
     */
    private ThirdRequest request;

    @Override
    public void init(Context context, String appId) {
        // The isInitialized check skips initWith once the SDK is up. Passing the application
        // context means the Activity itself is never handed to initWith.
        if (!GDTADManager.getInstance().isInitialized()) {
            GDTADManager.getInstance().initWith(context.getApplicationContext(), appId);
        }
    }

    @Override
    public void onRequest(YLInnerAdListener innerListener, AdBottom adBottom,
                          YLAdEntity adEntity, YLAdConstants.AdName adName, Context context) {
        // ExpressBannerRequest and both interstitial requests cast the context to Activity, so any
        // other context is rejected here before a request object is built.
        if (!(context instanceof Activity)) {
            innerListener.onError(adEntity.getAlli(), adEntity, 1002, "context must be activity !");
            return;
        }
        if (adBottom == null || TextUtils.isEmpty(adBottom.getPsid())) {
            if (innerListener != null)
                innerListener.onError(adEntity.getAlli(), adEntity, 1002, "gdt params illegal!");
            return;
        }
        request = GDTRequestManager.getInstance().getRequest(adBottom, adName);
        // getRequest returns null when neither the alli value nor the ad name maps to a format,
        // for example FEED_VERTICAL with an alli outside 21, 22 and 29.
        if (request == null) {
            if (innerListener != null)
                innerListener.onError(adBottom.getAlli(), adEntity, 1002, "gdt type is error!");
            return;
        }
        request.request(innerListener, adBottom, adEntity, adName, context);
    }

    @Override
    public void onDestroy(AdBottom adBottom) {
        if (request != null) request.onDestroy(adBottom);
        request = null;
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
    public void onRender(AdBottom adBottom, ViewGroup viewGroup, YLInnerAdListener innerAdListener) {
        if (request != null)
            request.onRender(adBottom, viewGroup, innerAdListener);
    }
}
