package com.draralio.sdk.reprotlib.body.player;

/**
 * 一次播放的上报数据
 */
public class PlayData {
    /** 视频总时长, 毫秒; 未知时为 0 */
    public long duration;
    /** 已播放位置, 毫秒 */
    public long position;
}
