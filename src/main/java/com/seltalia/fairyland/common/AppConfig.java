package com.seltalia.fairyland.common;

/**
 * 运行期全局状态
 */
public class AppConfig {

    /** 当前选中的首页 tab（0-4） */
    public static int fragmentClickFlag = 0;
    /** 穿山甲激励视频今日剩余次数 */
    public static int csjVedioAdCount = 0;
    /** 优量汇激励视频今日剩余次数 */
    public static int ylhAdCount = 0;
}
