/*
 * Fetches a splash ad in request without displaying it, then shows it in the given ViewGroup when
 * onRender is called. Tick callbacks record the remaining countdown in time, and dismissal uses
 * the last recorded value to report either onTimeOver or onSkip. The context passed to request
 * must be an Activity because of the cast.
 */
package com.draralio.sdk.gdtlib.request;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

public class SplashRequest implements ThirdRequest {
    private SplashAD ad;
    /**
     * Last value passed to onADTick. It starts at 0, so a dismissal before any tick is reported as
     * a time-over.
     */
    private long time = 0;

    @Override
    public void request(final YLInnerAdListener innerAdListener, final AdBottom adBottom, final YLAdEntity adEntity, YLAdConstants.AdName type, Context context) {
        if (innerAdListener == null) {
            FSLogcat.e("YL_AD_GDT:", "listener can not be null");
            return;
        }
        try {
            Class.forName("com.qq.e.ads.splash.SplashAD");
        } catch (ClassNotFoundException e) {
            innerAdListener.onError(adBottom.getAlli(), adEntity, 1002, "has no gdt sdk");
            return;
        }
        // The cast throws ClassCastException if the context is not an Activity.
        ad = new SplashAD((Activity) context, adBottom.getPsid(), new SplashADListener() {
            @Override
            public void onADDismissed() {
                // Little time left on the countdown means it ran out rather than being skipped
                if (time < 600) {
                    // For example, a last tick of 400 takes this branch, while a last tick of 3000
                    // is reported through onSkip.
                    innerAdListener.onTimeOver(adBottom.getAlli(), false, adEntity);
                } else {
                    innerAdListener.onSkip(adBottom.getAlli(), false, adEntity);
                }
            }

            @Override
            public void onNoAD(AdError adError) {
                innerAdListener.onError(adBottom.getAlli(), adEntity, 1002, "code:" + adError.getErrorCode() + "  msg:" + adError.getErrorMsg());
            }

            @Override
            public void onADPresent() {
                innerAdListener.onShow(adBottom.getAlli(), false, adEntity);
            }

            @Override
            public void onADClicked() {
                innerAdListener.onClick(adBottom.getAlli(), false, adEntity);
            }

            @Override
            public void onADTick(long l) {
                time = l;
            }

            @Override
            public void onADExposure() {

            }

            @Override
            public void onADLoaded(long l) {
                innerAdListener.onSuccess(adBottom.getAlli(), false, adEntity);
            }
        });
        // fetchAdOnly loads the ad without showing it. Display happens in onRender through showAd,
        // which only does something after request has run.
        ad.fetchAdOnly();
    }

    @Override
    public void onPause(AdBottom adBottom) {

    }

    @Override
    public void onResume(AdBottom adBottom) {

    }

    @Override
    public void onRender(final AdBottom adBottom, ViewGroup viewGroup, YLInnerAdListener ylInnerAdListener) {
        if (ad != null) {
            ad.showAd(viewGroup);
        }
    }

    @Override
    public void onDestroy(AdBottom adBottom) {
        ad = null;
    }
}
