package com.torbedor.iReader.ui.view.widget.editor.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

import editor.span.BookSpan;
import editor.span.ImageSpan;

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

    /** 记下一本插入的书, 返回它在 bookList 里的序号(从 1 开始), 没有书信息时 0 */
    public int addBook(BookSpan span) {
        if (span == null || span.getInsertInfo() == null) {
            return 0;
        }
        bookList.add(span.getInsertInfo());
        return bookList.size();
    }

    /** 记下一张上传好的图, 返回它在 picList 里的序号(从 1 开始); 没上传好的图不发, 返回 0 */
    public int addImg(ImageSpan span) {
        if (span == null || span.getImgInfo() == null || !span.getImgInfo().isUploaded()) {
            return 0;
        }
        picList.add(span.getImgInfo());
        return picList.size();
    }
}
