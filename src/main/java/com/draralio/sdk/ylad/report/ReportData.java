/*
 * Mutable holder for one event's URLs and its progress code; it only stores values and does not
 * check the order of state changes.
 */
package com.draralio.sdk.ylad.report;

import java.util.List;

/**
 * 一个事件的上报地址及进度。state: 0 未触发, 1 已触发, 2 等待前置事件, 3 上报中, 4 已完成
 */
public class ReportData {
    private int state;
    private List<String> urls;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }
}
