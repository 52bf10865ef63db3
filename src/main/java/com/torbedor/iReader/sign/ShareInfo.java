package com.torbedor.iReader.sign;

import java.io.Serializable;

/**
 * 一次分享动作：Action 是客户端动作名，Data 是分享内容（字段名与服务端 JSON 一致）
 */
public class ShareInfo implements Serializable {
    public String Action;
    public ShareData Data;
}
