/*
 * Loads one ByteDance express draw feed ad through TTAdSdk and passes its video, interaction and
 * dislike events to a YLInnerAdListener, each tagged with the entity's alli value and a false
 * flag. request builds the slot, stores the first loaded ad in the ad field, starts its rendering
 * and reports success. onRender later takes that same field's express view and places it in the
 * caller's container. onDestroy releases the ad and clears the field, after which onRender does
 * nothing, so request's load callback must have arrived before onRender has anything to show.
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

public class ExpressDrawRequest implements ThirdRequest
{
    /**
     * The single loaded ad, written by the load callback and read by onRender and onDestroy; null
     * before a load succeeds and after onDestroy.
     */
    private TTNativeExpressAd ad;

    /**
     * Returns with only a log line when the SDK class is absent or the listener is null; otherwise
     * the outcome arrives later through the load callbacks below.
     */
    @Override
    public void request(final YLInnerAdListener listener, AdBottom adBottom, final YLAdEntity adEntity, YLAdConstants.AdName adName, Context context)
    {
        try
        {
            // Probes for the SDK at runtime so that a build without it logs and returns here
            // instead of reaching the SDK calls below.
            Class.forName("com.bytedance.sdk.openadsdk.TTNativeExpressAd");
        } catch (ClassNotFoundException e)
        {
            FSLogcat.e("YL_AD_BYTE:", "has no toutiao sdk");
            return;
        }

        // Checked after the SDK probe, so a missing SDK is logged even when the listener is also
        // null.
        if (listener == null)
        {
            FSLogcat.e("YL_AD_BYTE:", "listener can not be null");
            return;
        }

        // Asks for exactly one ad, sized from the entity's expected width and height, under the
        // placement id from adBottom.
        AdSlot adSlot = new AdSlot.Builder()
            .setCodeId(adBottom.getPsid())
            .setSupportDeepLink(true)
            .setAdCount(1)
            .setExpressViewAcceptedSize(adEntity.getExpectWith(), adEntity.getExpectHeight())
            .build();

        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);

        // The callbacks below capture the final listener and entity, so every later event is
        // reported against this request's entity.
        mTTAdNative.loadExpressDrawFeedAd(adSlot, new TTAdNative.NativeExpressAdListener()
        {
            @Override
            public void onError(int code, String message)
            {
                // Load errors always go out under code 1003, with the SDK's own code and message
                // in the text. For example, code = 5 and message = "x" give "code:5  msg:x" (two spaces).
                listener.onError(adEntity.getAlli(), adEntity, 1003, "code:" + code + "  msg:" + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list)
            {
                // An empty list is reported through onAdEmpty rather than onError; only the first
                // ad is kept, matching the count of 1 requested above.
                if (!list.isEmpty())
                {
                    ad = list.get(0);

                    ad.setCanInterruptVideoPlay(true);

                    // Video events are forwarded one to one; load, progress and retry events are
                    // dropped.
                    ad.setVideoAdListener(new TTNativeExpressAd.ExpressVideoAdListener()
                    {
                        @Override
                        public void onVideoLoad()
                        {
                        }

                        @Override
                        public void onVideoError(int errorCode, int extraCode)
                        {
                            listener.onVideoError(adEntity.getAlli(), false, adEntity);
                        }

                        @Override
                        public void onVideoAdStartPlay()
                        {
                            listener.onVideoStart(adEntity.getAlli(), false, adEntity);
                        }

                        @Override
                        public void onVideoAdPaused()
                        {
                            listener.onVideoPause(adEntity.getAlli(), false, adEntity);
                        }

                        @Override
                        public void onVideoAdContinuePlay()
                        {
                            listener.onVideoResume(adEntity.getAlli(), false, adEntity);
                        }

                        @Override
                        public void onProgressUpdate(long current, long duration)
                        {

                        }

                        @Override
                        public void onVideoAdComplete()
                        {
                            listener.onVideoComplete(adEntity.getAlli(), false, adEntity);
                        }

                        @Override
                        public void onClickRetry() {

                        }
                    });

                    // Render failures reuse code 1003 and the same code-and-message text as load
                    // errors, while render success raises no event.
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

                    // The dislike dialog needs an Activity, so with any other context it is not
                    // set up and no close event can come from it; cancelling in that dialog is
                    // reported as onClose.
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

                    // Listeners are attached before render so its failures are caught; success is
                    // reported right after render is started, not when rendering finishes.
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
     * Destroys the ad, drops its three listeners and clears the field, so a second call, or an
     * onRender call after it, does nothing.
     */
    @Override
    public void onDestroy(AdBottom adBottom)
    {
        if (ad != null)
        {
            ad.destroy();

            ad.setVideoAdListener(null);

            ad.setDislikeCallback(null, null);

            ad.setExpressInteractionListener(null);

            ad = null;

            FSLogcat.d("YL_AD_BYTE:", "byte destroy");
        }
    }

    /**
     * Pause and resume leave the held ad untouched.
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
     * Moves the ad's express view into vfContainer; does nothing until a load has stored an ad
     * that has a view.
     */
    @Override
    public void onRender(AdBottom adBottom, ViewGroup vfContainer, YLInnerAdListener listener)
    {
        if (ad != null)
        {
            if (ad.getExpressAdView() != null)
            {
                View view = ad.getExpressAdView();

                // A view can have only one parent, so it is detached from any other container
                // before being added here.
                if (view.getParent() != null && view.getParent() != vfContainer)
                {
                    ((ViewGroup)view.getParent()).removeViewInLayout(view);
                }

                // With a null container the view is still detached from its old parent but shown
                // nowhere.
                if (vfContainer != null)
                {
                    vfContainer.setVisibility(View.VISIBLE);
                    // If child 0 is already this view nothing changes; an empty container just
                    // gets the view; a container holding something else, for example a previous
                    // ad's view, is emptied and then given this view as its only child.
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
