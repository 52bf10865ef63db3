/*
 * Loads and shows one rewarded video at a time from either the CSJ or the YLH SDK, and reports one
 * outcome to the listener. load tags each attempt with a new request id, arms a 20 second timeout
 * on the main-thread handler and starts the chosen SDK. Every SDK callback and the timeout lead
 * into finish, which acts only for the current id and then bumps it. A rewarded close lowers that
 * source's remaining count in AppConfig, which pickAdType reads on the next choice.
 */
package com.seltalia.fairyland.ad.video;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;
import com.seltalia.fairyland.common.AppConfig;
import com.seltalia.fairyland.mvp.model.VedioAdingBean;

import java.util.Random;

/**
 * 激励视频调度：两个来源，穿山甲(CSJ)和优量汇(YLH)。按服务器给的权重选来源，只选今日还有剩余次数的；
 * loadAding 首次加载，loadFailAding 换另一个来源重试。看完（得到奖励并关闭）回调 success，
 * 加载失败回调 fail，超时回调 error。每次回调后本次请求结束。
 */
public class VedioAdingManager {

    public static final String AD_TYPE_CSJ = "CSJ_VEDIO";
    public static final String AD_TYPE_YLH = "YLH_VEDIO";

    private static final String CSJ_REWARD_CODE_ID = "945123456";
    private static final String YLH_REWARD_POS_ID = "6011234567890123";
    private static final long LOAD_TIMEOUT_MS = 20000;

    /**
     * At most one of these fires per request: Error on timeout, Fail on a load, show or
     * unrewarded-close failure, and Success after a rewarded close.
     */
    public interface VedioAdingListener {
        void vedioAdingListenerError(String adType);

        void vedioAdingListenerFail(String adType);

        void vedioAdingListenerSuccess(String adType);
    }

    private static VedioAdingManager sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Random mRandom = new Random();
    private VedioAdingListener mListener;
    /**
     * Both weights start at 1, so before initAdWeight runs the two sources are drawn evenly.
     */
    private int mCsjWeight = 1;
    private int mYlhWeight = 1;
    /**
     * This stays false until initAdWeight runs. While it is false, a zero remaining count neither
     * excludes a source nor sets the finish flag.
     */
    private boolean mRulesLoaded;
    /**
     * Holds the source of the latest load; loadFailAding switches away from it.
     */
    private String mLastAdType;
    /** 每次加载加一，过期请求的回调据此丢弃 */
    private int mRequestId;

    private VedioAdingManager(Context context) {
        // Keeps only the application context, so an activity passed to getInstance is not retained
        // here.
        mContext = context.getApplicationContext();
    }

    public static synchronized VedioAdingManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VedioAdingManager(context);
        }
        return sInstance;
    }

    public void setVedioAdingListener(VedioAdingListener listener) {
        mListener = listener;
    }

    /** 服务器下发的两个来源的权重（负数按 0） */
    public void initAdWeight(int csjWeight, int ylhWeight) {
        mCsjWeight = Math.max(csjWeight, 0);
        mYlhWeight = Math.max(ylhWeight, 0);
        mRulesLoaded = true;
    }

    /** 规则已下发且两个来源今日都没有剩余次数 */
    public boolean getVedioFinishFlag() {
        return mRulesLoaded && AppConfig.csjVedioAdCount <= 0 && AppConfig.ylhAdCount <= 0;
    }

    public void loadAding(Activity activity, VedioAdingBean bean) {
        load(activity, pickAdType());
    }

    public void loadFailAding(Activity activity, VedioAdingBean bean) {
        // Any last type other than CSJ, including none yet, retries with CSJ. Remaining counts are
        // not checked on this path.
        String adType = AD_TYPE_CSJ.equals(mLastAdType) ? AD_TYPE_YLH : AD_TYPE_CSJ;
        load(activity, adType);
    }

    /**
     * 按权重选：例如 csj 权重 3、ylh 权重 1 时 3/4 选穿山甲；没有剩余次数的来源不参与，
     * 两个都不可选时按权重在两者间选（由加载结果决定）。
     */
    private String pickAdType() {
        // A source with no count left gets weight 0, but only once the rules are loaded.
        int csj = mRulesLoaded && AppConfig.csjVedioAdCount <= 0 ? 0 : mCsjWeight;
        int ylh = mRulesLoaded && AppConfig.ylhAdCount <= 0 ? 0 : mYlhWeight;
        // Example: weights 3 and 1 with both counts used up give 0 and 0 here, so the raw weights
        // 3 and 1 are restored.
        if (csj + ylh <= 0) {
            csj = mCsjWeight;
            ylh = mYlhWeight;
        }
        // This is only reached when both server weights are 0.
        if (csj + ylh <= 0) {
            return AD_TYPE_CSJ;
        }
        // nextInt(csj + ylh) is uniform from 0 to csj + ylh - 1, and values below csj pick CSJ.
        // With csj 0 and ylh 1, nextInt(1) is 0, which is not below 0, so YLH is picked.
        return mRandom.nextInt(csj + ylh) < csj ? AD_TYPE_CSJ : AD_TYPE_YLH;
    }

    private void load(Activity activity, final String adType) {
        mLastAdType = adType;
        // Stamping a new id makes callbacks from any earlier attempt stale, so finish drops them.
        final int requestId = ++mRequestId;
        // Clears the previous attempt's timeout; this handler carries nothing else.
        mHandler.removeCallbacksAndMessages(null);
        if (activity == null || activity.isFinishing()) {
            // Fails synchronously, before any timeout is armed, so the listener hears back inside
            // this call.
            finish(requestId, adType, Result.FAIL);
            return;
        }
        // If no SDK callback ends the request within 20 seconds, it ends as ERROR.
        mHandler.postDelayed(() -> finish(requestId, adType, Result.ERROR), LOAD_TIMEOUT_MS);
        if (AD_TYPE_CSJ.equals(adType)) {
            loadCsj(activity, requestId);
        } else {
            loadYlh(activity, requestId);
        }
    }

    private void loadCsj(final Activity activity, final int requestId) {
        AdSlot slot = new AdSlot.Builder().setCodeId(CSJ_REWARD_CODE_ID).setSupportDeepLink(true).setAdCount(1).build();
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(mContext);
        adNative.loadRewardVideoAd(slot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                finish(requestId, AD_TYPE_CSJ, Result.FAIL);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // A stale load is ignored. If the request is current but the activity is
                // finishing, the ad is not shown and the pending timeout later ends the request as
                // ERROR.
                if (requestId != mRequestId || activity.isFinishing()) {
                    return;
                }
                // The timeout is cancelled once the ad loads, so watching has no time limit and
                // the outcome comes from close or video error.
                mHandler.removeCallbacksAndMessages(null);
                // A one-element array gives the anonymous listener a mutable flag. Reward
                // verification sets it, and close reads it.
                final boolean[] rewarded = new boolean[1];
                ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                    }

                    @Override
                    public void onAdVideoBarClick() {
                    }

                    @Override
                    public void onAdClose() {
                        finish(requestId, AD_TYPE_CSJ, rewarded[0] ? Result.SUCCESS : Result.FAIL);
                    }

                    @Override
                    public void onVideoComplete() {
                    }

                    @Override
                    public void onVideoError() {
                        finish(requestId, AD_TYPE_CSJ, Result.FAIL);
                    }

                    @Override
                    public void onRewardVerify(boolean verify, int amount, String name) {
                        rewarded[0] = verify;
                    }

                    @Override
                    public void onSkippedVideo() {
                    }
                });
                ad.showRewardVideoAd(activity);
            }

            @Override
            public void onRewardVideoCached() {
            }
        });
    }

    private void loadYlh(final Activity activity, final int requestId) {
        final boolean[] rewarded = new boolean[1];
        // The holder lets the listener reach the ad object that is created together with it.
        final RewardVideoAD[] holder = new RewardVideoAD[1];
        holder[0] = new RewardVideoAD(activity, YLH_REWARD_POS_ID, new RewardVideoADListener() {
            @Override
            public void onADLoad() {
                if (requestId != mRequestId || activity.isFinishing()) {
                    return;
                }
                mHandler.removeCallbacksAndMessages(null);
                // An ad that was already shown is not shown again; the request fails instead.
                if (holder[0].hasShown()) {
                    finish(requestId, AD_TYPE_YLH, Result.FAIL);
                } else {
                    holder[0].showAD();
                }
            }

            @Override
            public void onVideoCached() {
            }

            @Override
            public void onADShow() {
            }

            @Override
            public void onADExpose() {
            }

            @Override
            public void onReward() {
                rewarded[0] = true;
            }

            @Override
            public void onADClick() {
            }

            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onADClose() {
                finish(requestId, AD_TYPE_YLH, rewarded[0] ? Result.SUCCESS : Result.FAIL);
            }

            @Override
            public void onError(AdError adError) {
                finish(requestId, AD_TYPE_YLH, Result.FAIL);
            }
        });
        holder[0].loadAD();
    }

    private enum Result { SUCCESS, FAIL, ERROR }

    /**
     * Acts once per request. A stale id returns at once, and the increment makes every later
     * callback for this request stale too.
     */
    private void finish(int requestId, String adType, Result result) {
        if (requestId != mRequestId) {
            return;
        }
        mRequestId++;
        mHandler.removeCallbacksAndMessages(null);
        if (result == Result.SUCCESS) {
            if (TextUtils.equals(adType, AD_TYPE_CSJ)) {
                // The count is clamped at 0. Any type other than CSJ counts against YLH.
                AppConfig.csjVedioAdCount = Math.max(AppConfig.csjVedioAdCount - 1, 0);
            } else {
                AppConfig.ylhAdCount = Math.max(AppConfig.ylhAdCount - 1, 0);
            }
        }
        // With no listener the count is still updated, but nothing is reported.
        VedioAdingListener listener = mListener;
        if (listener == null) {
            return;
        }
        switch (result) {
            case SUCCESS:
                listener.vedioAdingListenerSuccess(adType);
                break;
            case FAIL:
                listener.vedioAdingListenerFail(adType);
                break;
            default:
                listener.vedioAdingListenerError(adType);
                break;
        }
    }

    /** 页面销毁：取消等待中的请求和超时 */
    public void onDestory() {
        // Bumping the id drops any pending SDK callback; the listener stays set.
        mRequestId++;
        mHandler.removeCallbacksAndMessages(null);
    }
}
