// Stand-in for the GDT (Tencent) ad SDK: it loads no ad and answers every request with "no ad".
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {
    private final String mPosId;
    private UnifiedInterstitialADListener mListener;
    private UnifiedInterstitialMediaListener mMediaListener;
    private VideoOption mVideoOption;
    private int mMinVideoDuration;
    private int mMaxVideoDuration;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        mPosId = posId;
        mListener = listener;
    }

    /**
     * The appId is dropped here, unlike the GDT SDK's older four-argument form, which used it as
     * the app id for this position.
     */
    public UnifiedInterstitialAD(Activity activity, String appId, String posId, UnifiedInterstitialADListener listener) {
        this(activity, posId, listener);
    }

    public void setVideoOption(VideoOption option) {
        mVideoOption = option;
    }

    /**
     * The minimum and maximum durations are only stored here; unlike the GDT SDK, no video-length
     * filter applies.
     */
    public void setMinVideoDuration(int seconds) {
        mMinVideoDuration = seconds;
    }

    public void setMaxVideoDuration(int seconds) {
        mMaxVideoDuration = seconds;
    }

    public void setMediaListener(UnifiedInterstitialMediaListener listener) {
        mMediaListener = listener;
    }

    public void loadAD() {
        reportNoAd();
    }

    public void loadFullScreenAD() {
        reportNoAd();
    }

    private void reportNoAd() {
        final UnifiedInterstitialADListener listener = mListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onNoAD(AdError.noAd()));
        }
    }

    /** 以下展示方法: 没有加载到广告, 不弹出任何页面 */
    public void show() {
    }

    public void show(Activity activity) {
    }

    public void showFullScreenAD(Activity activity) {
    }

    public void destroy() {
        mListener = null;
        mMediaListener = null;
    }

    public String getPosId() {
        return mPosId;
    }
}
