/*
 * Report URLs for each event of one ad, one ReportData per event plus playback points in
 * BufferData; only videoFinish has a setter. getOnEventState substitutes the shared no-op NONE
 * when no listener is set, so report code can call it without a check. Event fields stay null when
 * the server omits them.
 */
package com.draralio.sdk.ylad.report;

/**
 * 一条广告各事件的上报数据; 事件上报完成后通知 onEventState
 */
public class ReportEvent {
    private ReportData show;
    private ReportData click;
    private ReportData close;
    private ReportData skip;
    private ReportData videoBegin;
    private ReportData videoPause;
    private ReportData videoResume;
    private ReportData videoFinish;
    private ReportData videoFail;
    private ReportData dpBegin;
    private ReportData dpFinish;
    private ReportData dpError;
    private BufferData buffer;
    /**
     * Transient, so the entity JSON stored by YLAdJumpUtil.download carries no listener.
     */
    private transient OnEventState onEventState;

    /** 各事件上报完成时的状态回调; 默认不处理 */
    public interface OnEventState {
        /**
         * Default no-op methods let a listener override only the events it needs; close, skip,
         * videoPause and videoResume have no callback here.
         */
        default void onShowState(int state) {
        }

        default void onClickState(int state) {
        }

        default void onVideoBeginState(int state) {
        }

        default void onVideoFinishState(int state) {
        }

        default void onVideoFailState(int state) {
        }

        default void onDpBeginState(int state) {
        }

        default void onDpFinishState(int state) {
        }

        default void onDpErrorState(int state) {
        }
    }

    /**
     * Shared instance that overrides nothing, so every call on it does nothing.
     */
    private static final OnEventState NONE = new OnEventState() {
    };

    public OnEventState getOnEventState() {
        return onEventState != null ? onEventState : NONE;
    }

    /**
     * Passing null restores the no-op behaviour through getOnEventState.
     */
    public void setOnEventState(OnEventState onEventState) {
        this.onEventState = onEventState;
    }

    public ReportData getShow() {
        return show;
    }

    public ReportData getClick() {
        return click;
    }

    public ReportData getClose() {
        return close;
    }

    public ReportData getSkip() {
        return skip;
    }

    public ReportData getVideoBegin() {
        return videoBegin;
    }

    public ReportData getVideoPause() {
        return videoPause;
    }

    public ReportData getVideoResume() {
        return videoResume;
    }

    public ReportData getVideoFinish() {
        return videoFinish;
    }

    public void setVideoFinish(ReportData videoFinish) {
        this.videoFinish = videoFinish;
    }

    public ReportData getVideoFail() {
        return videoFail;
    }

    public ReportData getDpBegin() {
        return dpBegin;
    }

    public ReportData getDpFinish() {
        return dpFinish;
    }

    public ReportData getDpError() {
        return dpError;
    }

    public BufferData getBuffer() {
        return buffer;
    }
}
