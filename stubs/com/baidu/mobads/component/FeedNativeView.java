// Stand-in for the Baidu ad SDK: it loads no ad and answers every request with "no ad".
package com.baidu.mobads.component;

import android.content.Context;
import android.widget.FrameLayout;

import com.baidu.mobad.feeds.XAdNativeResponse;

/** 信息流广告的空白视图 */
public class FeedNativeView extends FrameLayout {
    private XAdNativeResponse mAdData;

    public FeedNativeView(Context context) {
        super(context);
    }

    public void setAdData(XAdNativeResponse data) {
        mAdData = data;
    }
}
