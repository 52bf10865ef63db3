/*
 * Read-only per-slot setting filled by deserialization; AdConfigService keys it by name, and
 * YLAdManager turns first_pos and interval_num into list positions.
 */
package com.draralio.sdk.ylad.entity;

import java.util.List;

/**
 * 一个广告位的设置: 从第 first_pos 个位置开始, 每隔 interval_num 条出现一次;
 * bottoms 为依次尝试的第三方广告来源
 */
public class AdPageConfig {
    private String name;
    private int first_pos;
    /**
     * YLAdManager raises values below 1 to 1 and adds one for the ad itself.
     */
    private int interval_num;
    private List<AdBottom> bottoms;

    public String getName() {
        return name;
    }

    public int getFirst_pos() {
        return first_pos;
    }

    public int getInterval_num() {
        return interval_num;
    }

    public List<AdBottom> getBottoms() {
        return bottoms;
    }
}
