package com.talrario.gdtfit.result;

import android.view.View;

import com.cmcm.cmgame.adnew.data.AdConfig;
import com.cmcm.cmgame.adnew.result.AbstractAdResult;
import com.cmcm.cmgame.adnew.source.AdSource;
import com.qq.e.ads.nativ.NativeExpressADView;

/**
 * 广点通模板信息流结果：视图即 NativeExpressADView
 */
public class GdtNativeExpressResult extends AbstractAdResult<NativeExpressADView> {

    private final NativeExpressADView mAdView;

    public GdtNativeExpressResult(NativeExpressADView adView, AdConfig adConfig, AdSource adSource) {
        super(adView, adConfig, adSource);
        this.mAdView = adView;
    }

    public View getView() {
        return mAdView;
    }
}
