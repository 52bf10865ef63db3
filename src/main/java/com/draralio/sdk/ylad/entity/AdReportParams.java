/*
 * Mutable values that AdUtils.processMacroUrl writes into report URLs as decimal strings; the -999
 * defaults are sent as they are when no tap was recorded.
 */
package com.draralio.sdk.ylad.entity;

/**
 * 上报地址宏替换用的现场数据
 */
public class AdReportParams {
    /** 视频已播放的毫秒数 */
    public long currentMill;
    /** 广告视图宽高(px) */
    public int width;
    public int height;
    /** 点击按下/抬起的坐标(px), 未点击为 -999 */
    public int downX = -999;
    public int downY = -999;
    public int upX = -999;
    public int upY = -999;
}
