/*
 * Loads one KsAdSDK splash ad and shows it. request checks the listener, the SDK's presence and a
 * numeric slot id, then loads the ad asynchronously and stores it. onRender builds the splash view
 * and makes it the container's only child. onDestroy removes the view and drops all state. The
 * entity passed to request is kept for onRender, so a render only works after a successful
 * request. The ad callbacks map clicks, show start, show errors, end of display and skips onto the
 * listener.
 */
package com.draralio.sdk.ksadlib.request;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsSplashScreenAd;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

/**
 * 快手开屏: request 只拉取, onRender 把开屏视图放进容器; 点击/跳过/播完经 YLInnerAdListener 回传
 */
public class KsSplashRequest implements ThirdRequest {
    private KsSplashScreenAd splashAd;
    private YLAdEntity adEntity;
    private View splashView;

    @Override
    public void request(final YLInnerAdListener listener, final AdBottom bottom,
                        final YLAdEntity adEntity, YLAdConstants.AdName adName, Context context) {
        this.adEntity = adEntity;
        if (listener == null) {
            FSLogcat.e("YL_AD_KS:", "listener can not be null");
            return;
        }
        try {
            // Looking the class up by name turns an absent SDK into a listener error, instead of a
            // NoClassDefFoundError when KsAdSDK is first used.
            Class.forName("com.kwad.sdk.api.KsAdSDK");
        } catch (ClassNotFoundException e) {
            listener.onError(adEntity.getAlli(), adEntity, 1004, "has no ks sdk");
            return;
        }
        long sid;
        try {
            // The slot id must parse as a long. A null, empty or non-numeric psid, or a null
            // bottom, ends with error 1004.
            sid = Long.parseLong(bottom.getPsid());
        } catch (Exception e) {
            listener.onError(adEntity.getAlli(), adEntity, 1004, "sid 配置错误");
            return;
        }
        // adNum(1) asks for a single ad.
        KsScene scene = new KsScene.Builder(sid).adNum(1).build();
        KsAdSDK.getLoadManager().loadSplashScreenAd(scene, new KsLoadManager.SplashScreenAdListener() {
            @Override
            public void onError(int code, String msg) {
                listener.onError(bottom.getAlli(), adEntity, 1004, "code:" + code + "  msg:" + msg);
            }

            @Override
            public void onSplashScreenAdLoad(KsSplashScreenAd ad) {
                // A load that returns no ad is reported as empty, not as an error, and any earlier
                // splashAd stays in place.
                if (ad == null) {
                    listener.onAdEmpty(bottom.getAlli(), false, adEntity);
                    return;
                }
                splashAd = ad;
                // Success only means the ad is ready; nothing is shown until onRender.
                listener.onSuccess(bottom.getAlli(), false, adEntity);
            }
        });
    }

    @Override
    public void onRender(final AdBottom bottom, ViewGroup parent, final YLInnerAdListener listener) {
        // Rendering needs a loaded ad and the entity from request. If either is missing it returns
        // without telling the listener.
        if (parent == null || splashAd == null || listener == null || adEntity == null) return;
        // Copied to a final local so the callbacks keep reporting this entity after onDestroy sets
        // the field to null.
        final YLAdEntity entity = adEntity;
        splashView = splashAd.getView(parent.getContext(), new KsSplashScreenAd.SplashScreenAdInteractionListener() {
            @Override
            public void onAdClicked() {
                listener.onClick(bottom.getAlli(), false, entity);
            }

            @Override
            public void onAdShowStart() {
                listener.onShow(bottom.getAlli(), false, entity);
            }

            @Override
            public void onAdShowError(int code, String extra) {
                listener.onRenderError(bottom.getAlli(), entity, 1004, "code:" + code + "  msg:" + extra);
            }

            @Override
            public void onAdShowEnd() {
                // The end of display is reported through onTimeOver.
                listener.onTimeOver(bottom.getAlli(), false, entity);
            }

            @Override
            public void onSkippedAd() {
                listener.onSkip(bottom.getAlli(), false, entity);
            }
        });
        if (splashView == null) return;
        // The view is first detached from any other parent, because addView throws
        // IllegalStateException for a view that already has one. removeViewInLayout avoids
        // requesting a layout pass.
        if (splashView.getParent() != null && splashView.getParent() != parent) {
            ((ViewGroup) splashView.getParent()).removeViewInLayout(splashView);
        }
        parent.setVisibility(View.VISIBLE);
        // The container always ends with the splash view as its only child. The view is added when
        // the container is empty; everything is cleared first when the first child is something
        // else; nothing changes when the view is already there.
        if (parent.getChildCount() == 0) {
            parent.addView(splashView);
        } else if (parent.getChildAt(0) != splashView) {
            parent.removeAllViewsInLayout();
            parent.addView(splashView);
        }
    }

    @Override
    public void onResume(AdBottom bottom) {
    }

    @Override
    public void onPause(AdBottom bottom) {
    }

    @Override
    public void onDestroy(AdBottom bottom) {
        // Removes the view from whatever parent holds it, then drops the ad and entity so a later
        // onRender returns early.
        if (splashView != null && splashView.getParent() != null) {
            ((ViewGroup) splashView.getParent()).removeView(splashView);
        }
        splashView = null;
        splashAd = null;
        adEntity = null;
    }
}
