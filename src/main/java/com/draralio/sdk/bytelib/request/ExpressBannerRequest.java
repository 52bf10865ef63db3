/*
 * Loads a template banner ad for one slot, wires its video, interaction and dislike events onto
 * the inner listener, and attaches its view to the container given to onRender. On load it keeps
 * the first ad of the list, starts rendering and reports onSuccess at once. Render results arrive
 * later as onShow or onRenderError. onDestroy releases the ad through the SDK before dropping the
 * reference.
 */
package com.draralio.sdk.bytelib.request;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

import java.util.List;

public class ExpressBannerRequest implements ThirdRequest {

    /**
     * Set only when a load returns a non-empty list; read by onRender and released by onDestroy.
     */
    private TTNativeExpressAd ad;

    @Override
    public void request(final YLInnerAdListener innerAdListener, AdBottom item, final YLAdEntity entity, YLAdConstants.AdName adType, final Context context) {

        // If the probed class is absent the method logs and returns, so the listener receives no
        // callback for this request.
        try {
            Class.forName("com.bytedance.sdk.openadsdk.TTNativeExpressAd");
        } catch (ClassNotFoundException e) {
            FSLogcat.e("YL_AD_BYTE:", "has no toutiao sdk");
            return;
        }
        // Every callback below uses innerAdListener unguarded, so loading is refused without one.
        if (null == innerAdListener) {
            FSLogcat.e("YL_AD_BYTE:", "listener can not be null");
            return;
        }

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(item.getPsid())
                .setSupportDeepLink(true)
                .setAdCount(1) //请求广告数量为1
                .setExpressViewAcceptedSize(640, 0) //期望模板广告view的size
                .setImageAcceptedSize(640, 320)
                .build();
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {

            @Override
            public void onError(int code, String message) {
                innerAdListener.onError(entity.getAlli(), entity, 1003, "code:" + code + "  msg:" + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {

                // An empty result is not an error here: it goes to onAdEmpty and leaves ad unset,
                // so onRender stays a no-op.
                if (list.isEmpty()) {
                    innerAdListener.onAdEmpty(entity.getAlli(), false, entity);
                } else {
                    // Only the first ad is used, matching the count of 1 requested in the slot.
                    ad = list.get(0);
                    ad.setCanInterruptVideoPlay(true);
                    // Load, progress and retry events are dropped; error, start, pause, resume and
                    // complete each map to the listener method of the same kind.
                    ad.setVideoAdListener(new TTNativeExpressAd.ExpressVideoAdListener() {

                        @Override
                        public void onVideoLoad() {
                        }

                        @Override
                        public void onVideoError(int i, int i1) {
                            innerAdListener.onVideoError(entity.getAlli(), false, entity);
                        }

                        @Override
                        public void onVideoAdStartPlay() {
                            innerAdListener.onVideoStart(entity.getAlli(), false, entity);
                        }

                        @Override
                        public void onVideoAdPaused() {
                            innerAdListener.onVideoPause(entity.getAlli(), false, entity);
                        }

                        @Override
                        public void onVideoAdContinuePlay() {
                            innerAdListener.onVideoResume(entity.getAlli(), false, entity);
                        }

                        @Override
                        public void onProgressUpdate(long l, long l1) {
                        }

                        @Override
                        public void onVideoAdComplete() {
                            innerAdListener.onVideoComplete(entity.getAlli(), false, entity);
                        }

                        @Override
                        public void onClickRetry() {
                        }
                    });
                    ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int i) {
                            innerAdListener.onClick(entity.getAlli(), false, entity);
                        }

                        @Override
                        public void onAdShow(View view, int i) {
                            innerAdListener.onShow(entity.getAlli(), false, entity);
                        }

                        @Override
                        public void onRenderFail(View view, String message, int code) {
                            // A render failure goes to onRenderError, kept apart from load errors,
                            // with code 1003 and the SDK's message and code in the text.
                            innerAdListener.onRenderError(entity.getAlli(), entity, 1003, "code:" + code + "  msg:" + message);
                        }

                        @Override
                        public void onRenderSuccess(View view, float v, float v1) {

                        }
                    });
                    // The dislike callback takes an Activity, so it is attached only when the load
                    // context is one; otherwise the dislike path never produces onClose.
                    if (context instanceof Activity) {
                        ad.setDislikeCallback((Activity) context, new TTAdDislike.DislikeInteractionCallback() {
                            @Override
                            public void onSelected(int i, String s) {

                            }

                            @Override
                            public void onCancel() {
                                // Cancelling the dislike choice is what the listener receives as
                                // onClose; a selection or refusal sends nothing.
                                innerAdListener.onClose(entity.getAlli(), false, entity);
                            }

                            @Override
                            public void onRefuse() {

                            }
                        });
                    }
                    // render starts template rendering; onSuccess is sent right after without
                    // waiting for onRenderSuccess, which is left empty.
                    ad.render();
                    innerAdListener.onSuccess(entity.getAlli(), false, entity);
                }

            }
        });
    }

    @Override
    public void onDestroy(AdBottom bottom) {
        if (null != ad) {
            // The SDK ad is destroyed before the reference is cleared; the null check makes a
            // second onDestroy do nothing.
            ad.destroy();
            ad = null;
        }
    }

    @Override
    public void onPause(AdBottom bottom) {

    }

    @Override
    public void onResume(AdBottom bottom) {

    }

    @Override
    public void onRender(AdBottom item, ViewGroup container, YLInnerAdListener innerListener) {
        if (null != ad && null != ad.getExpressAdView()) {
            View adView = ad.getExpressAdView();
            // Detaches the view from any other parent first, since a view can have only one
            // parent; with a null container this only detaches it.
            if (adView.getParent() != null && adView.getParent() != container)
                ((ViewGroup) adView.getParent()).removeViewInLayout(adView);
            if (null != container) {
                container.setVisibility(View.VISIBLE);
                // An empty container gets the view; a container led by a different child is
                // cleared first; a container whose first child is already this view is left as is,
                // so repeated calls add nothing.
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
