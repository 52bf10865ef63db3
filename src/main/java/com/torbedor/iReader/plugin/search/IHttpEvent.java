package com.torbedor.iReader.plugin.search;

/**
 * 插件发起的网络请求的结果
 */
public interface IHttpEvent {

    void onHttpEventSuccess(Object data);

    void onHttpEventError(int event, String message);
}
