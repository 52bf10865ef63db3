/*
 * Loads a full-screen interstitial and forwards its receive, error, exposure, click and close
 * callbacks to the YLInnerAdListener. request builds the ad, sets muted video and duration bounds,
 * and calls loadFullScreenAD. onSuccess reports that the ad arrived. onRender then shows it over
 * the Activity that owns the given container. onDestroy releases the ad, and pause and resume do
 * nothing.
 */
package com.draralio.sdk.gdtlib.request;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

public class InterstitialFullRequest implements ThirdRequest {

    /**
     * Assigned as soon as the ad is constructed, before loading finishes, so a non-null value does
     * not on its own mean an ad has been received.
     */
    private UnifiedInterstitialAD ad;

    @Override
    public void request(final YLInnerAdListener innerAdListener, final AdBottom adBottom,
                        final YLAdEntity adEntity, YLAdConstants.AdName adName, Context context) {
        if (innerAdListener == null) {
            FSLogcat.e("YL_AD_GDT:", "listener can not be null");
            return;
        }
        try {
            Class.forName("com.qq.e.ads.interstitial2.UnifiedInterstitialAD");
        } catch (ClassNotFoundException e) {
            innerAdListener.onError(adBottom.getAlli(), adEntity, 1002, "has no gdt sdk");
            return;
        }
        // The Activity cast depends on GDTEngine's earlier context check.
        ad = new UnifiedInterstitialAD((Activity) context, adBottom.getPsid(), new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
                innerAdListener.onSuccess(adBottom.getAlli(), false, adEntity);
            }

            @Override
            public void onVideoCached() {
            }

            // The SDK's code and message are kept only in the text; the listener always gets 1002.
            @Override
            public void onNoAD(AdError adError) {
                innerAdListener.onError(adBottom.getAlli(), adEntity, 1002, "code:" + adError.getErrorCode() + "  msg:" + adError.getErrorMsg());
            }

            @Override
            public void onADOpened() {

            }

            @Override
            public void onADExposure() {
                innerAdListener.onShow(adBottom.getAlli(), false, adEntity);
            }

            @Override
            public void onADClicked() {
                innerAdListener.onClick(adBottom.getAlli(), false, adEntity);
            }

            @Override
            public void onADLeftApplication() {
            }

            @Override
            public void onADClosed() {
                innerAdListener.onClose(adBottom.getAlli(), false, adEntity);
            }
        });
        // Video plays muted, and the bounds 60 and 10 are passed to the SDK unchanged.
        VideoOption option = new VideoOption.Builder().setAutoPlayMuted(true).build();
        ad.setVideoOption(option);
        ad.setMaxVideoDuration(60);
        ad.setMinVideoDuration(10);
        //加载
        ad.loadFullScreenAD();
    }

    @Override
    public void onDestroy(AdBottom adBottom) {
        if (ad != null) {
            ad.destroy();
            ad = null;
        }
    }

    @Override
    public void onPause(AdBottom adBottom) {

    }

    @Override
    public void onResume(AdBottom adBottom) {

    }

    @Override
    public void onRender(AdBottom adBottom, ViewGroup parent, YLInnerAdListener innerAdListener) {
        // The container is not used for layout; only its context matters, as the Activity to show
        // over.
        if (ad != null && parent != null && parent.getContext() instanceof Activity){
            // Shows only when parent is non-null and its context is an Activity.
            ad.showFullScreenAD((Activity) parent.getContext());
        }
    }

}
