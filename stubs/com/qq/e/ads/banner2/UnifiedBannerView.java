// Stand-in for the GDT (Tencent) ad SDK: it loads no ad and answers every request with "no ad".
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

/** 空白的横幅容器: 不加载内容 */
public class UnifiedBannerView extends FrameLayout {
    private final String mPosId;
    private UnifiedBannerADListener mListener;
    private int mRefreshSeconds;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        mPosId = posId;
        mListener = listener;
    }

    /**
     * The interval is only stored and nothing reloads the banner, whereas the GDT banner refreshes
     * itself at this interval.
     */
    public void setRefresh(int seconds) {
        mRefreshSeconds = seconds;
    }

    public void loadAD() {
        final UnifiedBannerADListener listener = mListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onNoAD(AdError.noAd()));
        }
    }

    public void destroy() {
        mListener = null;
        removeAllViews();
    }

    public String getPosId() {
        return mPosId;
    }
}
