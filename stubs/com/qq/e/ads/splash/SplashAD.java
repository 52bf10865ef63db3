// Stand-in for the GDT (Tencent) ad SDK: it loads no ad and answers every request with "no ad".
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    private final String mPosId;
    private final SplashADListener mListener;

    public SplashAD(Activity activity, String posId, SplashADListener listener) {
        mPosId = posId;
        mListener = listener;
    }

    /** 只拉取不展示: 替身无广告, 异步回调 onNoAD */
    public void fetchAdOnly() {
        if (mListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> mListener.onNoAD(AdError.noAd()));
        }
    }

    /** 没有拉到广告, 容器保持原样 */
    public void showAd(ViewGroup container) {
    }

    public String getPosId() {
        return mPosId;
    }
}
