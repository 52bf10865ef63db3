/*
 * Has setters but no getters, so its values are read by serializing it.
 */
package com.draralio.sdk.data.entity;

/**
 * 信息流请求里随带的设备位置(参数 ed 的 JSON)
 */
public class EdReportEntity {
    private double lat;
    private double lon;

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
