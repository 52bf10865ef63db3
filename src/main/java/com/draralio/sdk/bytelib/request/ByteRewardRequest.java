/*
 * Loads and shows a rewarded video ad for one slot, following the same flow as the full-screen
 * request. It probes for the SDK class, builds an AdSlot from the slot's psid and starts an
 * asynchronous load. On load it stores the ad, wires its events onto the inner listener, and
 * onRender displays it. Besides show, click, close, complete and skip, it also forwards video
 * errors and turns the reward verification callback into onTimeOver.
 */
package com.draralio.sdk.bytelib.request;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

public class ByteRewardRequest implements ThirdRequest {

    @Override
    public void request(final YLInnerAdListener innerAdListener, AdBottom item, final YLAdEntity entity, YLAdConstants.AdName adType, Context context) {

        try {
            // When the probed SDK class is absent the request ends after a log line, with no error
            // sent to the listener.
            Class.forName("com.bytedance.sdk.openadsdk.TTNativeExpressAd");
        } catch (ClassNotFoundException e) {
            FSLogcat.e("YL_AD_BYTE:", "has no toutiao sdk");
            return;
        }
        // Required because the load and interaction callbacks call innerAdListener directly.
        if (null == innerAdListener) {
            FSLogcat.e("YL_AD_BYTE:", "listener can not be null");
            return;
        }
        // Unlike the full-screen slot, no orientation is set here.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(item.getPsid())
                .setSupportDeepLink(true)
                .setAdCount(1)//请求广告数量为1
                .setExpressViewAcceptedSize(500, 500) //期望模板广告view的size
                .setImageAcceptedSize(720, 1280)
                .build();
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                innerAdListener.onError(entity.getAlli(), entity, 1003, "code:" + code + "  msg:" + message);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                // Kept for onRender; assigned before onSuccess so rendering right after success
                // sees it.
                ad = ttRewardVideoAd;
                ttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        innerAdListener.onShow(entity.getAlli(), false, entity);
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        innerAdListener.onClick(entity.getAlli(), false, entity);
                    }

                    @Override
                    public void onAdClose() {
                        innerAdListener.onClose(entity.getAlli(), false, entity);
                    }

                    @Override
                    public void onVideoComplete() {
                        innerAdListener.onVideoComplete(entity.getAlli(), false, entity);
                    }

                    @Override
                    public void onVideoError() {
                        innerAdListener.onVideoError(entity.getAlli(), false, entity);
                    }

                    // All three arguments are ignored; the callback is forwarded as onTimeOver
                    // with the same alli and entity as the other events.
                    public void onRewardVerify(boolean b, int i, String s) {
                        innerAdListener.onTimeOver(entity.getAlli(), false, entity);
                    }

                    @Override
                    public void onSkippedVideo() {
                        innerAdListener.onSkip(entity.getAlli(), false, entity);
                    }
                });
                innerAdListener.onSuccess(entity.getAlli(), false, entity);
            }

            @Override
            public void onRewardVideoCached() {
            }
        });
    }

    private TTRewardVideoAd ad;

    @Override
    public void onDestroy(AdBottom bottom) {
        // Drops the reference only; the ad object gets no destroy call, and later onRender calls
        // become no-ops.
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
        if (null != ad && null != container) {
            // Casts the container's context to Activity, so the container must belong to an
            // Activity or this throws ClassCastException.
            ad.showRewardVideoAd((Activity) container.getContext());
        }
    }
}
