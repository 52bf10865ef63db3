/*
 * Playback-progress report points: each Buffer adds a trigger second to ReportData's URLs and
 * state. getBuffers creates an empty list on the first call, so it never returns null.
 */
package com.draralio.sdk.ylad.report;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频播放到指定秒数时的上报点
 */
public class BufferData {
    private List<Buffer> buffers;

    public List<Buffer> getBuffers() {
        if (buffers == null) buffers = new ArrayList<>();
        return buffers;
    }

    public static class Buffer extends ReportData {
        /** 触发的播放秒数 */
        private int time;

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }
    }
}
