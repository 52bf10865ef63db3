/*
 * Loads one rewarded video ad through KsAdSDK and plays it when the caller renders. request keeps
 * the entity, requires an Activity context and the ad library, turns the psid into a one-ad scene
 * and starts the load. On success it keeps the first ad, forwards click, dismiss, video and reward
 * events, and reports success. An empty list is sent to onAdEmpty instead. onRender reports the
 * show and then starts playback in portrait from the container's Activity, and onDestroy clears
 * both fields, which disables onRender until a new request succeeds.
 */
package com.draralio.sdk.ksadlib.request;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsVideoPlayConfig;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

import java.util.List;

public class KsRewardVideoRequest implements ThirdRequest {
    /**
     * Held from the load callback until onDestroy; onRender plays it.
     */
    private KsRewardVideoAd rewardVideoAd;
    /**
     * Stored by request so onRender can pass it to onShow.
     */
    private YLAdEntity      adEntity;

    @Override
    public void request(final YLInnerAdListener listener, final AdBottom bottom,
                        final YLAdEntity adEntity, YLAdConstants.AdName adName, Context context) {
        this.adEntity = adEntity;
        if (listener == null) {
            FSLogcat.e("YL_AD_KS:", "listener can not be null");
            return;
        }
        // The rewarded player needs an Activity, so another kind of context ends the request with
        // code 1004 before the library is touched.
        if (!(context instanceof Activity)) {
            listener.onError(adEntity.getAlli(), adEntity, 1004, "请传入context -> Activity");
            return;
        }
        try {
            // The class probe reports a missing ad library through onError instead of failing at
            // getLoadManager.
            Class.forName("com.kwad.sdk.api.KsAdSDK");
        } catch (ClassNotFoundException e) {
            listener.onError(adEntity.getAlli(), adEntity, 1004, "has no ks sdk");
            return;
        }

        KsLoadManager adRequestManager = KsAdSDK.getLoadManager();
        try {
            // For example, psid "123" becomes scene id 123, while null or "12a" throws and ends in
            // the catch below with code 1004.
            long sid = Long.parseLong(bottom.getPsid());

            KsScene adScene = new KsScene.Builder(sid)
                    .adNum(1)
                    .build();
            adRequestManager.loadRewardVideoAd(adScene, new KsLoadManager.RewardVideoAdListener() {
                @Override
                public void onError(int code, String msg) {
                    listener.onError(bottom.getAlli(), adEntity, 1004, "code:" + code + "  msg:" + msg);
                }

                @Override
                public void onRewardVideoAdLoad(List<KsRewardVideoAd> list) {
                    // A null or empty list is not an error here; it goes to onAdEmpty.
                    if (list == null || list.size() <= 0) {
                        listener.onAdEmpty(bottom.getAlli(), false, adEntity);
                        return;
                    }
                    rewardVideoAd = list.get(0);
                    rewardVideoAd.setRewardAdInteractionListener(new KsRewardVideoAd.RewardAdInteractionListener() {
                        @Override
                        public void onAdClicked() {
                            listener.onClick(adEntity.getAlli(), false, adEntity);

                        }

                        @Override
                        public void onPageDismiss() {
                            listener.onClose(bottom.getAlli(), false, adEntity);

                        }

                        @Override
                        public void onVideoPlayError(int code, int extra) {
                            listener.onVideoError(adEntity.getAlli(), false, adEntity);

                        }

                        @Override
                        public void onVideoPlayEnd() {
                            listener.onVideoComplete(adEntity.getAlli(), false, adEntity);

                        }

                        @Override
                        public void onVideoPlayStart() {
                            listener.onVideoStart(adEntity.getAlli(), false, adEntity);

                        }

                        // The reward verification callback is reported to the caller as
                        // onTimeOver.
                        @Override
                        public void onRewardVerify() {
                            listener.onTimeOver(adEntity.getAlli(), false, adEntity);

                        }
                    });
                    listener.onSuccess(bottom.getAlli(), false, adEntity);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(adEntity.getAlli(), adEntity, 1004, "sid 配置错误");
        }
    }

    @Override
    public void onRender(AdBottom bottom, ViewGroup parent, YLInnerAdListener listener) {
        // Rendering needs the entity from request, a loaded ad and every argument; if any is
        // missing it returns silently.
        if (adEntity == null || bottom == null || listener == null) return;
        if (rewardVideoAd == null || parent == null) return;

        // Here onShow is sent before playback starts, the reverse of the order in the full-screen
        // request.
        listener.onShow(bottom.getAlli(), false, adEntity);

        KsVideoPlayConfig videoPlayConfig = new KsVideoPlayConfig.Builder()
                .showLandscape(false)
                .build();
        // The container's context is cast to Activity to launch the player; the container itself
        // gets no child view.
        rewardVideoAd.showRewardVideoAd((Activity) parent.getContext(), videoPlayConfig);
    }

    @Override
    public void onResume(AdBottom bottom) {

    }

    @Override
    public void onPause(AdBottom bottom) {

    }

    @Override
    public void onDestroy(AdBottom bottom) {
        // Once these are cleared, onRender returns early until another request succeeds.
        adEntity = null;
        rewardVideoAd = null;
    }
}
