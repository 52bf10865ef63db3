/*
 * Loads one feed ad through KsAdSDK's configured-feed loader and renders its view into a
 * container. request validates the listener and the library's presence, parses the psid as the
 * scene id, and starts the load. On a successful load it keeps the first ad, forwards click, show
 * and dislike events, and then reports success. onRender builds the view from the stored ad, so it
 * has an effect only after a successful load and before onDestroy.
 */
package com.draralio.sdk.ksadlib.request;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsFeedAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

import java.util.List;

public class KsFeedRequest implements ThirdRequest {
    /**
     * Written by the load callback, read by onRender and cleared by onDestroy.
     */
    private KsFeedAd ksFeedAd;

    @Override
    public void request(final YLInnerAdListener listener, final AdBottom bottom,
                        final YLAdEntity adEntity, YLAdConstants.AdName adName, Context context) {
        if (listener == null) {
            FSLogcat.e("YL_AD_KS:", "listener can not be null");
            return;
        }
        try {
            // Checking for the class first turns a missing ad library into an onError callback
            // instead of a missing-class error from getLoadManager.
            Class.forName("com.kwad.sdk.api.KsAdSDK");
        } catch (ClassNotFoundException e) {
            listener.onError(adEntity.getAlli(), adEntity, 1004, "has no ks sdk");
            return;
        }
        KsLoadManager adRequestManager = KsAdSDK.getLoadManager();
        try {
            // parseLong throws on a null or non-numeric psid such as "abc"; the catch at the end
            // turns that into an onError call with code 1004.
            long sid = Long.parseLong(bottom.getPsid());
            KsScene adScene = new KsScene.Builder(sid)
                    .adNum(1)
                    .build();

            adRequestManager.loadConfigFeedAd(adScene, new KsLoadManager.FeedAdListener() {
                @Override
                public void onError(int code, String msg) {
                    listener.onError(adEntity.getAlli(), adEntity, 1004, "code:" + code + "  msg:" + msg);
                }

                @Override
                public void onFeedAdLoad(List<KsFeedAd> list) {
                    // A null or empty list is treated as a failure and reported with onError.
                    if (list == null || list.isEmpty()) {
                        listener.onError(adEntity.getAlli(), adEntity, 1004, "no ad");
                        return;
                    }
                    ksFeedAd = list.get(0);
                    ksFeedAd.setAdInteractionListener(new KsFeedAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked() {
                            listener.onClick(adEntity.getAlli(), false, adEntity);
                        }

                        @Override
                        public void onAdShow() {
                            listener.onShow(adEntity.getAlli(), false, adEntity);
                        }

                        // A dislike on the ad is reported to the caller as a close.
                        @Override
                        public void onDislikeClicked() {
                            listener.onClose(adEntity.getAlli(),false, adEntity);
                        }
                    });
                    listener.onSuccess(adEntity.getAlli(), false, adEntity);
                }
            });
        } catch (Exception e) {
            listener.onError(adEntity.getAlli(),adEntity,1004,"sid 配置错误");
        }
    }

    @Override
    public void onRender(AdBottom bottom, ViewGroup parent, YLInnerAdListener listener) {
        if (parent == null) return;
        if (ksFeedAd != null){
            // The view is requested from the ad on each render, using the container's context.
            View adView = ksFeedAd.getFeedView(parent.getContext());
            if (adView != null){
                parent.setVisibility(View.VISIBLE);
                // A view may have only one parent, so it is removed from a different container
                // before being added. If it already sits first in this container, the container is
                // left unchanged.
                if (adView.getParent() != null && adView.getParent() != parent){
                    ((ViewGroup)adView.getParent()).removeViewInLayout(adView);
                }
                if (parent.getChildCount() == 0){
                    parent.addView(adView);
                }else if (parent.getChildAt(0) != adView){
                    parent.removeAllViewsInLayout();
                    parent.addView(adView);
                }
            }
        }
    }

    /**
     * Pause and resume need no handling here, and the feed view is left as it is.
     */
    @Override
    public void onResume(AdBottom bottom) {}

    @Override
    public void onPause(AdBottom bottom) {}

    @Override
    public void onDestroy(AdBottom bottom) {
        // Only the ad reference is dropped; a view already added stays in its container.
        ksFeedAd =null;
    }
}
