package com.torbedor.iReader.mine.model;

/**
 * "我的"页一行菜单绑定的数据：点击时打开 url，id 与 focusId 用来记住红点是否已看过
 */
public class LineItemData {
    public int id;
    public int focusId;
    public String title;
    public String url;
}
