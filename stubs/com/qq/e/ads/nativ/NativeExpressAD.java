// Stand-in for the GDT (Tencent) ad SDK: it loads no ad and answers every request with "no ad".
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class NativeExpressAD {
    private final ADSize mSize;
    private final String mPosId;
    private final NativeExpressADListener mListener;
    private VideoOption mVideoOption;
    private int mVideoPlayPolicy;

    public NativeExpressAD(Context context, ADSize size, String posId, NativeExpressADListener listener) {
        mSize = size;
        mPosId = posId;
        mListener = listener;
    }

    public NativeExpressAD(Context context, ADSize size, String appId, String posId, NativeExpressADListener listener) {
        this(context, size, posId, listener);
    }

    public void setVideoOption(VideoOption option) {
        mVideoOption = option;
    }

    public void setVideoPlayPolicy(int policy) {
        mVideoPlayPolicy = policy;
    }

    /**
     * In this stub, count is ignored and a single onNoAD is posted per call, whereas the GDT SDK
     * requests up to count ads and passes them to onADLoaded.
     */
    public void loadAD(int count) {
        if (mListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> mListener.onNoAD(AdError.noAd()));
        }
    }

    public interface NativeExpressADListener {
        void onADLoaded(List<NativeExpressADView> list);

        void onRenderFail(NativeExpressADView view);

        void onRenderSuccess(NativeExpressADView view);

        void onADExposure(NativeExpressADView view);

        void onADClicked(NativeExpressADView view);

        void onADClosed(NativeExpressADView view);

        void onADLeftApplication(NativeExpressADView view);

        void onADOpenOverlay(NativeExpressADView view);

        void onADCloseOverlay(NativeExpressADView view);

        void onNoAD(AdError adError);
    }
}
