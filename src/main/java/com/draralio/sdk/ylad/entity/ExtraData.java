/*
 * Extra ad settings behind lazy getters: getConf, getCool and getDown create an empty object when
 * the field is null, so callers can chain calls without null checks, while getVideo may return
 * null. Down also carries download state and progress in transient fields, which the Gson call in
 * YLAdJumpUtil.download leaves out, so that state exists only in memory.
 */
package com.draralio.sdk.ylad.entity;

import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.ylad.download.DownState;

/**
 * 广告扩展配置: 展示样式(conf)、悬浮位置(cool)、下载状态(down)、点击类型与关联视频
 */
public class ExtraData {
    /** 点击类型: 打开落地页 */
    public static final int CLICK_WEB = 1;
    /** 点击类型: 下载应用 */
    public static final int CLICK_DOWNLOAD = 2;

    /**
     * Compared with CLICK_WEB and CLICK_DOWNLOAD; AdUtils.isDownloadAd treats 2 as a download ad,
     * and the value is 0 when unset.
     */
    private int clktype;
    private Conf conf;
    private Cool cool;
    private Down down;
    private MediaInfo video;

    public int getClktype() {
        return clktype;
    }

    public void setClktype(int clktype) {
        this.clktype = clktype;
    }

    public Conf getConf() {
        // Creating the object on first read means an ad delivered without conf still yields
        // defaults: null strings and 0 for the durations and counts.
        if (conf == null) conf = new Conf();
        return conf;
    }

    public Cool getCool() {
        if (cool == null) cool = new Cool();
        return cool;
    }

    public Down getDown() {
        if (down == null) down = new Down();
        return down;
    }

    public void setDown(Down down) {
        this.down = down;
    }

    public MediaInfo getVideo() {
        return video;
    }

    /**
     * 样式配置: 按钮文案、头像、商品卡片与贴片时长(秒)
     */
    public static class Conf {
        private String button_text;
        private String cp_head;
        private String thumbnail;
        private int goods_duration;
        private String goods_btn_gif;
        private String goods_price;
        private String goods_sales;
        private int video_total;
        private int front_skip;

        public String getButton_text() {
            return button_text;
        }

        public String getCp_head() {
            return cp_head;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public int getGoods_duration() {
            return goods_duration;
        }

        public String getGoods_btn_gif() {
            return goods_btn_gif;
        }

        public String getGoods_price() {
            return goods_price;
        }

        public String getGoods_sales() {
            return goods_sales;
        }

        public int getVideo_total() {
            return video_total;
        }

        public int getFront_skip() {
            return front_skip;
        }
    }

    /**
     * 悬浮图标: 宽高 w/h(dp), 角落 p(1 左上, 2 右上, 3 左下), 边距 x/y(dp)
     */
    public static class Cool {
        public int w;
        public int h;
        public int p;
        public int x;
        public int y;
    }

    /**
     * 下载类广告的下载信息
     */
    public static class Down {
        private String package_name;
        private String app_name;
        /**
         * getState maps null back to NONE, so a null stored through setState still reads as not
         * downloading.
         */
        private transient DownState state = DownState.NONE;
        private transient int progress;

        public String getPackage_name() {
            return package_name;
        }

        public String getApp_name() {
            return app_name;
        }

        public DownState getState() {
            return state == null ? DownState.NONE : state;
        }

        public void setState(DownState state) {
            this.state = state;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            // Clamped to 0..100: 150 is stored as 100 and -5 as 0.
            this.progress = Math.max(0, Math.min(100, progress));
        }
    }
}
