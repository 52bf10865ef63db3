/*
 * Serializable video record. Like and comment counts and the like flag have setters, so they can
 * be updated locally after user actions. Ad engines are attached by slot name and stay outside the
 * serialized form.
 */
package com.draralio.sdk.data.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 一条视频。字段名即接口 JSON 的键; isLike 为 1 表示已点赞。
 * 随视频下发的广告引擎(如魔卡)按广告位名挂在 adEngines 上, 不参与序列化。
 */
public class MediaInfo implements Serializable {
    private String video_id;
    private String title;
    private String image;
    private String url;
    private double duration;
    private int isLike;
    private int like_num;
    private int comment_num;
    private Provider provider;
    private MediaAlbumInfo albumInfo;
    /**
     * Because the map is transient, Java serialization does not carry it. A deserialized copy has
     * it null, so getAdEngine returns null there.
     */
    private transient Map<String, IAdEngine> adEngines;

    public String getVideo_id() {
        return video_id;
    }

    public void setVideo_id(String video_id) {
        this.video_id = video_id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    /** 播放地址 */
    public String getUrl() {
        return url;
    }

    /** 时长, 秒 */
    public double getDuration() {
        return duration;
    }

    public int getIsLike() {
        return isLike;
    }

    public void setIsLike(int isLike) {
        this.isLike = isLike;
    }

    public boolean isLike() {
        // Only the value 1 counts as liked; 0 or any other value means not liked.
        return isLike == 1;
    }

    public int getLike_num() {
        return like_num;
    }

    public void setLike_num(int like_num) {
        this.like_num = like_num;
    }

    public int getComment_num() {
        return comment_num;
    }

    public void setComment_num(int comment_num) {
        this.comment_num = comment_num;
    }

    public Provider getProvider() {
        return provider;
    }

    public MediaAlbumInfo getAlbumInfo() {
        return albumInfo;
    }

    public void setAdEngine(String adName, IAdEngine engine) {
        // The map is created lazily with the first engine. A second engine under the same name
        // replaces the first.
        if (adEngines == null) adEngines = new HashMap<>();
        adEngines.put(adName, engine);
    }

    public IAdEngine getAdEngine(String adName) {
        // Returns null when no engine was ever set, or none was set under this name.
        return adEngines == null ? null : adEngines.get(adName);
    }
}
