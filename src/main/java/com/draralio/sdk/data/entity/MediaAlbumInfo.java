/*
 * Serializable, read-only album data for one video. Only getOrder_desc substitutes an empty string
 * for a missing value; the other getters may return null.
 */
package com.draralio.sdk.data.entity;

import java.io.Serializable;

/**
 * 视频所属的合集: order_num 为本集序号, order_desc 如 "第3集 ", display 为合集标题
 */
public class MediaAlbumInfo implements Serializable {
    private String album_id;
    private int order_num;
    private String order_desc;
    private String display;
    private String icon;

    public String getAlbum_id() {
        return album_id;
    }

    public int getOrder_num() {
        return order_num;
    }

    public String getOrder_desc() {
        return order_desc == null ? "" : order_desc;
    }

    public String getDisplay() {
        return display;
    }

    public String getIcon() {
        return icon;
    }
}
