/*
 * Data holder for a page's download request. It has no setters and no constructor taking values,
 * so its fields are set only by whatever parses the JSON.
 */
package com.draralio.sdk.ui.web;

import com.draralio.sdk.ylad.entity.ExtraData;

/**
 * 网页触发下载时传来的 JSON
 */
public class H5Down {
    private String url;
    private String title;
    private String subTitle;
    private String icon;
    private int clktype;
    private ExtraData.Down down;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getIcon() {
        return icon;
    }

    public int getClktype() {
        return clktype;
    }

    public ExtraData.Down getDown() {
        return down;
    }
}
