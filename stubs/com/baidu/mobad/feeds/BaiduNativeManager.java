// Stand-in for the Baidu ad SDK: it loads no ad and answers every request with "no ad".
package com.baidu.mobad.feeds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class BaiduNativeManager {
    public static final String NO_AD_CODE = "NO_AD";
    private static final String NO_AD_MSG = "no ad (stand-in SDK)";

    private final String mAdPlaceId;

    public BaiduNativeManager(Context context, String adPlaceId) {
        mAdPlaceId = adPlaceId;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** 信息流: 无广告经 onLoadFail(message, code) 回调 */
    public void loadFeedAd(RequestParameters parameters, NativeLoadListener listener) {
        // Never requests an ad: onLoadFail is always posted, where the Baidu SDK fetches ads for
        // the place id and can answer onNativeLoad.
        post(() -> listener.onLoadFail(NO_AD_MSG, NO_AD_CODE));
    }

    /** 竖版视频: 无广告经 onNativeFail 回调 */
    public void loadPortraitVideoAd(RequestParameters parameters, PortraitVideoAdListener listener) {
        post(() -> listener.onNativeFail(NativeErrorCode.LOAD_AD_FAILED));
    }

    public interface NativeLoadListener {
        void onNativeLoad(List<NativeResponse> list);

        void onNativeFail(NativeErrorCode errorCode);

        void onLoadFail(String message, String errorCode);

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();

        void onLpClosed();
    }

    public interface PortraitVideoAdListener {
        void onAdClick();

        void onNativeLoad(List<NativeResponse> list);

        void onNativeFail(NativeErrorCode errorCode);

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();

        void onLpClosed();
    }
}
