// Stand-in for the GDT (Tencent) ad SDK: it loads no ad and answers every request with "no ad".
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

/** 视频素材的空白容器 */
public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
