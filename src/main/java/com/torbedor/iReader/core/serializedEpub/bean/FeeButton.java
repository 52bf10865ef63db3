/*
 * Describes one fee-page button as fastjson fills it from the name, url, type, desc and isLight
 * keys; the class has no behaviour of its own.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 付费预览页上的一个按钮 (整章订购、批量下载、看视频免费读…): 链接写成 mType@@mUrl 交给阅读页处理。
 */
public class FeeButton {
    @JSONField(name = "name")
    public String mName;
    @JSONField(name = "url")
    public String mUrl;
    @JSONField(name = "type")
    public String mType;
    @JSONField(name = "desc")
    public String mDesc;
    /** 高亮 (推荐) 样式 */
    @JSONField(name = "isLight")
    public boolean isLight;
}
