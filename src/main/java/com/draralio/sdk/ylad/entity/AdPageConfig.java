package com.draralio.sdk.ylad.entity;

/**
 * 一个广告位在页面里的位置设置: 从第 first_pos 个位置开始, 每隔 interval_num 条出现一次
 */
public class AdPageConfig {
    private String name;
    private int first_pos;
    private int interval_num;

    public String getName() {
        return name;
    }

    public int getFirst_pos() {
        return first_pos;
    }

    public int getInterval_num() {
        return interval_num;
    }
}
