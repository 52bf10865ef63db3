/*
 * The data layer of the MVP trio. YLPresenter.attach creates it by reflection through its no-arg
 * constructor and sets its presenter back-reference. Requests go through the shared
 * YLCommonRequest.
 */
package com.draralio.sdk.common.ui.mvp;

import com.draralio.sdk.common.net.YLCommonRequest;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.data.net.YLCallBack;

import java.util.Map;

/**
 * MVP 的数据层, presenter 由 YLPresenter 创建时注入
 */
public abstract class YLModel<P extends YLPresenter> {
    protected P presenter;

    /**
     * GET 请求, 结果在主线程回调
     */
    protected <T> void requestData(String url, Map<String, String> params, YLCallBack<T> callBack) {
        // The callback is passed straight through. Parsing and thread handling are up to
        // YLCommonRequest.
        YLCommonRequest.request.requestGet(url, params, callBack);
    }

    public void onDestroy() {
        FSLogcat.d(getClass().getSimpleName(), "onDestroy");
    }
}
