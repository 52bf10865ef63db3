/*
 * Page names sent as the "page" parameter of album event reports.
 */
package com.draralio.sdk.reprotlib.body;

/**
 * 上报事件发生的页面
 */
public enum UserPage {
    FEED("feed"),
    PPLAY("pplay");

    public final String value;

    UserPage(String value) {
        this.value = value;
    }
}
