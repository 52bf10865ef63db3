/*
 * Abstract base for one third-party ad network: init brings up the network's SDK with its app id,
 * and the other methods load, show and follow the page lifecycle of that network's ads.
 * AdEngineService keeps one instance per network, so requests for different slots reach the same
 * object and are told apart by the AdBottom passed in.
 */
package com.draralio.sdk.ylad.engine.third;

import android.content.Context;
import android.view.ViewGroup;

import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

/**
 * 一个第三方广告联盟的接入: init 以联盟 appId 初始化其 SDK, onRequest 按打底配置选出具体请求
 */
public abstract class ThirdEngine {

    public abstract void init(Context context, String appId);

    /**
     * Loads an ad of the kind described by adBottom and reports the outcome through listener.
     */
    public abstract void onRequest(YLInnerAdListener listener, AdBottom adBottom, YLAdEntity adEntity,
                                   YLAdConstants.AdName adName, Context context);

    public abstract void onPause(AdBottom adBottom);

    public abstract void onResume(AdBottom adBottom);

    public abstract void onRender(AdBottom adBottom, ViewGroup container, YLInnerAdListener listener);

    public abstract void onDestroy(AdBottom adBottom);
}
