/*
 * Callbacks for changes to album data: the current episode switching, and a range of episodes
 * inserted into the list.
 */
package com.draralio.sdk.ui.album;

import com.draralio.sdk.data.entity.MediaInfo;

import java.util.List;

/**
 * AlbumDataModel 的变化通知
 */
public interface AlbumDataObserver {
    void notifyCurrentMediaChanged(MediaInfo data);

    /** loadType 为 AlbumDataModel.REFRESH_TYPE_*, start/count 为插入的范围 */
    void notifyMediaListChanged(int loadType, List<MediaInfo> data, int start, int count);
}
