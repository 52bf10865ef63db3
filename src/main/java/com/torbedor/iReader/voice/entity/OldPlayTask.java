/*
 * Plain holder for a saved play record: book, chapter, and position within a duration.
 */
package com.torbedor.iReader.voice.entity;

/**
 * 旧版本保存的播放记录文件内容, 读出后转成 ChapterBean, 文件随即删除。
 */
public class OldPlayTask {
    public int bookId;
    public String bookName;
    public int chapterId;
    public String chapterName;
    public int position;
    public int duration;
}
