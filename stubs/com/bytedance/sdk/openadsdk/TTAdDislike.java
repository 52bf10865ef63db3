// Stand-in for the Pangle (ByteDance) ad SDK: it loads no ad and answers every request with "no ad".
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onSelected(int position, String value);

        void onCancel();

        void onRefuse();
    }
}
