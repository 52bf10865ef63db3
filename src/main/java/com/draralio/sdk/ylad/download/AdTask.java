package com.draralio.sdk.ylad.download;

import com.draralio.sdk.ylad.entity.YLAdEntity;

/**
 * 一个下载类广告的应用下载任务: download 为进度与状态, extra 为发起下载的广告
 */
public class AdTask {
    /** 下载中 */
    public static final int STATE_RUNNING = 1;
    /** 已暂停 */
    public static final int STATE_PAUSED = 2;
    /** 已结束(完成或失败) */
    public static final int STATE_DONE = 3;

    private final Download download;
    private final YLAdEntity extra;

    public AdTask(String url, YLAdEntity extra) {
        this.download = new Download(url);
        this.extra = extra;
    }

    public Download getDownload() {
        return download;
    }

    public YLAdEntity getExtra() {
        return extra;
    }

    public static class Download {
        private final String url;
        private int state = STATE_RUNNING;
        private int progress;

        Download(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        /** 通知 id: 由下载地址得出, 同一地址的任务共用一条通知 */
        public int getIntID() {
            return url == null ? 0 : url.hashCode();
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = Math.max(0, Math.min(100, progress));
        }
    }
}
