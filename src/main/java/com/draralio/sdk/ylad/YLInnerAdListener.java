package com.draralio.sdk.ylad;

import com.draralio.sdk.ylad.entity.YLAdEntity;

/**
 * 广告引擎内部的事件回调。alli 为广告来源(联盟/类型)编号; isInner 为 true 时事件来自自渲染的视图。
 */
public interface YLInnerAdListener {
    void onSuccess(int alli, boolean isCache, YLAdEntity entity);

    void onAdEmpty(int alli, boolean isInner, YLAdEntity entity);

    void onError(int alli, YLAdEntity entity, int code, String message);

    void onRenderError(int alli, YLAdEntity entity, int code, String message);

    void onShow(int alli, boolean isInner, YLAdEntity entity);

    void onClick(int alli, boolean isInner, YLAdEntity entity);

    void onClose(int alli, boolean isInner, YLAdEntity entity);

    void onSkip(int alli, boolean isInner, YLAdEntity entity);

    void onTimeOver(int alli, boolean isInner, YLAdEntity entity);

    void onVideoStart(int alli, boolean isInner, YLAdEntity entity);

    void onVideoPause(int alli, boolean isInner, YLAdEntity entity);

    void onVideoResume(int alli, boolean isInner, YLAdEntity entity);

    void onVideoComplete(int alli, boolean isInner, YLAdEntity entity);

    void onVideoError(int alli, boolean isInner, YLAdEntity entity);
}
