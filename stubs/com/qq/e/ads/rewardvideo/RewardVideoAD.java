// Stand-in for the GDT (Tencent) ad SDK: it loads no ad and answers every request with "no ad".
package com.qq.e.ads.rewardvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

public class RewardVideoAD {
    private final String mPosId;
    private final RewardVideoADListener mListener;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        mPosId = posId;
        mListener = listener;
    }

    public RewardVideoAD(Context context, String appId, String posId, RewardVideoADListener listener) {
        this(context, posId, listener);
    }

    public void loadAD() {
        if (mListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> mListener.onError(AdError.noAd()));
        }
    }

    /** 没有加载到广告, 视作已展示过, 调用方不会再 showAD */
    public boolean hasShown() {
        return true;
    }

    /** 没有可用广告: 到期时间为 0 */
    public long getExpireTimestamp() {
        return 0;
    }

    /** 没有加载到广告, 不展示任何页面 */
    public void showAD() {
    }

    public String getPosId() {
        return mPosId;
    }
}
