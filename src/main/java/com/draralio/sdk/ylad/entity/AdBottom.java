/*
 * Plain data holder for one fallback third-party ad source, filled through setters or by
 * deserialization. alli picks the network by its thousands: AdEngineService.getThirdEngine divides
 * it by 1000, so 2005 selects network 2.
 */
package com.draralio.sdk.ylad.entity;

/**
 * 打底(第三方)广告配置: alli 为联盟及广告类型编号, appid/psid 为该联盟的应用与广告位 id, style 为展示样式
 */
public class AdBottom {
    private int alli;
    private String appid;
    private String psid;
    private String style;

    public int getAlli() {
        return alli;
    }

    public void setAlli(int alli) {
        this.alli = alli;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getPsid() {
        return psid;
    }

    public void setPsid(String psid) {
        this.psid = psid;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }
}
