/*
 * Serializable holder for the four envelope fields of an outgoing request. Each getter returns
 * what its setter stored, or null if that setter was never called.
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;

/**
 * 上行请求外壳：渠道、签名、校验值和（加密后的）业务数据
 */
public class AppRequest implements Serializable {

    private String channel;
    private String sign;
    private String check;
    /**
     * Nothing is validated here, so empty or null values pass through unchanged.
     */
    private String data;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getCheck() {
        return check;
    }

    public void setCheck(String check) {
        this.check = check;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
