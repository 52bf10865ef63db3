/*
 * Loads a rewarded video ad in request and shows it in onRender, forwarding the SDK's events to
 * the YLInnerAdListener. The reward event is reported to the host as onTimeOver. The ad shows
 * itself, so onRender ignores the view group it is given. onPause and onResume do nothing, and
 * onDestroy only drops the reference.
 */
package com.draralio.sdk.gdtlib.request;

import android.content.Context;
import android.view.ViewGroup;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

public class RewardVideoRequest implements ThirdRequest {
    /**
     * Created by request and set to null by onDestroy. onRender does nothing while it is null.
     */
    private RewardVideoAD ad;

    /**
     * It returns silently when the listener is null. It reports 1002 when the SDK class is
     * missing, and otherwise creates the ad and starts loading it at once.
     */
    @Override
    public void request(final YLInnerAdListener innerAdListener, final AdBottom adBottom, final YLAdEntity adEntity, YLAdConstants.AdName type, Context context) {
        if (innerAdListener == null) {
            FSLogcat.e("YL_AD_GDT:", "listener can not be null");
            return;
        }
        try {
            Class.forName("com.qq.e.ads.rewardvideo.RewardVideoAD");
        } catch (ClassNotFoundException e) {
            innerAdListener.onError(adBottom.getAlli(), adEntity, 1002, "has no gdt sdk");
            return;
        }
        ad = new RewardVideoAD(context, adBottom.getPsid(), new RewardVideoADListener() {
            @Override
            public void onADLoad() {
                innerAdListener.onSuccess(adBottom.getAlli(), false, adEntity);
            }

            @Override
            public void onVideoCached() {

            }

            @Override
            public void onADShow() {
                innerAdListener.onShow(adBottom.getAlli(), false, adEntity);
            }

            @Override
            public void onADExpose() {

            }

            // The reward is reported through onTimeOver, so the host treats a granted reward the
            // same as a finished countdown.
            @Override
            public void onReward() {
                innerAdListener.onTimeOver(adBottom.getAlli(), false, adEntity);
            }

            @Override
            public void onADClick() {
                innerAdListener.onClick(adBottom.getAlli(), false, adEntity);
            }

            @Override
            public void onVideoComplete() {
                innerAdListener.onVideoComplete(adEntity.getAlli(), false, adEntity);
            }

            @Override
            public void onADClose() {
                innerAdListener.onClose(adBottom.getAlli(), false, adEntity);
            }

            @Override
            public void onError(AdError adError) {
                innerAdListener.onError(adBottom.getAlli(), adEntity, 1002, "code:" + adError.getErrorCode() + "  msg:" + adError.getErrorMsg());
            }
        });
        // Loading starts here; onADLoad later reports success, and showing waits for onRender.
        ad.loadAD();
    }

    @Override
    public void onPause(AdBottom adBottom) {

    }

    @Override
    public void onResume(AdBottom adBottom) {

    }

    /**
     * The hasShown check keeps a second render from showing the same ad again.
     */
    @Override
    public void onRender(AdBottom adBottom, ViewGroup viewGroup, YLInnerAdListener ylInnerAdListener) {
        if (ad != null && !ad.hasShown())
            ad.showAD();
    }

    @Override
    public void onDestroy(AdBottom adBottom) {
        ad = null;
    }
}
