package com.torbedor.iReader.ui.view.widget.editor.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

/**
 * An editor text taken apart: the markup content, with the books and images it refers to by
 * index. Kept as a json draft.
 */
public class ParserResultInfo {
    public String content;
    public ArrayList<BookInsertInfo> bookList = new ArrayList<BookInsertInfo>();
    public ArrayList<ImgInsertInfo> picList = new ArrayList<ImgInsertInfo>();
    /** content while it is being built */
    @JSONField(serialize = false, deserialize = false)
    public transient StringBuilder contentBuilder = new StringBuilder();
}
