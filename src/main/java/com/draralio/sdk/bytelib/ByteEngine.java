/*
 * Adapts one ad network's SDK to the host ThirdEngine contract. init starts the SDK once, and
 * onRequest asks ByteRequestManager for a format-specific ThirdRequest and starts its load. The
 * render and lifecycle calls that follow are forwarded to that request. Only the most recent
 * request is kept, so onRender, onPause, onResume and onDestroy act on whatever onRequest created
 * last. onDestroy then clears it, and later forwarding calls do nothing until the next onRequest.
 */
package com.draralio.sdk.bytelib;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdEngine;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

public class ByteEngine extends ThirdEngine {

    /**
     * Shared by all forwarding methods; replaced on every onRequest and set to null by onDestroy.
     */
    private ThirdRequest request;
    /**
     * Set only after TTAdSdk.init has been called, so an empty appid leaves it false and a later
     * init with a non-empty appid still initialises the SDK.
     */
    private boolean isInit = false;

    @Override
    public void init(Context context, String appid) {
        if (!isInit && !TextUtils.isEmpty(appid)) {
            TTAdSdk.init(context.getApplicationContext(),
                    new TTAdConfig.Builder()
                            .appId(appid)
                            .useTextureView(true) //使用TextureView控件播放视频
                            .appName("sdk")
                            .titleBarTheme(1)
                            .allowShowNotify(true) //是否允许sdk展示通知栏提示
                            .allowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
                            .directDownloadNetworkType(4, 3) //允许直接下载的网络状态集合
                            .supportMultiProcess(false)//是否支持多进程
                            .build());
            isInit = true;
        }
    }

    @Override
    public void onRequest(YLInnerAdListener innerListener, AdBottom item, YLAdEntity entity, YLAdConstants.AdName adType, Context context) {
        if (null == item || TextUtils.isEmpty(item.getPsid())) {
            if (innerListener != null)
                innerListener.onError(entity.getAlli(), entity, 1003, "byte params illegal!");
            return;
        }
        // Overwrites the previous request even when the result is null, so forwarding calls stop
        // reaching the older one.
        request = ByteRequestManager.getInstance().getRequest(item, adType);
        if (null == request) {
            if (innerListener != null)
                innerListener.onError(item.getAlli(), entity, 1003, "byte type is error!");
            return;
        }
        request.request(innerListener, item, entity, adType, context);
    }

    @Override
    public void onDestroy(AdBottom bottom) {
        if (null != request)
            request.onDestroy(bottom);
        request = null;
    }

    @Override
    public void onPause(AdBottom bottom) {
        if (null != request) {
            request.onPause(bottom);
        }
    }

    @Override
    public void onResume(AdBottom bottom) {
        if (null != request) {
            request.onResume(bottom);
        }
    }

    @Override
    public void onRender(AdBottom item, ViewGroup container, YLInnerAdListener innerListener) {
        if (null != request)
            request.onRender(item, container, innerListener);
    }
}
