/*
 * Serializable set of string fields describing shared content, its share type and the entry
 * position.
 */
package com.torbedor.iReader.sign;

import java.io.Serializable;

/**
 * 分享内容：图片、链接、标题与摘要，以及分享类型和入口位置
 */
public class ShareData implements Serializable {
    public String picUrl;
    public String pos;
    public String shareType;
    public String summary;
    public String title;
    public String type;
    public String url;
}
