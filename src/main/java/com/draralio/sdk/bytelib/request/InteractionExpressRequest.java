/*
 * Loads one ByteDance interaction express ad and forwards its video and interaction events to a
 * YLInnerAdListener, each tagged with adBottom's alli value and a false flag. request loads the
 * ad, stores it in expressAd and reports success as soon as it loads. onRender then starts the SDK
 * rendering, and the render-success callback shows the ad over the Activity passed to request. The
 * ad therefore appears only after both request and onRender have run; onDestroy releases it and
 * clears the field.
 */
package com.draralio.sdk.bytelib.request;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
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

public class InteractionExpressRequest implements ThirdRequest
{
    /**
     * The loaded ad, shared by the load callback, onRender, the render-success callback and
     * onDestroy; null before loading and after onDestroy.
     */
    private TTNativeExpressAd expressAd;

    @Override
    public void request(final YLInnerAdListener listener, final AdBottom adBottom, final YLAdEntity entity, YLAdConstants.AdName adName, final Context context)
    {
        try
        {
            Class.forName("com.bytedance.sdk.openadsdk.TTNativeExpressAd");
        } catch (ClassNotFoundException e)
        {
            FSLogcat.e("YL_AD_BYTE:", "has no toutiao sdk");
            return;
        }

        // An Activity is required because the ad is later shown over it; this runs before the
        // listener check, so the -1000 error is still sent whenever a listener exists.
        if (!(context instanceof Activity))
        {
            if (listener != null)
            {
                listener.onError(adBottom.getAlli(), entity, -1000, "激励视频context 必须是activity");
            }
            return;
        }

        if (listener == null)
        {
            FSLogcat.e("YL_AD_BYTE:", "InteractionExpressRequest listener can not be null");
            return;
        }

        // One ad with express view size 300 by 0 and image size 640 by 320, under adBottom's
        // placement id.
        AdSlot.Builder build = new AdSlot.Builder().setCodeId(adBottom.getPsid())
            .setSupportDeepLink(true)
            .setAdCount(1)
            .setExpressViewAcceptedSize(300, 0)
            .setImageAcceptedSize(640, 320);

        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(context);
        adNative.loadInteractionExpressAd(build.build(), new TTAdNative.NativeExpressAdListener()
        {
            // The SDK's own error code and message are passed through unchanged rather than
            // wrapped.
            @Override
            public void onError(int code, String message)
            {
                listener.onError(adBottom.getAlli(), entity, code, message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list)
            {
                // A null or empty list is treated as an error with code -1000, not as an empty-ad
                // event.
                if (list == null || list.isEmpty())
                {
                    listener.onError(adBottom.getAlli(), entity, -1000, "no ad loaded");
                    return;
                }
                expressAd = list.get(0);

                // Video events map one to one; load, progress and retry are ignored.
                expressAd.setVideoAdListener(new TTNativeExpressAd.ExpressVideoAdListener()
                {
                    @Override
                    public void onVideoLoad()
                    {
                    }

                    @Override
                    public void onVideoError(int errorCode, int extraCode)
                    {
                        listener.onVideoError(adBottom.getAlli(), false, entity);
                    }

                    @Override
                    public void onVideoAdStartPlay()
                    {
                        listener.onVideoStart(adBottom.getAlli(), false, entity);
                    }

                    @Override
                    public void onVideoAdPaused()
                    {
                        listener.onVideoPause(adBottom.getAlli(), false, entity);
                    }

                    @Override
                    public void onVideoAdContinuePlay()
                    {
                        listener.onVideoResume(adBottom.getAlli(), false, entity);
                    }

                    @Override
                    public void onProgressUpdate(long current, long duration)
                    {

                    }

                    @Override
                    public void onVideoAdComplete()
                    {
                        listener.onVideoComplete(adBottom.getAlli(), false, entity);
                    }

                    @Override
                    public void onClickRetry() {

                    }
                });

                // Dismissal of the shown ad is reported as onClose.
                expressAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener()
                {
                    @Override
                    public void onAdDismiss()
                    {
                        listener.onClose(adBottom.getAlli(), false, entity);
                    }

                    @Override
                    public void onAdClicked(View view, int type)
                    {
                        listener.onClick(adBottom.getAlli(), false, entity);
                    }

                    @Override
                    public void onAdShow(View view, int type)
                    {
                        listener.onShow(adBottom.getAlli(), false, entity);
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code)
                    {
                        listener.onRenderError(adBottom.getAlli(), entity, code, msg);
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height)
                    {
                        // The field is re-read because onDestroy may have cleared it before
                        // rendering finished; the cast relies on the Activity check at the start
                        // of request.
                        if (expressAd != null)
                        {
                            expressAd.showInteractionExpressAd((Activity) context);
                        }

                    }
                });
                // Success is reported on load, before rendering or showing has happened.
                listener.onSuccess(adBottom.getAlli(), false, entity);
            }
        });

    }

    /**
     * Destroys the ad and clears the field, so a later onRender call or a pending render-success
     * callback shows nothing.
     */
    @Override
    public void onDestroy(AdBottom adBottom)
    {
        if (expressAd != null)
        {
            expressAd.destroy();
            expressAd = null;
        }
    }

    /**
     * Pause and resume do nothing to the held ad.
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
     * Only starts the SDK render; the ad is not placed in vfContainer but is shown over the
     * Activity once rendering succeeds.
     */
    @Override
    public void onRender(AdBottom adBottom, ViewGroup vfContainer, YLInnerAdListener listener)
    {
        if (expressAd != null)
        {
            expressAd.render();
        }
    }
}
