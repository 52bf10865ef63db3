/*
 * Wraps one rewarded video ad. loadAd stores the app id, code id, game name and game id, creates
 * the SDK ad object on the first valid call, and requests an ad. showAd records the caller's
 * RewardAdListener and shows the cached ad only if it is unshown and more than one second from
 * expiry; otherwise it reports and reloads from the stored parameters. SDK callbacks report each
 * event through adReport and pass show, click, completion, close and error on to whichever
 * listener showAd last stored. Closing an ad starts a reload, so a fresh ad is requested for the
 * next showAd.
 */
package com.talrario.gdtfit;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.cmcm.cmgame.ad.RewardAdListener;
import com.cmcm.cmgame.report.gamemoneysdk_sdk_ad_action;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

/**
 * 广点通激励视频
 */
public class GDTRewardAd {

    private static final String TAG = "gamesdk_gdtReward";
    private Activity mActivity;
    /**
     * Built once, on the first loadAd with non-empty ids, and reused after that; later loadAd
     * calls store new ids in the fields but reload this same object.
     */
    private RewardVideoAD mRewardVideoAD;
    private String mAppId;
    private String mCodeId;

    private String mGameName;
    private String mGameId;

    /**
     * Replaced on every showAd call, even a failed one; callbacks read it when they fire, so
     * events reach the most recent caller.
     */
    private RewardAdListener mRewardAdListener;

    public GDTRewardAd(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Replays the last stored parameters; used after a close and after a failed showAd.
     */
    private void loadAd() {
        loadAd(mAppId, mCodeId, mGameName, mGameId);
    }

    public void loadAd(String appId, String codeId, String gameName, String gameId) {
        Log.i(TAG, "loadAd");
        this.mAppId = appId;
        this.mCodeId = codeId;
        this.mGameName = gameName;
        this.mGameId = gameId;
        // The fields are overwritten before this check, so an invalid call also replaces the
        // earlier valid ids; for example, loadAd("", "c", ...) stores "" and returns, and each
        // later replay returns here too.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(mCodeId)) {
            Log.i(TAG, "loadAd param error and mAppId: " + mAppId +
                    " mCodeId: " + mCodeId);
            adReport((byte) 28);
            return;
        }

        // Only the first valid call constructs the ad and its listener; the request below runs on
        // every valid call.
        if(mRewardVideoAD == null) {
            mRewardVideoAD = new RewardVideoAD(mActivity, mAppId, mCodeId,
                    new RewardVideoADListener() {
                        @Override
                        public void onADLoad() {
                            Log.i(TAG, "onADLoad");
                        }

                        @Override
                        public void onVideoCached() {
                            Log.i(TAG, "onVideoCached");
                        }

                        @Override
                        public void onADShow() {
                            Log.i(TAG, "onADShow");
                            adReport((byte) 1);
                            if(mRewardAdListener != null) {
                                mRewardAdListener.onAdShow();
                            }
                        }

                        @Override
                        public void onADExpose() {
                            Log.i(TAG, "onADExpose");
                            adReport((byte) 6);
                        }

                        @Override
                        public void onReward() {
                            adReport((byte) 23);
                        }

                        @Override
                        public void onADClick() {
                            Log.i(TAG, "onADClick");
                            adReport((byte) 2);
                            if(mRewardAdListener != null) {
                                mRewardAdListener.onAdClick();
                            }
                        }

                        @Override
                        public void onVideoComplete() {
                            Log.i(TAG, "onVideoComplete");
                            adReport((byte) 22);
                            if(mRewardAdListener != null) {
                                mRewardAdListener.onAdPlayComplete();
                            }
                        }

                        @Override
                        public void onADClose() {
                            Log.i(TAG, "onADClose");
                            adReport((byte) 20);
                            if(mRewardAdListener != null) {
                                mRewardAdListener.onAdClose();
                            }
                            // The listener hears the close before the reload starts.
                            loadAd();
                        }

                        @Override
                        public void onError(AdError adError) {
                            Log.i(TAG, String.format("Reward onNoAD，adPostId = %s, eCode = %d, eMsg = %s",
                                    mCodeId, adError.getErrorCode(), adError.getErrorMsg()));
                            adReport((byte) 21);
                            if(mRewardAdListener != null) {
                                mRewardAdListener.onAdError();
                            }
                        }
                    });
        }

        mRewardVideoAD.loadAD();
    }

    public boolean showAd(RewardAdListener rewardAdListener) {
        this.mRewardAdListener = rewardAdListener;
        if(this.mRewardAdListener != null) {
            // The channel label is set before the show attempt, so the listener carries it whether
            // or not the show succeeds.
            this.mRewardAdListener.setAdChannel("优量汇");
        }

        // The expiry is compared in the elapsedRealtime time base; with getExpireTimestamp() at
        // 50000 ms the ad shows only while elapsedRealtime() is below 49000, so at 49500 the code
        // falls through to report, reload and return false.
        if (mRewardVideoAD != null && !mRewardVideoAD.hasShown()
                // 已展示或即将过期（1秒内）的广告不再展示，改为重新加载
                && SystemClock.elapsedRealtime() < (mRewardVideoAD.getExpireTimestamp() - 1000)) {
            // An exception from showAD is logged and takes the same failure path as an unusable
            // ad.
            try {
                mRewardVideoAD.showAD();
                Log.i(TAG, "showAd success");
                return true;
            } catch (Exception e) {
                Log.e(TAG, "showAd: ", e);
            }
        }

        // Every failure path reports, then requests a new ad, and returns false; the caller has to
        // call showAd again later.
        adReport((byte) 4);
        loadAd();
        Log.i(TAG, "showAd fail");
        return false;
    }

    public void destroy() {
        mActivity = null;
    }

    /**
     * A new report object is built for each event; the game name fills two fields and the code id
     * identifies the ad slot.
     */
    private void adReport(byte adAction) {
        new gamemoneysdk_sdk_ad_action().doReportEx(mGameName, mCodeId, "",
                adAction, "游戏激励视频", mGameName, "激励视频", "优量汇");
    }
}
