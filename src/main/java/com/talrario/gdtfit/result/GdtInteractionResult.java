package com.talrario.gdtfit.result;

import android.view.View;

import com.cmcm.cmgame.adnew.data.AdConfig;
import com.cmcm.cmgame.adnew.result.AbstractAdResult;
import com.cmcm.cmgame.adnew.source.AdSource;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;

/**
 * 广点通插屏结果：没有自己的视图，show 时由 SDK 弹出
 */
public class GdtInteractionResult extends AbstractAdResult<UnifiedInterstitialAD> {

    private final UnifiedInterstitialAD mAd;

    public GdtInteractionResult(UnifiedInterstitialAD ad, AdConfig adConfig, AdSource adSource) {
        super(ad, adConfig, adSource);
        this.mAd = ad;
    }

    public View getView() {
        return null;
    }

    public void show() {
        if (mAd != null) {
            mAd.show();
        }
    }
}
