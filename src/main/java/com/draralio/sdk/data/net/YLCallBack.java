/*
 * Subclasses implement only onError. The detailed error variant drops the URL and log ID and
 * forwards the rest.
 */
package com.draralio.sdk.data.net;

import com.draralio.sdk.common.net.YLICallBack;

/**
 * 视频接口回调: YLICallBack 带请求信息的错误回调并入 onError
 */
public abstract class YLCallBack<T> implements YLICallBack<T> {

    @Override
    public void onErrorWithInfo(int httpCode, String url, String ylCode, String logID, String msg) {
        onError(httpCode, ylCode, msg);
    }
}
