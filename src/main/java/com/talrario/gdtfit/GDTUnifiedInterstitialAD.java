/*
 * Wraps one interstitial ad, using two state fields: mLoadingStatus follows the current request
 * and mShowType follows whether a show is active, pending or dismissed. loadAd destroys any
 * earlier ad object, builds a new one and marks the state as loading. A showAd call made during
 * loading only records a pending show, which onADReceive completes by calling showAd again. A
 * missing or failed ad makes showAd reset its state and reload. Closing the ad restores the system
 * bars and reloads, so one instance cycles through load, show, close and load again.
 */
package com.talrario.gdtfit;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.cmcm.cmgame.report.gamemoneysdk_sdk_ad_action;
import com.cmcm.cmgame.utils.DeviceUtils;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

/**
 * 广点通插屏
 */
public class GDTUnifiedInterstitialAD {

    private static final String TAG = "gamesdk_gdtInter2";
    private UnifiedInterstitialAD mUnifiedInterstitialAD;
    private Activity mActivity;
    private String mGameName;
    private String mAdId;
    private String mAppId;

    /**
     * These show states share the values 1 to 3 with the loading states below, so each set must
     * only be compared against its own field.
     */
    private static final int TYPE_SHOWING = 1;
    private static final int TYPE_WAIT_SHOWING = 2;
    private static final int TYPE_DISMISS = 3;

    private int mShowType = TYPE_DISMISS;

    private static final int TYPE_LOADING = 1;
    private static final int TYPE_LOAD_SUCCESS = 2;
    private static final int TYPE_LOAD_FAIL = 3;

    /**
     * Starts at 0, which matches no constant; showAd then sees a null ad and starts the first
     * load.
     */
    private int mLoadingStatus;

    public GDTUnifiedInterstitialAD(Activity activity, String appId, String adId, String gameName) {
        this.mActivity = activity;
        this.mAppId = appId;
        this.mAdId = adId;
        this.mGameName = gameName;
    }

    public void loadAd() {
        Log.i(TAG, "loadAd");

        if (TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mAdId)) {
            Log.i(TAG, "loadAd param error and mAppId: " + mAppId + " mCodeId: " + mAdId);
            return;
        }

        // The previous ad is destroyed before its replacement is built, so only one ad object is
        // live at a time.
        if(mUnifiedInterstitialAD != null) {
            mUnifiedInterstitialAD.destroy();
            mUnifiedInterstitialAD = null;
        }
        mUnifiedInterstitialAD = new UnifiedInterstitialAD(mActivity, mAppId, mAdId,
                new UnifiedInterstitialADListener() {

                    @Override
                    public void onADReceive() {
                        Log.i(TAG, "onADReceive");
                        mLoadingStatus = TYPE_LOAD_SUCCESS;
                        // Completes a show that was queued during loading; showAd now finds
                        // TYPE_LOAD_SUCCESS and displays the ad.
                        if (mShowType == TYPE_WAIT_SHOWING) {
                            showAd();
                        }
                    }

                    @Override
                    public void onVideoCached() {}

                    @Override
                    public void onNoAD(AdError adError) {
                        Log.i(TAG, String.format("Inter2 onNoAD，adPostId = %s, eCode = %d, eMsg = %s",
                                mAdId, adError.getErrorCode(), adError.getErrorMsg()));
                        // A pending TYPE_WAIT_SHOWING is dropped, since the ad it waited for
                        // never arrived. The next showAd sees TYPE_LOAD_FAIL and reloads.
                        if (mShowType == TYPE_WAIT_SHOWING) {
                            mShowType = TYPE_DISMISS;
                        }
                        mLoadingStatus = TYPE_LOAD_FAIL;
                        adReport((byte) 21);
                    }

                    @Override
                    public void onADOpened() {}

                    @Override
                    public void onADExposure() {}

                    // 插屏广告点击回调
                    @Override
                    public void onADClicked() {
                        Log.i(TAG, "onADClicked");
                        adReport((byte) 2);
                    }

                    @Override
                    public void onADLeftApplication() {
                    }

                    // 插屏广告关闭回调
                    @Override
                    public void onADClosed() {
                        Log.i(TAG, "onADClosed");
                        // Restores the system bars on the activity after the ad closes, then
                        // reloads; this sets TYPE_LOADING, so a showAd call before the new ad
                        // arrives is queued.
                        DeviceUtils.dismissTaskBar(mActivity);
                        DeviceUtils.dismissVirtualKey(mActivity);
                        loadAd();
                    }
                });
        mLoadingStatus = TYPE_LOADING;
        mUnifiedInterstitialAD.loadAD();
    }

    public boolean showAd() {
        // Returns true even though nothing is on screen yet, because the show is queued for
        // onADReceive.
        if (mLoadingStatus == TYPE_LOADING) {
            // 加载中，等加载完成后再展示
            mShowType = TYPE_WAIT_SHOWING;
            return true;
        }
        // A null ad or a failed load clears any pending show, starts a fresh request and returns
        // false.
        if (mUnifiedInterstitialAD == null|| mLoadingStatus == TYPE_LOAD_FAIL){
            mShowType = TYPE_DISMISS;
            loadAd();
            return false;
        }
        try {
            // The state is set before show(); adReport runs only if show() returns without
            // throwing.
            mShowType = TYPE_SHOWING;
            mUnifiedInterstitialAD.show();
            adReport((byte) 1);
            Log.i(TAG, "showAd success");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "showAd: ", e);
        }
        return false;
    }

    public void destroy() {
        mActivity = null;

        if (mUnifiedInterstitialAD != null) {
            mUnifiedInterstitialAD.destroy();
        }
    }

    /**
     * Same report format as the rewarded wrapper, labelled for the interstitial slot with the ad
     * id as the slot identifier.
     */
    private void adReport(byte adAction) {
        new gamemoneysdk_sdk_ad_action().doReportEx(mGameName, mAdId, "",
                adAction, "游戏内插屏", mGameName, "模板插屏", "优量汇");
    }
}
