package com.torbedor.iReader.mine.model;

/**
 * "我的"页运营菜单的一项（接口 user/menu）
 */
public class ActMenuBean {
    public int id;
    /** 运营位 id，与 id 一起决定"新"标记是否已看过 */
    public int focusId;
    /** 1 表示有新内容，显示红点和副标题 */
    public int hasNew;
    public String title;
    public String subtitle;
    public String imgUrl;
    public String url;
}
