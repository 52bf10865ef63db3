/*
 * Immutable event carrying the episode chosen in the album list. Its media may be null, which the
 * album activity ignores.
 */
package com.draralio.sdk.ui.album.event;

import com.draralio.sdk.data.entity.MediaInfo;

/**
 * 合集列表里选中了一集
 */
public class AlbumItemClickEvent {
    private final MediaInfo mediaInfo;

    public AlbumItemClickEvent(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }
}
