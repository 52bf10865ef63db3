/*
 * Loads a splash ad for one slot and places its view into the container given to onRender. request
 * probes for the SDK class, builds an AdSlot from the psid and loads with a time limit of 3000.
 * Load errors and timeouts both reach the listener as onError with code 1003. On load the ad is
 * stored, its click, show, skip and time-over events are forwarded, and onSuccess is reported.
 */
package com.draralio.sdk.bytelib.request;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

public class ByteSplashRequest implements ThirdRequest {

    @Override
    public void request(final YLInnerAdListener innerAdListener, AdBottom item, final YLAdEntity entity, YLAdConstants.AdName adType, Context context) {

        // A missing SDK class ends the request after a log line, without any listener call.
        try {
            Class.forName("com.bytedance.sdk.openadsdk.TTNativeExpressAd");
        } catch (ClassNotFoundException e) {
            FSLogcat.e("YL_AD_BYTE:", "has no toutiao sdk");
            return;
        }
        if (null == innerAdListener) {
            FSLogcat.e("YL_AD_BYTE:", "listener can not be null");
            return;
        }

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(item.getPsid()) //广告位id
                .setSupportDeepLink(true)
                .setAdCount(1) //请求广告数量为1
                .setExpressViewAcceptedSize(640, 0) //期望模板广告view的size
                .setImageAcceptedSize(640, 320)
                .build();
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
        // onTimeout is reported as an ordinary error, so callers see the same 1003 code as for a
        // failed load and only the message differs.
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                innerAdListener.onError(entity.getAlli(), entity, 1003, "code:" + code + "  msg:" + message);
            }

            @Override
            public void onTimeout() {
                innerAdListener.onError(entity.getAlli(), entity, 1003, "byte splash time out");
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ttSplashAd) {
                ad = ttSplashAd;
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int i) {
                        innerAdListener.onClick(entity.getAlli(), false, entity);
                    }

                    @Override
                    public void onAdShow(View view, int i) {
                        innerAdListener.onShow(entity.getAlli(), false, entity);
                    }

                    @Override
                    public void onAdSkip() {
                        innerAdListener.onSkip(entity.getAlli(), false, entity);
                    }

                    @Override
                    public void onAdTimeOver() {
                        innerAdListener.onTimeOver(entity.getAlli(), false, entity);
                    }
                });
                innerAdListener.onSuccess(entity.getAlli(), false, entity);
            }
        }, 3000);
    }

    private TTSplashAd ad;

    @Override
    public void onDestroy(AdBottom bottom) {
        // Drops the reference only; the view stays wherever onRender placed it.
        if (null != ad)
            ad = null;
    }

    @Override
    public void onPause(AdBottom bottom) {

    }

    @Override
    public void onResume(AdBottom bottom) {

    }

    @Override
    public void onRender(AdBottom item, ViewGroup container, YLInnerAdListener innerListener) {
        // Nothing happens until the ad is loaded and has a view to attach.
        if (null != ad && null != ad.getSplashView()) {
            View adView = ad.getSplashView();
            // A view can have only one parent, so it is first detached from any other parent; if
            // container is null this still detaches it and nothing is added.
            if (adView.getParent() != null && adView.getParent() != container)
                ((ViewGroup) adView.getParent()).removeViewInLayout(adView);
            if (null != container) {
                container.setVisibility(View.VISIBLE);
                // Three cases: an empty container gets the view added; a container whose first
                // child is another view is cleared and then gets the view; a container already
                // showing the view as its first child is left alone, so repeated onRender calls do
                // not add it twice.
                if (container.getChildCount() == 0)
                    container.addView(adView);
                else if (container.getChildAt(0) != adView) {
                    container.removeAllViewsInLayout();
                    container.addView(adView);
                }
            }
        }
    }
}
