// Stand-in for the GDT (Tencent) ad SDK: it loads no ad and answers every request with "no ad".
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

public class NativeUnifiedAD {
    private final String mPosId;
    private final NativeADUnifiedListener mListener;
    private String mVastClassName;
    private int mMinVideoDuration;
    private int mMaxVideoDuration;
    private int mVideoPlayPolicy;
    private int mVideoADContainerRender;

    public NativeUnifiedAD(Context context, String posId, NativeADUnifiedListener listener) {
        mPosId = posId;
        mListener = listener;
    }

    public void setVastClassName(String className) {
        mVastClassName = className;
    }

    public void setMinVideoDuration(int seconds) {
        mMinVideoDuration = seconds;
    }

    public void setMaxVideoDuration(int seconds) {
        mMaxVideoDuration = seconds;
    }

    public void setVideoPlayPolicy(int policy) {
        mVideoPlayPolicy = policy;
    }

    public void setVideoADContainerRender(int render) {
        mVideoADContainerRender = render;
    }

    /**
     * In this stub, count is ignored and a single onNoAD is posted per call, whereas the GDT SDK
     * requests up to count ads for onADLoaded.
     */
    public void loadData(int count) {
        if (mListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> mListener.onNoAD(AdError.noAd()));
        }
    }
}
