// Stand-in for the Baidu ad SDK: it loads no ad and answers every request with "no ad".
package com.baidu.mobad.feeds;

import android.view.View;

/** 替身 SDK 从不返回广告素材, 只作类型 */
public interface NativeResponse {
    void registerViewForInteraction(View view, AdInteractionListener listener);

    interface AdInteractionListener {
        void onAdClick();

        void onADExposed();

        void onAdUnionClick();

        void onADStatusChanged();
    }
}
