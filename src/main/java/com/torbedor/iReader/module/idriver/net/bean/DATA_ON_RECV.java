package com.torbedor.iReader.module.idriver.net.bean;

/**
 * 事件 4: 响应体读取进度
 */
public class DATA_ON_RECV {
    /** 本次响应体长度, 未知时为 -1 */
    public int contentLength;
    public int recvLength;
}
