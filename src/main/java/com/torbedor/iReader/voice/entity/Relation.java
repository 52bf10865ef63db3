/*
 * Holds one row linking a book to its related books. The three checks are what callers run on a
 * cached row before they use it.
 */
package com.torbedor.iReader.voice.entity;

/**
 * 书与关联书(听书版/普通版/精装版)的对应关系, 存于 relation 表。
 * relationBookType 为服务端给的关联类型: 1 按章节关联(可跳到对应章节)。
 */
public class Relation {
    public static final int RELATION_BY_CHAPTER = 1;

    public long id = -1L;
    public int bookId;
    public int relationBookId;
    public int relationFineBookId;
    public int relationBookType;
    public int relationType;
    public long time;
    public String relationListener;

    /**
     * 至少有一本关联书才有意义
     */
    public boolean isValid() {
        return relationBookId != 0 || relationFineBookId != 0;
    }

    /**
     * 本地缓存两小时有效(与 RelationDao 清理旧行的时限相同)
     */
    public boolean isExpired() {
        // 2 * 60 * 60 * 1000 is 7,200,000 ms, so a time of 0 counts as expired at any current
        // clock.
        return System.currentTimeMillis() - time > 2 * 60 * 60 * 1000L;
    }

    public boolean isRelationByChapter() {
        return relationBookType == RELATION_BY_CHAPTER;
    }
}
