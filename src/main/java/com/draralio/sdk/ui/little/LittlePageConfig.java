/*
 * Serializable set of arguments for the little video player, passed as an intent extra. Builder
 * sets only the source type and list. SearchBuilder also sets the keyword, video type, page, start
 * position and start id that the player uses for search paging. Both builders copy the given list
 * into a new ArrayList, so later changes to the caller's list do not reach the config.
 */
package com.draralio.sdk.ui.little;

import com.draralio.sdk.data.entity.MediaInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 打开小视频播放页的参数: 来源类型、起始列表和位置; 搜索来源还带关键字、类型和页码以便继续翻页
 */
public class LittlePageConfig implements Serializable {
    /**
     * Defaults: KS source, empty list, position 0, no start id, page 1.
     */
    private YLLittleType littleType = YLLittleType.KS;
    /**
     * Declared as ArrayList, which is Serializable, rather than as List.
     */
    private ArrayList<MediaInfo> mediaList = new ArrayList<>();
    private int nowPosition;
    private String nowVideoId;
    private String keyword;
    private int videoType;
    private int nowPage = 1;

    public YLLittleType getLittleType() {
        return littleType;
    }

    /**
     * Returns the internal list itself, not a copy; YLLittleVideoActivity appends search pages to
     * it directly.
     */
    public List<MediaInfo> getMediaList() {
        return mediaList;
    }

    public int getNowPosition() {
        return nowPosition;
    }

    public String getNowVideoId() {
        return nowVideoId;
    }

    public String getKeyword() {
        return keyword;
    }

    public int getVideoType() {
        return videoType;
    }

    public int getNowPage() {
        return nowPage;
    }

    private static void copy(LittlePageConfig config, List<MediaInfo> list) {
        // A null list becomes an empty list, and any list, including a subList view, is copied so
        // it is no longer tied to the source.
        config.mediaList = list == null ? new ArrayList<MediaInfo>() : new ArrayList<>(list);
    }

    public static class Builder {
        private final LittlePageConfig config = new LittlePageConfig();

        public Builder setLittleType(YLLittleType type) {
            config.littleType = type;
            return this;
        }

        public Builder setMediaList(List<MediaInfo> list) {
            copy(config, list);
            return this;
        }

        /**
         * Returns the builder's own instance, so setter calls made after build still change the
         * returned config.
         */
        public LittlePageConfig build() {
            return config;
        }
    }

    public static class SearchBuilder {
        private final LittlePageConfig config = new LittlePageConfig();

        public SearchBuilder setLittleType(YLLittleType type) {
            config.littleType = type;
            return this;
        }

        public SearchBuilder setMediaList(List<MediaInfo> list) {
            copy(config, list);
            return this;
        }

        public SearchBuilder setKeyword(String keyword) {
            config.keyword = keyword;
            return this;
        }

        public SearchBuilder setVideoType(int videoType) {
            config.videoType = videoType;
            return this;
        }

        public SearchBuilder setNowPage(int page) {
            config.nowPage = page;
            return this;
        }

        public SearchBuilder setNowPosition(int position) {
            config.nowPosition = position;
            return this;
        }

        public SearchBuilder setNowVideoId(String videoId) {
            config.nowVideoId = videoId;
            return this;
        }

        public LittlePageConfig build() {
            return config;
        }
    }
}
