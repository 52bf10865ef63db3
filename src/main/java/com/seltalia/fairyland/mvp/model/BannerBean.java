/*
 * Banner list with no setters, so its values come only from deserialization.
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;
import java.util.List;

/**
 * 热门活动/横幅列表
 */
public class BannerBean implements Serializable {

    /**
     * Stays null when the response has no list.
     */
    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public static class ListBean implements Serializable {
        private String title;//标题
        private String imgUrl;//图片地址
        private String url;//网页地址
        private String toUrl;//本地跳转标识（eat、water、walk...），其它打开 url

        public String getTitle() {
            return title;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public String getUrl() {
            return url;
        }

        public String getToUrl() {
            return toUrl;
        }
    }
}
