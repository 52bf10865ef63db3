package com.torbedor.iReader.module.idriver.net.bean;

/**
 * 事件 11: 状态码不是 2xx 的应答
 */
public class DATA_ON_ERR_STATUS {
    public int statusCode;
    public String data;
}
