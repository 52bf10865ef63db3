package com.draralio.sdk.ylad;

import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.ylad.entity.YLAdEntity;

/**
 * YLInnerAdListener 的便捷实现: 只覆写关心的事件, 其余事件记日志
 */
public class YLAdSimpleListener implements YLInnerAdListener {
    private static final String TAG = "YLAdListener";

    private static void log(String event, int alli) {
        FSLogcat.d(TAG, event + " alli=" + alli);
    }

    @Override
    public void onSuccess(int alli, boolean isCache, YLAdEntity entity) {
        log("success", alli);
    }

    @Override
    public void onAdEmpty(int alli, boolean isInner, YLAdEntity entity) {
        log("empty", alli);
    }

    @Override
    public void onError(int alli, YLAdEntity entity, int code, String message) {
        FSLogcat.e(TAG, "error alli=" + alli + " " + code + " " + message);
    }

    @Override
    public void onRenderError(int alli, YLAdEntity entity, int code, String message) {
        FSLogcat.e(TAG, "render error alli=" + alli + " " + code + " " + message);
    }

    @Override
    public void onShow(int alli, boolean isInner, YLAdEntity entity) {
        log("show", alli);
    }

    @Override
    public void onClick(int alli, boolean isInner, YLAdEntity entity) {
        log("click", alli);
    }

    @Override
    public void onClose(int alli, boolean isInner, YLAdEntity entity) {
        log("close", alli);
    }

    @Override
    public void onSkip(int alli, boolean isInner, YLAdEntity entity) {
        log("skip", alli);
    }

    @Override
    public void onTimeOver(int alli, boolean isInner, YLAdEntity entity) {
        log("time over", alli);
    }

    @Override
    public void onVideoStart(int alli, boolean isInner, YLAdEntity entity) {
        log("video start", alli);
    }

    @Override
    public void onVideoPause(int alli, boolean isInner, YLAdEntity entity) {
        log("video pause", alli);
    }

    @Override
    public void onVideoResume(int alli, boolean isInner, YLAdEntity entity) {
        log("video resume", alli);
    }

    @Override
    public void onVideoComplete(int alli, boolean isInner, YLAdEntity entity) {
        log("video complete", alli);
    }

    @Override
    public void onVideoError(int alli, boolean isInner, YLAdEntity entity) {
        log("video error", alli);
    }
}
