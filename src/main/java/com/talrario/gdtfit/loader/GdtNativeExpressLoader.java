/*
 * Loads native template ads. doLoadSelf builds a full-width, auto-height NativeExpressAD with
 * muted video and requests getLoadAdCount() ads. Each returned view is wrapped in a
 * GdtNativeExpressResult; the list is kept in mResults and passed to adListener. Exposure, click
 * and close callbacks arrive with a view, which getMatchResultWithAdView maps back to its result
 * so the event reaches that result's proxy. A null or empty delivery hands off to loadNext, onNoAD
 * reports failure to adListener, and the render and overlay callbacks only log.
 */
package com.talrario.gdtfit.loader;

import android.app.Activity;
import android.util.Log;

import com.cmcm.cmgame.adnew.data.AdConfig;
import com.cmcm.cmgame.adnew.data.AdParams;
import com.cmcm.cmgame.adnew.listener.IAdLoadListener;
import com.cmcm.cmgame.adnew.result.AbstractAdResult;
import com.cmcm.cmgame.adnew.source.AdSource;
import com.talrario.gdtfit.result.GdtNativeExpressResult;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class GdtNativeExpressLoader extends BaseGdtLoader{

    /**
     * Holds only the latest batch; each onADLoaded replaces it, so events from views in an earlier
     * batch no longer find a result.
     */
    private List<AbstractAdResult<?>> mResults;

    public GdtNativeExpressLoader(Activity activity, AdConfig adConfig
            , AdSource adSource, IAdLoadListener adListener, AdParams adParams) {
        super(activity, adConfig, adSource, adListener, adParams);
    }

    @Override
    protected void doLoadSelf() {
        NativeExpressAD nativeExpressAD = new NativeExpressAD(activity, new ADSize(ADSize.FULL_WIDTH
                , ADSize.AUTO_HEIGHT), getAppId(), adId
                , new NativeExpressAD.NativeExpressADListener() {

            @Override
            public void onADLoaded(List<NativeExpressADView> list) {
                Log.i("gamesdk_AdLoader", "GdtNativeExpressLoader onADLoaded");
                // A delivery with no views is passed to the base's loadNext instead of being
                // reported as loaded or failed.
                if(list == null || list.isEmpty()) {
                    loadNext();
                    return;
                }
                List<AbstractAdResult<?>> results = new ArrayList<>();
                // One result per returned view, in the SDK's order; for example, a request for 3
                // that returns 2 views yields a two-element list.
                for(NativeExpressADView view : list) {
                    results.add(new GdtNativeExpressResult(view, adConfig, adSource));
                }
                // Stored whether or not adListener is set, so the view lookup can still match
                // events.
                mResults = results;
                if(adListener != null) {
                    adListener.onAdLoaded(results);
                }
            }

            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView) {
                Log.i("gamesdk_AdLoader", "GdtNativeExpressLoader onRenderFail");
            }

            @Override
            public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
                Log.i("gamesdk_AdLoader", "GdtNativeExpressLoader onRenderSuccess");
            }

            @Override
            public void onADExposure(NativeExpressADView nativeExpressADView) {
                Log.i("gamesdk_AdLoader", "GdtNativeExpressLoader onADExposure");
                AbstractAdResult<?> result = getMatchResultWithAdView(nativeExpressADView);
                if(result != null) {
                    result.getAdOperationListenerProxy().onAdShowed();
                }
            }

            @Override
            public void onADClicked(NativeExpressADView nativeExpressADView) {
                Log.i("gamesdk_AdLoader", "GdtNativeExpressLoader onADClicked");
                AbstractAdResult<?> result = getMatchResultWithAdView(nativeExpressADView);
                if(result != null) {
                    result.getAdOperationListenerProxy().onAdClicked();
                }
            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView) {
                Log.i("gamesdk_AdLoader", "GdtNativeExpressLoader onADClosed");
                AbstractAdResult<?> result = getMatchResultWithAdView(nativeExpressADView);
                if(result != null) {
                    result.getAdOperationListenerProxy().onAdClosed();
                }
            }

            @Override
            public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
                Log.i("gamesdk_AdLoader", "GdtNativeExpressLoader onADLeftApplication");
            }

            @Override
            public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {
                Log.i("gamesdk_AdLoader", "GdtNativeExpressLoader onADOpenOverlay");
            }

            @Override
            public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {
                Log.i("gamesdk_AdLoader", "GdtNativeExpressLoader onADCloseOverlay");
            }

            @Override
            public void onNoAD(AdError error) {
                // The error code goes through %s, so it is formatted as text.
                logWithAdParams(String.format("GdtInteractionLoader onNoAD, eCode = %s, eMsg = %s",
                        error.getErrorCode(), error.getErrorMsg()));
                if(adListener != null) {
                    adListener.onAdFailed("onNoAD", error.getErrorCode()
                            , error.getErrorMsg());
                }
            }
        });
        // The video option is set after construction but before loadAD, so this request uses it.
        nativeExpressAD.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(0)
                .setAutoPlayMuted(true)
                .build());
        // The number of ads requested comes from the base loader.
        nativeExpressAD.loadAD(getLoadAdCount());

    }

    /**
     * Matches by reference on the result's view and returns the first hit; it returns null when
     * there is no batch or no match, and the callers then skip the event.
     */
    private AbstractAdResult<?> getMatchResultWithAdView(NativeExpressADView nativeExpressADView) {
        if(mResults == null || mResults.isEmpty()) {
            return null;
        }
        for(AbstractAdResult<?> adResult:mResults) {
            if(adResult.getView() == nativeExpressADView) {
                return adResult;
            }
        }
        return null;
    }
}
