/*
 * Sends the tracking URLs for one ad's lifecycle events (show, click, video begin, fail, finish,
 * pause, resume and buffer, deep-link begin, finish and error, skip, close) through one lazily
 * created shared instance. Each ReportData keeps a state that checkState reads: the report methods
 * put 2 on an event whose prerequisite has not reached 4, 3 while its URLs are in flight and 4
 * once reportUrls calls back, and a later call may retry an event held at 2. Show has no
 * prerequisite; most events wait on show, video finish and buffers on video begin, deep-link begin
 * on click, and deep-link finish and error on deep-link begin. reportUrls substitutes macros into
 * each URL, sends it, and completes once when every response has arrived or after 2 seconds.
 */
package com.draralio.sdk.ylad.report;

import com.draralio.sdk.common.executor.Dispatcher;
import com.draralio.sdk.common.executor.handler.Job;
import com.draralio.sdk.common.executor.handler.YLCoroutineScope;
import com.draralio.sdk.common.net.YLCommonRequest;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.ylad.entity.AdReportParams;
import com.draralio.sdk.ylad.entity.YLAdEntity;
import com.draralio.sdk.ylad.util.AdUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdReport {

    private String TAG = "YL_AD_REPORT";
    /**
     * Volatile so that a thread reading a non-null value in the unsynchronized first check sees a
     * fully constructed object.
     */
    private static volatile AdReport mInstance;
    private AdReport(){

    }

    /**
     * Double-checked locking: the second null check inside the lock stops two threads that both
     * saw null from each creating an instance.
     */
    public static AdReport getInstance() {
        if (mInstance == null) {
            synchronized (AdReport.class) {
                if (mInstance == null) {
                    mInstance = new AdReport();
                }
            }
        }
        return mInstance;
    }

    /**
     * Show is the root event, so there is no prerequisite check, and passing false lets state 0
     * through; once the state is 3 or 4, any repeat call is refused.
     */
    public void reportAdShow(YLAdEntity entity) {
        if (entity == null) {
            return;
        }
        ReportData data = entity.getReportEvent().getShow();
        if (data == null) {
            return;
        }
        if (!checkState(data.getState(), false)) {
            return;
        }
        final AdReportParams adReportParams = entity.getAdReportParams();
        // Marking the event in flight before sending makes checkState refuse a second call that
        // arrives while the requests are pending, so the URLs are not sent twice.
        data.setState(3);

        FSLogcat.e(TAG, "SHOW-START:" + entity.getPid());
        reportUrls(data.getUrls(), adReportParams, new ReportCallBack() {
            @Override
            public void onComplete() {
                data.setState(4);
                FSLogcat.e(TAG, "SHOW-COMPLETE:" + entity.getPid());
                entity.getReportEvent().getOnEventState().onShowState(data.getState());
            }
        }, 50, entity.getHeader());
    }

    /**
     * Example: if show is at 3 when a click arrives, click is set to 2 and nothing is sent; a
     * later call (inner or not) passes checkState on state 2 and, once show is at 4, sends the
     * click URLs. If the entity has no show data, the click is sent at once.
     */
    public void reportAdClick(YLAdEntity entity, boolean isInner) {
        if (entity == null) {
            return;
        }
        ReportData data = entity.getReportEvent().getClick();
        if (data == null) {
            return;
        }
        if (!checkState(data.getState(),  isInner)) {
            return;
        }
        final AdReportParams adReportParams = entity.getAdReportParams();
        // The 1 is overwritten by 2 or 3 in the branch below before the method returns.
        data.setState(1);
        if (entity.getReportEvent().getShow() != null &&
                entity.getReportEvent().getShow().getState() < 4) {
            data.setState(2);
        } else {
            data.setState(3);
            FSLogcat.e(TAG, "CLICK-START:" + entity.getPid());
            reportUrls(data.getUrls(), adReportParams, new ReportCallBack() {
                @Override
                public void onComplete() {
                    data.setState(4);
                    FSLogcat.e(TAG, "CLICK-COMPLETE:" + entity.getPid());
                    // Only after every click URL has answered, or the timeout has fired, does the
                    // listener get state 4, which is also what unblocks deep-link begin.
                    entity.getReportEvent().getOnEventState().onClickState(data.getState());
                }
            }, 0, entity.getHeader());
        }
    }

    /**
     * 视频播放
     */
    public void reportVideoBegin(YLAdEntity entity, boolean isInner) {
        if (entity == null) {
            return;
        }
        ReportData data = entity.getReportEvent().getVideoBegin();
        if (data == null) {
            return;
        }
        if (!checkState(data.getState(), isInner)) {
            return;
        }
        final AdReportParams adReportParams = entity.getAdReportParams();
        data.setState(1);
        if (entity.getReportEvent().getShow() != null &&
                entity.getReportEvent().getShow().getState() <  4) {
            data.setState(2);
        } else {
            data.setState(3);
            FSLogcat.e(TAG, "VIDEO-BEGIN-START:" + entity.getPid());

            reportUrls(data.getUrls(), adReportParams, new ReportCallBack() {
                @Override
                public void onComplete() {
                    data.setState(4);
                    FSLogcat.e(TAG, "VIDEO-BEGIN-COMPLETE:" + entity.getPid());
                    entity.getReportEvent().getOnEventState().onVideoBeginState(data.getState());
                }
            }, 0, entity.getHeader());
        }
    }


    public void reportVideoFail(YLAdEntity entity, boolean isInner) {
        if (entity == null) {
            return;
        }
        ReportData data = entity.getReportEvent().getVideoFail();
        if (data == null) {
            return;
        }
        if (!checkState(data.getState(), isInner)) {
            return;
        }
        final AdReportParams adReportParams = entity.getAdReportParams();
        data.setState(1);
        if (entity.getReportEvent().getShow() != null &&
                entity.getReportEvent().getShow().getState() < 4) {
            data.setState(2);
        } else {
            data.setState(3);
            FSLogcat.e(TAG, "VIDEO-FAIL-START:" + entity.getPid());

            reportUrls(data.getUrls(), adReportParams, new ReportCallBack() {
                @Override
                public void onComplete() {
                    data.setState(4);
                    FSLogcat.e(TAG, "VIDEO-FAIL-COMPLETE:" + entity.getPid());
                    entity.getReportEvent().getOnEventState().onVideoFailState(data.getState());
                }
            }, 0, entity.getHeader());
        }
    }

    public void reportVideoFinish(YLAdEntity entity, boolean isInner) {
        if (entity == null) {
            return;
        }
        ReportData data = entity.getReportEvent().getVideoFinish();

        if (data == null) {
            // With no finish data, a placeholder already at 4 is stored; reportVideoPause and
            // reportVideoResume then see the video as finished and stop, and a later
            // reportVideoFinish is refused because 4 fails checkState.
            entity.getReportEvent().setVideoFinish(new ReportData());
            entity.getReportEvent().getVideoFinish().setState(4);
            return;
        }
        if (!checkState(data.getState(), isInner)) {
            return;
        }
        final AdReportParams adReportParams = entity.getAdReportParams();

        data.setState(1);
        // Finish waits on video begin rather than on show, so it is held at 2 while video begin is
        // still pending or in flight.
        if (entity.getReportEvent().getVideoBegin() != null &&
                entity.getReportEvent().getVideoBegin().getState() < 4) {
            data.setState(2);
        } else {
            data.setState(3);
            FSLogcat.e(TAG, "VIDEO-FINISH-START:" + entity.getPid());
            reportUrls(data.getUrls(), adReportParams, new ReportCallBack() {
                @Override
                public void onComplete() {
                    data.setState(4);
                    FSLogcat.e(TAG, "VIDEO-FINISH-COMPLETE:" + entity.getPid());
                    entity.getReportEvent().getOnEventState().onVideoFinishState(data.getState());
                }
            }, 0, entity.getHeader());
        }
    }


    public void reportDpBegin(YLAdEntity entity, boolean isInner) {
        if (entity == null) {
            return;
        }
        ReportData data = entity.getReportEvent().getDpBegin();
        if (data == null) {
            return;
        }
        if (!checkState(data.getState(), isInner)) {
            return;
        }
        final AdReportParams adReportParams = entity.getAdReportParams();
        data.setState(1);
        // Deep-link begin is gated on the click event reaching 4, not on show.
        if (entity.getReportEvent().getClick() != null &&
                entity.getReportEvent().getClick().getState() < 4) {
            data.setState(2);
        } else {
            data.setState(3);
            FSLogcat.e(TAG, "DP-BEGIN-START:" + entity.getPid());
            reportUrls(data.getUrls(), adReportParams, new ReportCallBack() {
                @Override
                public void onComplete() {
                    data.setState(4);
                    FSLogcat.e(TAG, "DP-BEGIN-COMPLETE:" + entity.getPid());
                    entity.getReportEvent().getOnEventState().onDpBeginState(data.getState());
                }
            }, 0, entity.getHeader());
        }
    }


    /**
     * 跳过
     */
    public void reportSkip(YLAdEntity entity, boolean isInner) {
        if (entity == null) {
            return;
        }
        ReportData data = entity.getReportEvent().getSkip();
        if (data == null) {
            return;
        }
        if (!checkState(data.getState(), isInner)) {
            return;
        }
        final AdReportParams adReportParams = entity.getAdReportParams();
        data.setState(1);
        if (entity.getReportEvent().getShow() != null &&
                entity.getReportEvent().getShow().getState() < 4) {
            data.setState(2);
        } else {
            data.setState(3);
            FSLogcat.e(TAG, "SKIP-START:" + entity.getPid());
            reportUrls(data.getUrls(), adReportParams, new ReportCallBack() {
                @Override
                public void onComplete() {
                    data.setState(4);
                    // Unlike most other events, skip completion is logged but not passed to the
                    // event-state listener.
                    FSLogcat.e(TAG, "SKIP-COMPLETE:" + entity.getPid());
                }
            }, 0, entity.getHeader());
        }
    }

    /**
     * 关闭
     */
    public void reportClose(YLAdEntity entity, boolean isInner) {
        if (entity == null) {
            return;
        }
        ReportData data = entity.getReportEvent().getClose();
        if (data == null) {
            return;
        }
        if (!checkState(data.getState(), isInner)) {
            return;
        }
        final AdReportParams adReportParams = entity.getAdReportParams();
        data.setState(1);
        if (entity.getReportEvent().getShow() != null &&
                entity.getReportEvent().getShow().getState() < 4) {
            data.setState(2);
        } else {
            data.setState(3);
            FSLogcat.e(TAG, "CLOSE-START:" + entity.getPid());
            reportUrls(data.getUrls(), adReportParams, new ReportCallBack() {
                @Override
                public void onComplete() {
                    // Close completion, like skip, updates only its own state and log.
                    data.setState(4);
                    FSLogcat.e(TAG, "CLOSE-COMPLETE:" + entity.getPid());
                }
            }, 0, entity.getHeader());
        }
    }

    /**
     * Resume keeps no state of its own, so it can be sent any number of times; a call that is
     * blocked below records nothing and is not retried later.
     */
    public void reportVideoResume(YLAdEntity entity) {
        if (entity == null) {
            return;
        }
        ReportData data = entity.getReportEvent().getVideoResume();
        if (data == null) {
            return;
        }
        ReportData videoFinish = entity.getReportEvent().getVideoFinish();
        // A finish state of 2 or more (held, in flight or done) means the video is treated as
        // ended, so no resume is sent.
        if (videoFinish != null && videoFinish.getState() >= 2) {
            return;
        }
        final AdReportParams adReportParams = entity.getAdReportParams();

        // Resume is dropped outright while show is below 4, with no held state to retry from.
        if (entity.getReportEvent().getShow() != null &&
                entity.getReportEvent().getShow().getState() < 4) {
            return;
        }

        FSLogcat.e(TAG, "VIDEO-RESUME-START:" + entity.getPid());
        reportUrls(data.getUrls(), adReportParams, new ReportCallBack() {
            @Override
            public void onComplete() {
                FSLogcat.e(TAG, "VIDEO-RESUME-COMPLETE:" + entity.getPid());
            }
        }, 0, entity.getHeader());
    }

    /**
     * 视频暂停
     */
    public void reportVideoPause(YLAdEntity entity) {
        if (entity == null) {
            return;
        }
        ReportData data = entity.getReportEvent().getVideoPause();
        if (data == null) {
            return;
        }
        // Pause uses the same finish cut-off as resume: nothing is sent once finish is held, in
        // flight or done.
        ReportData videoFinish = entity.getReportEvent().getVideoFinish();
        if (videoFinish != null && videoFinish.getState() >= 2) {
            return;
        }
        final AdReportParams adReportParams = entity.getAdReportParams();
        // As with resume, a pause that arrives before show completes is dropped, not queued.
        if (entity.getReportEvent().getShow() != null &&
                entity.getReportEvent().getShow().getState() < 4) {
            return;
        }

        FSLogcat.e(TAG, "VIDEO-PAUSE-START:" + entity.getPid());
        reportUrls(data.getUrls(), adReportParams, new ReportCallBack() {
            @Override
            public void onComplete() {
                FSLogcat.e(TAG, "VIDEO-PAUSE-COMPLETE:" + entity.getPid());
            }
        }, 0, entity.getHeader());
    }

    /**
     * Each buffer point has its own state, so one call may send several points and skip others; a
     * point whose time has not yet passed stays untouched and is checked again on the next call.
     */
    public void reportVideoBuffer(YLAdEntity entity, boolean isInner) {
        if (entity == null) {
            return;
        }
        BufferData bufferData = entity.getReportEvent().getBuffer();
        if (bufferData == null || bufferData.getBuffers().isEmpty()) {
            return;
        }
        final AdReportParams adReportParams = entity.getAdReportParams();
        // currentMill is read once, so every buffer point in this pass is compared against the
        // same playback time.
        long time = adReportParams.currentMill;
        for (BufferData.Buffer buffer : bufferData.getBuffers()) {
            if (!checkState(buffer.getState(), isInner)) continue;
            // getTime() is scaled by 1000 to compare against currentMill: a point with time 5 is
            // skipped at currentMill 4800 and sent at 5200.
            if (buffer.getTime() * 1000 < time) {
                buffer.setState(1);
                // Buffer points are gated on video begin, not show, and a point held at 2 is
                // retried only by a later call.
                if (entity.getReportEvent().getVideoBegin() != null &&
                        entity.getReportEvent().getVideoBegin().getState() < 4) {
                    buffer.setState(2);
                } else {
                    buffer.setState(3);
                    FSLogcat.e(TAG, "BUFFER-START:" + entity.getPid() + " -TIME:" + buffer.getTime());
                    reportUrls(buffer.getUrls(), adReportParams, new ReportCallBack() {
                        @Override
                        public void onComplete() {
                            buffer.setState(4);
                            FSLogcat.e(TAG, "BUFFER-COMPLETE:" + entity.getPid() + " -TIME:" + buffer.getTime());
                        }
                    }, 0, entity.getHeader());
                }
            }
        }
    }


    public void reportDpFinish(YLAdEntity entity, boolean isInner) {
        if (entity == null) {
            return;
        }
        ReportData data = entity.getReportEvent().getDpFinish();
        if (data == null) {
            return;
        }
        if (!checkState(data.getState(), isInner)) {
            return;
        }
        final AdReportParams adReportParams = entity.getAdReportParams();
        data.setState(1);
        // Deep-link finish and deep-link error both wait for deep-link begin to reach 4.
        if (entity.getReportEvent().getDpBegin() != null &&
                entity.getReportEvent().getDpBegin().getState() < 4) {
            data.setState(2);
        } else {
            data.setState(3);
            FSLogcat.e(TAG, "DP-FINISH-START:" + entity.getPid());
            reportUrls(data.getUrls(), adReportParams, new ReportCallBack() {
                @Override
                public void onComplete() {
                    data.setState(4);
                    FSLogcat.e(TAG, "DP-FINISH-COMPLETE:" + entity.getPid());
                    entity.getReportEvent().getOnEventState().onDpFinishState(data.getState());
                }
            }, 0, entity.getHeader());
        }
    }

    public void reportDpError(YLAdEntity entity, boolean isInner) {
        if (entity == null) {
            return;
        }
        ReportData data = entity.getReportEvent().getDpError();
        if (data == null) {
            return;
        }
        if (!checkState(data.getState(), isInner)) {
            return;
        }
        final AdReportParams adReportParams = entity.getAdReportParams();
        data.setState(1);
        if (entity.getReportEvent().getDpBegin() != null &&
                entity.getReportEvent().getDpBegin().getState() < 4) {
            data.setState(2);
        } else {
            data.setState(3);
            FSLogcat.e(TAG, "DP-ERROR-START:" + entity.getPid());
            reportUrls(data.getUrls(), adReportParams, new ReportCallBack() {
                @Override
                public void onComplete() {
                    data.setState(4);
                    FSLogcat.e(TAG, "DP-ERROR-COMPLETE:" + entity.getPid());
                    entity.getReportEvent().getOnEventState().onDpErrorState(data.getState());
                }
            }, 0, entity.getHeader());
        }
    }

    /**
     * Reports each URL in order, spaced by delay, and calls callBack exactly once: when the
     * response count reaches the list size, after 2 s, or when the last URL throws. A null or
     * empty list completes at once on the caller's thread, with no timeout scheduled.
     */
    public void reportUrls(final List<String> urls, final AdReportParams adReportParams,
                           final ReportCallBack callBack, long delay, final Map<String, String> header) {
        if (urls == null || urls.isEmpty()) {
            if (callBack != null) callBack.onComplete();
            return;
        }
        // Shared by the timeout, the response counter and the exception path so that only the
        // first of them to fire runs callBack.
        final AtomicBoolean completed = new AtomicBoolean(false);
        // Timeout: if not enough responses arrive within 2000 ms on the main dispatcher,
        // completion is forced, so the event still moves from 3 to 4 and does not stay in flight.
        final Job job = YLCoroutineScope.instance.executeDelay(Dispatcher.MAIN, new Runnable() {
            @Override
            public void run() {
                FSLogcat.e(TAG, "超时2s：");
                if (callBack != null && completed.compareAndSet(false, true)) callBack.onComplete();
            }
        }, 2000);
        // One counter object is shared by all requests; only onSuccess and onError advance it, so
        // a response that reaches neither leaves completion to the timeout.
        AdReportCallBack adReportCallBack = new AdReportCallBack() {
            @Override
            public void onComplete() {
                // getAddIndex increments before returning, starting from 0, so with three URLs the
                // third response returns 3 and triggers completion.
                if (getAddIndex() == urls.size()) {
                    if (null != job){
                        job.cancel();
                    }
                    if (callBack != null && completed.compareAndSet(false, true)) {
                        callBack.onComplete();
                    }
                }
            }
        };
        for (int i = 0; i < urls.size(); i++){
            final int finalI = i;
            // URL i is sent after i * delay ms; the report methods use 0 for every event except
            // show.
            YLCoroutineScope.instance.executeDelay(Dispatcher.MAIN, new Runnable() {
                @Override
                public void run() {
                    try {
                        String url = urls.get(finalI);
                        // Macros in the stored URL are filled from the ad's report parameters just
                        // before sending, so the values reflect the time of the send.
                        url = AdUtils.processMacroUrl(url, adReportParams);
                        YLCommonRequest.request.requestGet(url, null, adReportCallBack, header);
                    } catch (Exception e) {
                        FSLogcat.e(TAG, "上报失败·····");
                        if (finalI == urls.size() - 1) {
                            job.cancel();
                            if (callBack != null && completed.compareAndSet(false, true)) {
                                callBack.onComplete();
                            }
                        }
                    }
                }
            }, i * delay);
        }
    }

    /**
     * 状态 0 仅在非内部触发时可上报，状态 2 可再次上报，其余状态不上报
     */
    private boolean checkState(int state, boolean isInner) {
        // So states 1, 3, 4 and any other value always block: checkState(0, true) is false,
        // checkState(0, false) and checkState(2, true) are true.
        switch (state) {
            case 0:
                if (isInner) return false;
                break;
            case 2:
                break;
            default:
                return false;
        }
        return true;
    }

}
