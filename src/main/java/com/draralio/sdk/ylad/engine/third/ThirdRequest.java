/*
 * Contract for one ad format of a network, with the same request and lifecycle calls as
 * ThirdEngine: request loads an ad, onRender shows it in a container, and onPause, onResume and
 * onDestroy follow the host page, each keyed by the AdBottom that configured it.
 */
package com.draralio.sdk.ylad.engine.third;

import android.content.Context;
import android.view.ViewGroup;

import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

/**
 * 一种第三方广告(开屏、信息流、激励视频...)的一次请求: request 拉取, onRender 展示到容器
 */
public interface ThirdRequest {
    void request(YLInnerAdListener listener, AdBottom adBottom, YLAdEntity adEntity,
                 YLAdConstants.AdName adName, Context context);

    void onPause(AdBottom adBottom);

    void onResume(AdBottom adBottom);

    void onRender(AdBottom adBottom, ViewGroup container, YLInnerAdListener listener);

    void onDestroy(AdBottom adBottom);
}
