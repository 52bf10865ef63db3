/*
 * Loads interstitial ads for the newer loader framework. doLoadSelf, an override of the base
 * loader's hook, builds an interstitial ad from the base's app id and adId and requests it. When
 * the ad arrives, the loader wraps it in a single GdtInteractionResult and passes a one-element
 * list to adListener. Later exposure, click and close callbacks go to that result's operation
 * listener proxy, while failures go to adListener.onAdFailed with the SDK's code and message.
 * destroy releases the ad before it defers to the base.
 */
package com.talrario.gdtfit.loader;

import android.app.Activity;
import android.util.Log;

import com.cmcm.cmgame.adnew.data.AdConfig;
import com.cmcm.cmgame.adnew.data.AdParams;
import com.cmcm.cmgame.adnew.listener.IAdLoadListener;
import com.cmcm.cmgame.adnew.result.AbstractAdResult;
import com.cmcm.cmgame.adnew.source.AdSource;
import com.talrario.gdtfit.result.GdtInteractionResult;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * 广点通插屏加载器
 */
public class GdtInteractionLoader extends BaseGdtLoader{

    private UnifiedInterstitialAD mUnifiedInterstitialAD;

    /**
     * Stays null until onADReceive runs with a non-null adListener; until then, exposure, click
     * and close events are dropped.
     */
    private AbstractAdResult<?> mGdtInteractionResult;

    public GdtInteractionLoader(Activity activity, AdConfig adConfig
            , AdSource adSource, IAdLoadListener adListener, AdParams adParams) {
        super(activity, adConfig, adSource, adListener, adParams);
    }

    @Override
    protected void doLoadSelf() {
        mUnifiedInterstitialAD = new UnifiedInterstitialAD(activity,
                getAppId(), adId, new UnifiedInterstitialADListener() {

            @Override
            public void onADReceive() {
                Log.i("gamesdk_AdLoader", "GdtInteractionLoader onADReceive");
                if(adListener != null) {
                    List<AbstractAdResult<?>> results = new ArrayList<>();
                    // The result wraps the same ad object this loader keeps, so the result and
                    // destroy act on one instance.
                    mGdtInteractionResult = new GdtInteractionResult(mUnifiedInterstitialAD
                            , adConfig, adSource);
                    results.add(mGdtInteractionResult);
                    adListener.onAdLoaded(results);
                }
            }

            @Override
            public void onVideoCached() {}

            @Override
            public void onNoAD(AdError adError) {
                logWithAdParams(String.format("GdtInteractionLoader onNoAD, eCode = %d, eMsg = %s",
                        adError.getErrorCode(), adError.getErrorMsg()));
                if(adListener != null) {
                    // The SDK's numeric code and message are passed through unchanged, with
                    // "onNoAD" as the failure tag.
                    adListener.onAdFailed("onNoAD", adError.getErrorCode()
                            , adError.getErrorMsg());
                }
            }

            @Override
            public void onADOpened() {}

            @Override
            public void onADExposure() {
                if(mGdtInteractionResult != null) {
                    mGdtInteractionResult.getAdOperationListenerProxy().onAdShowed();
                }
            }

            @Override
            public void onADClicked() {
                Log.i("gamesdk_AdLoader", "GdtInteractionLoader onADClicked");
                if(mGdtInteractionResult != null) {
                    mGdtInteractionResult.getAdOperationListenerProxy().onAdClicked();
                }
            }

            @Override
            public void onADLeftApplication() {}

            @Override
            public void onADClosed() {
                Log.i("gamesdk_AdLoader", "GdtInteractionLoader onADClosed");
                if(mGdtInteractionResult != null) {
                    mGdtInteractionResult.getAdOperationListenerProxy().onAdClosed();
                }
            }
        });
        mUnifiedInterstitialAD.loadAD();
    }

    @Override
    public void destroy() {
        // The ad is released first, then the base class cleans up its own state.
        if(mUnifiedInterstitialAD != null) {
            mUnifiedInterstitialAD.destroy();
        }
        super.destroy();
    }
}
