// Stand-in for the GDT (Tencent) ad SDK: it loads no ad and answers every request with "no ad".
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

/** 模板广告视图: 替身 SDK 从不返回它, 只作类型 */
public class NativeExpressADView extends FrameLayout {
    private NativeExpressMediaListener mMediaListener;

    public NativeExpressADView(Context context) {
        super(context);
    }

    public void setMediaListener(NativeExpressMediaListener listener) {
        mMediaListener = listener;
    }

    public void render() {
        requestLayout();
    }

    public void destroy() {
        mMediaListener = null;
        removeAllViews();
    }
}
