package com.draralio.sdk.ui.web;

/**
 * 网页 invoke 的参数: type 为 "web"(id 为网址) 或 "video"(id 为 video_id)
 */
public class JsEntity {
    private String type;
    private String id;

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }
}
