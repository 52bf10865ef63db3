/*
 * The data field holds the parsed list of videos. getData returns it as stored, without a null
 * guard.
 */
package com.draralio.sdk.data.entity;

import com.draralio.sdk.common.net.BaseEntity;

import java.util.List;

/**
 * 视频列表接口的返回
 */
public class MediaList extends BaseEntity {
    private List<MediaInfo> data;

    public List<MediaInfo> getData() {
        return data;
    }
}
