/*
 * Holds values for a video ad: the coin amount for a download, the current coin total, the carrier
 * name and an id string for the video. All four fields have unchecked getters and setters, so any
 * value passes through unchanged.
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;

public class VedioAdingBean implements Serializable {

    private int downloadCoin;//DownloadCoin     int    下载的金额
    private int curCoin;//CurCoin     int    当前积分
    private String carrierType;//CarrierType     string    运营商(优量汇，穿山甲)
    private String extraId;//extraId     string   视屏标识

    public int getDownloadCoin() {
        return downloadCoin;
    }

    public void setDownloadCoin(int downloadCoin) {
        this.downloadCoin = downloadCoin;
    }

    public int getCurCoin() {
        return curCoin;
    }

    public void setCurCoin(int curCoin) {
        this.curCoin = curCoin;
    }

    public String getCarrierType() {
        return carrierType;
    }

    public void setCarrierType(String carrierType) {
        this.carrierType = carrierType;
    }

    public String getExtraId() {
        return extraId;
    }

    public void setExtraId(String extraId) {
        this.extraId = extraId;
    }
}
