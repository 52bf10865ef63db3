/*
 * Loads a banner view for one ad slot and forwards the SDK's banner callbacks to the
 * YLInnerAdListener, tagged with the AdBottom's alli value and the same adEntity. request creates
 * the view and starts loading it. onRender later places that view into a caller's container, and
 * onDestroy releases it.
 */
package com.draralio.sdk.gdtlib.request;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

public class ExpressBannerRequest implements ThirdRequest {

    /**
     * Set as soon as the view is built, before any ad arrives, so onRender can attach the banner
     * view before onADReceive has fired.
     */
    private UnifiedBannerView ad;

    @Override
    public void request(final YLInnerAdListener innerAdListener, final AdBottom adBottom,
                        final YLAdEntity adEntity, YLAdConstants.AdName adName, Context context) {
        if (innerAdListener == null) {
            FSLogcat.e("YL_AD_GDT:", "listener can not be null");
            return;
        }
        // Checks at runtime that the SDK class can be loaded, so a missing SDK is reported through
        // onError instead of failing at construction.
        try {
            Class.forName("com.qq.e.ads.banner2.UnifiedBannerView");
        } catch (ClassNotFoundException e) {
            innerAdListener.onError(adBottom.getAlli(), adEntity, 1002, "has no gdt sdk");
            return;
        }
        // The Activity cast depends on GDTEngine having already rejected any context that is not
        // an Activity.
        UnifiedBannerView bannerView = new UnifiedBannerView((Activity) context, adBottom.getPsid(), new UnifiedBannerADListener() {
            @Override
            public void onNoAD(AdError adError) {
                // The SDK's error code and message go only into the text; the listener always
                // receives 1002 as the code.
                innerAdListener.onError(adBottom.getAlli(), adEntity, 1002, "code:" + adError.getErrorCode() + "  msg:" + adError.getErrorMsg());
            }

            @Override
            public void onADReceive() {
                innerAdListener.onSuccess(adBottom.getAlli(), false, adEntity);
            }

            @Override
            public void onADExposure() {
                innerAdListener.onShow(adBottom.getAlli(), false, adEntity);
            }

            @Override
            public void onADClosed() {
                innerAdListener.onClose(adBottom.getAlli(), false, adEntity);
            }

            @Override
            public void onADClicked() {
                innerAdListener.onClick(adBottom.getAlli(), false, adEntity);
            }

            @Override
            public void onADLeftApplication() {
            }

            @Override
            public void onADOpenOverlay() {
            }

            @Override
            public void onADCloseOverlay() {
            }
        });
        ad = bannerView;

        //设置广告轮播
        bannerView.setRefresh(30);
        bannerView.loadAD();
    }

    @Override
    public void onDestroy(AdBottom adBottom) {
        if (ad != null){
            ad.destroy();
            ad = null;
        }
    }

    /**
     * Pause and resume are no-ops for this format.
     */
    @Override
    public void onPause(AdBottom adBottom) {

    }

    @Override
    public void onResume(AdBottom adBottom) {

    }

    @Override
    public void onRender(AdBottom adBottom, ViewGroup parent, YLInnerAdListener innerAdListener) {
        if (parent == null)
            return;
        if (ad != null) {
            // removeViewInLayout detaches the view from an old parent without asking for a layout
            // pass. addView throws if the view still has another parent.
            if (ad.getParent() != null && ad.getParent() != parent) {
                ((ViewGroup) ad.getParent()).removeViewInLayout(ad);
            }
            parent.setVisibility(View.VISIBLE);
            // Calling again with the same container changes nothing. The view is added only if the
            // container is empty, or if its first child is something else, in which case all old
            // children are removed first.
            if (parent.getChildCount() == 0) {
                parent.addView(ad);
            } else if (parent.getChildAt(0) != ad) {
                parent.removeAllViewsInLayout();
                parent.addView(ad);
            }
        }
    }

}
