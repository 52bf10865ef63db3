package com.draralio.sdk.common.net;

/**
 * 网络请求结果回调, 在主线程回调。T 为 String 时直接给响应文本, 否则为解析后的对象
 */
public interface YLICallBack<T> {
    void onSuccess(T data);

    void onErrorWithInfo(int httpCode, String url, String ylCode, String logID, String msg);

    void onError(int httpCode, String ylCode, String msg);
}
