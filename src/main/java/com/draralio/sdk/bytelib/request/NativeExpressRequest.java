/*
 * Loads one ByteDance native express ad, hooks its interaction, dislike and video events to a
 * YLInnerAdListener, and lets onRender place its express view in a caller's container. request
 * stores the first loaded ad in the ad field, attaches the listeners, starts rendering and reports
 * success; onRender reads the same field, and onDestroy releases and clears it. Interaction,
 * dislike, load and success events carry adEntity's alli value while video events carry
 * adBottom's, all with a false flag. Nothing is shown until the load callback has stored an ad and
 * onRender is called.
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

public class NativeExpressRequest implements ThirdRequest
{
    /**
     * The one loaded ad, set in the load callback and read by onRender and onDestroy; null before
     * a successful load and after onDestroy.
     */
    private TTNativeExpressAd ad;

    @Override
    public void request(final YLInnerAdListener listener, final AdBottom adBottom, final YLAdEntity adEntity, YLAdConstants.AdName adName, Context context)
    {
        // Probes for the SDK so that, without it, the method logs and returns before any SDK call;
        // no listener event is sent in that case.
        try
        {
            Class.forName("com.bytedance.sdk.openadsdk.TTNativeExpressAd");
        } catch (ClassNotFoundException e)
        {
            FSLogcat.e("YL_AD_BYTE:", "has no toutiao sdk");
            return;
        }

        // A null listener ends the request with only a log line, since every result is delivered
        // through it.
        if (listener == null)
        {
            FSLogcat.e("YL_AD_BYTE:", "listener can not be null");
            return;
        }

        // Requests a single ad under adBottom's placement id, with image size 640 by 320.
        AdSlot adSlot = new AdSlot.Builder().setCodeId(adBottom.getPsid())
            .setSupportDeepLink(true)
            .setAdCount(1)
            .setExpressViewAcceptedSize(640, 0) //期望模板广告view的size
            .setImageAcceptedSize(640, 320)
            .build();

        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);

        // The listener, adBottom and adEntity are captured by the callbacks below, so later events
        // are reported for this request.
        mTTAdNative.loadNativeExpressAd(
            adSlot,
            new TTAdNative.NativeExpressAdListener()
            {
                @Override
                public void onError(int code, String message)
                {
                    // Load errors always use code 1003, with the SDK code and message in the text.
                    // For example, code = 5 and message = "x" give "code:5  msg:x".
                    listener.onError(adEntity.getAlli(), adEntity, 1003, "code:" + code + "  msg:" + message);
                }

                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> list)
                {
                    // Only the first ad is kept, matching the count of 1 asked for; an empty list
                    // goes to onAdEmpty instead of onError.
                    if (!list.isEmpty())
                    {
                        ad = list.get(0);

                        // Render failures are wrapped the same way as load errors, under code
                        // 1003; render success sends nothing.
                        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                            @Override
                            public void onAdClicked(View view, int i) {
                                listener.onClick(adEntity.getAlli(), false, adEntity);
                            }

                            @Override
                            public void onAdShow(View view, int i) {
                                listener.onShow(adEntity.getAlli(), false, adEntity);
                            }

                            @Override
                            public void onRenderFail(View view, String message, int code) {
                                listener.onRenderError(adEntity.getAlli(), adEntity, 1003, "code:" + code + "  msg:" + message);
                            }

                            @Override
                            public void onRenderSuccess(View view, float v, float v1) {

                            }
                        });

                        // The dislike dialog is bound to an Activity, so with another context it
                        // is not set up and no close event can follow from it; cancelling in the
                        // dialog becomes onClose.
                        if (context instanceof Activity)
                        {
                            ad.setDislikeCallback((Activity)context, new TTAdDislike.DislikeInteractionCallback()
                            {
                                @Override
                                public void onSelected(int i, String s)
                                {

                                }

                                @Override
                                public void onCancel()
                                {
                                    listener.onClose(adEntity.getAlli(), false, adEntity);
                                }

                                @Override
                                public void onRefuse() {

                                }
                            });
                        }

                        // Video events pass through one to one, except load, progress and retry,
                        // which are dropped.
                        ad.setVideoAdListener(new TTNativeExpressAd.ExpressVideoAdListener()
                        {
                            @Override
                            public void onVideoLoad()
                            {
                            }

                            @Override
                            public void onVideoError(int errorCode, int extraCode)
                            {
                                listener.onVideoError(adBottom.getAlli(), false, adEntity);
                            }

                            @Override
                            public void onVideoAdStartPlay()
                            {
                                listener.onVideoStart(adBottom.getAlli(), false, adEntity);
                            }

                            @Override
                            public void onVideoAdPaused()
                            {
                                listener.onVideoPause(adBottom.getAlli(), false, adEntity);
                            }

                            @Override
                            public void onVideoAdContinuePlay()
                            {
                                listener.onVideoResume(adBottom.getAlli(), false, adEntity);
                            }

                            @Override
                            public void onProgressUpdate(long current, long duration)
                            {

                            }

                            @Override
                            public void onVideoAdComplete()
                            {
                                listener.onVideoComplete(adBottom.getAlli(), false, adEntity);
                            }

                            @Override
                            public void onClickRetry() {

                            }
                        });

                        // All listeners are in place before render starts, so its events are not
                        // missed; onSuccess follows immediately, before rendering is known to
                        // succeed.
                        ad.render();

                        listener.onSuccess(adEntity.getAlli(), false, adEntity);

                    } else
                    {
                        listener.onAdEmpty(adEntity.getAlli(), false, adEntity);
                    }

                }
            });

    }

    /**
     * Destroys the ad, drops its video and interaction listeners and clears the field, so later
     * onRender and onDestroy calls do nothing.
     */
    @Override
    public void onDestroy(AdBottom adBottom)
    {
        if (ad != null)
        {
            ad.destroy();
            ad.setVideoAdListener(null);
            ad.setExpressInteractionListener(null);
            ad = null;
        }
    }

    /**
     * Pause and resume leave the ad as it is.
     */
    @Override
    public void onPause(AdBottom adBottom)
    {

    }

    @Override
    public void onResume(AdBottom adBottom)
    {

    }

    /**
     * Puts the ad's express view into vfContainer once a load has stored an ad that has a view.
     */
    @Override
    public void onRender(AdBottom adBottom, ViewGroup vfContainer, YLInnerAdListener listener)
    {
        if (ad != null)
        {
            if (ad.getExpressAdView() != null)
            {
                View view = ad.getExpressAdView();

                // A view can belong to only one parent, so it is first removed from any container
                // other than vfContainer.
                if (view.getParent() != null && view.getParent() != vfContainer)
                {
                    ((ViewGroup)view.getParent()).removeViewInLayout(view);
                }

                // A null vfContainer leaves the view detached; otherwise the container is made
                // visible before the view is placed.
                if (vfContainer != null)
                {
                    vfContainer.setVisibility(View.VISIBLE);
                    // For example, a container already showing this view at index 0 is left alone,
                    // an empty one gets the view added, and one showing an older view is cleared
                    // and then given this view.
                    if (vfContainer.getChildCount() == 0)
                    {
                        vfContainer.addView(view);
                    }
                    else if (vfContainer.getChildAt(0) != view)
                    {
                        vfContainer.removeAllViewsInLayout();
                        vfContainer.addView(view);
                    }
                }
            }
        }
    }
}
