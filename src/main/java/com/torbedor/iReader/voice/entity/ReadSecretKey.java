package com.torbedor.iReader.voice.entity;

/**
 * 听书转阅读时服务端给的加密口令: encStr 为密文, btnText 为按钮文字, type 为口令类型。
 */
public class ReadSecretKey {
    public String btnText;
    public String encStr;
    public String type;
}
