/*
 * Stateless helpers for ad views and report URLs.
 */
package com.draralio.sdk.ylad.util;

import android.text.TextUtils;

import com.draralio.sdk.ylad.entity.AdReportParams;
import com.draralio.sdk.ylad.entity.ExtraData;
import com.draralio.sdk.ylad.entity.YLAdEntity;

/**
 * 广告展示与上报的小工具
 */
public class AdUtils {

    public static String getNonNullString(String s) {
        return s == null ? "" : s;
    }

    /**
     * 下载类广告: 点击类型为下载, 或素材带下载地址
     */
    public static boolean isDownloadAd(YLAdEntity entity) {
        if (entity == null) return false;
        // getExtraData never returns null, so an ad without extras reads clktype 0 here.
        if (entity.getExtraData().getClktype() == ExtraData.CLICK_DOWNLOAD) return true;
        // Only the first material counts; a download URL on any later material is ignored.
        return entity.getMaterials() != null && !entity.getMaterials().isEmpty()
                && !TextUtils.isEmpty(entity.getMaterials().get(0).getDownloadUrl());
    }

    /**
     * 按钮文案: 配置优先, 否则下载类为"立即下载", 其余为"查看详情"
     */
    public static String getButtonText(YLAdEntity entity) {
        if (entity == null) return "";
        String text = entity.getExtraData().getConf().getButton_text();
        if (!TextUtils.isEmpty(text)) return text;
        return isDownloadAd(entity) ? "立即下载" : "查看详情";
    }

    /**
     * 替换上报地址中的宏: __TS__ 当前毫秒时间, __PLAY_MS__ 已播放毫秒, __WIDTH__/__HEIGHT__ 视图宽高,
     * __DOWN_X__/__DOWN_Y__/__UP_X__/__UP_Y__ 点击坐标
     */
    public static String processMacroUrl(String url, AdReportParams params) {
        // null and empty URLs come back unchanged.
        if (TextUtils.isEmpty(url)) return url;
        // __TS__ is replaced even without params, and every occurrence gets the same millisecond
        // value.
        String result = url.replace("__TS__", String.valueOf(System.currentTimeMillis()));
        if (params == null) return result;
        // Plain text replacement of every occurrence: "p=__PLAY_MS__&x=__DOWN_X__" with 1500 ms
        // played and no tap becomes "p=1500&x=-999".
        return result.replace("__PLAY_MS__", String.valueOf(params.currentMill))
                .replace("__WIDTH__", String.valueOf(params.width))
                .replace("__HEIGHT__", String.valueOf(params.height))
                .replace("__DOWN_X__", String.valueOf(params.downX))
                .replace("__DOWN_Y__", String.valueOf(params.downY))
                .replace("__UP_X__", String.valueOf(params.upX))
                .replace("__UP_Y__", String.valueOf(params.upY));
    }
}
