/*
 * One ad as delivered: its materials, extras, report URLs and, for fallback ads, the third-party
 * AdBottom. getExtraData, getReportEvent, getHeader and getAdReportParams create their object on
 * the first call and return that same object afterwards, so anything written through them is seen
 * by every later reader of this entity. header and adReportParams are transient and are not
 * written into the JSON that YLAdJumpUtil stores.
 */
package com.draralio.sdk.ylad.entity;

import com.draralio.sdk.ylad.report.ReportEvent;

import java.util.HashMap;
import java.util.List;

/**
 * 一条广告: 素材、扩展配置、上报数据; 打底时 adBottom 为第三方联盟配置
 */
public class YLAdEntity {
    private String pid;
    private int alli;
    /**
     * AdUtils.isDownloadAd and YLAdJumpUtil.download read only element 0; the list may be null or
     * empty.
     */
    private List<Material> materials;
    private ExtraData extraData;
    private ReportEvent reportEvent;
    /**
     * Null unless it is set or comes from deserialization.
     */
    private AdBottom adBottom;
    private boolean like;
    private int likeCount;
    private int expectWith;
    private int expectHeight;
    /**
     * YLAdJumpUtil.download copies each entry whose key and value are both non-null onto its HTTP
     * connection.
     */
    private transient HashMap<String, String> header;
    /**
     * Because the getter creates this once, code that fills in sizes or tap points and code that
     * builds report URLs share the same object.
     */
    private transient AdReportParams adReportParams;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getAlli() {
        return alli;
    }

    public void setAlli(int alli) {
        this.alli = alli;
    }

    public List<Material> getMaterials() {
        return materials;
    }

    public void setMaterials(List<Material> materials) {
        this.materials = materials;
    }

    public ExtraData getExtraData() {
        if (extraData == null) extraData = new ExtraData();
        return extraData;
    }

    public void setExtraData(ExtraData extraData) {
        this.extraData = extraData;
    }

    public ReportEvent getReportEvent() {
        if (reportEvent == null) reportEvent = new ReportEvent();
        return reportEvent;
    }

    public AdBottom getAdBottom() {
        return adBottom;
    }

    public void setAdBottom(AdBottom adBottom) {
        this.adBottom = adBottom;
    }

    public boolean isLike() {
        return like;
    }

    public void setLike(boolean like) {
        this.like = like;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        // Negative counts are stored as 0: a decrement from 0 passes -1 and stores 0.
        this.likeCount = Math.max(0, likeCount);
    }

    /** 期望的模板广告宽高(dp) */
    public int getExpectWith() {
        return expectWith;
    }

    public int getExpectHeight() {
        return expectHeight;
    }

    /**
     * Width and height in dp for template ads; both are 0 until set.
     */
    public void setExpectSize(int width, int height) {
        this.expectWith = width;
        this.expectHeight = height;
    }

    /** 上报与下载请求附带的请求头 */
    public HashMap<String, String> getHeader() {
        if (header == null) header = new HashMap<>();
        return header;
    }

    public AdReportParams getAdReportParams() {
        if (adReportParams == null) adReportParams = new AdReportParams();
        return adReportParams;
    }

    /**
     * 一份素材: 标题、副标题、图片/视频、图标与下载地址
     */
    public static class Material {
        private String title;
        private String subTitle;
        private String imgUrl;
        private String videoUrl;
        private String icon;
        private String downloadUrl;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSubTitle() {
            return subTitle;
        }

        public void setSubTitle(String subTitle) {
            this.subTitle = subTitle;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }
    }
}
