// Stand-in for the Kuaishou ad SDK: it loads no ad and answers every request with "no ad".
package com.kwad.sdk.api;

import android.content.Context;
import android.view.View;

/** 替身 SDK 从不返回开屏广告, 只作类型 */
public interface KsSplashScreenAd {
    View getView(Context context, SplashScreenAdInteractionListener listener);

    interface SplashScreenAdInteractionListener {
        void onAdClicked();

        void onAdShowStart();

        void onAdShowError(int code, String extra);

        void onAdShowEnd();

        void onSkippedAd();
    }
}
