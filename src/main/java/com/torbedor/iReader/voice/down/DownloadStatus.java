package com.torbedor.iReader.voice.down;

/**
 * 批量下载任务的状态。value 与 DownloadData.downloadStatus 的整数码一致:
 * 0 停止, 1 下载中, 2 暂停, 3 排队, 4 完成, 8 需购买, -1 出错, -2 准备中。
 */
public enum DownloadStatus {
    PREPARE(-2),
    ERROR(-1),
    STOP(0),
    DOWNLOADING(1),
    PAUSE(2),
    WAIT(3),
    FINISH(4),
    NEED_BUY(8);

    public final int value;

    DownloadStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * 未知的码当作 STOP
     */
    public static DownloadStatus fromValue(int value) {
        for (DownloadStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return STOP;
    }
}
