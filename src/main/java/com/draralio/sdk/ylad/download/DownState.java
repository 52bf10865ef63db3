package com.draralio.sdk.ylad.download;

/**
 * 下载类广告的应用状态
 */
public enum DownState {
    /** 未下载 */
    NONE,
    /** 下载中 */
    DOWNLOAD_ING,
    /** 已暂停 */
    DOWNLOAD_PAUSE,
    /** 下载完成, 待安装 */
    DOWNLOAD_SUCCESS,
    /** 下载失败 */
    DOWNLOAD_FAIL,
    /** 已安装, 可打开 */
    ACTIVE
}
