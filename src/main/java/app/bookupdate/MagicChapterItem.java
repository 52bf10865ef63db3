/*
 * Chapter id and name read from one body entry by MagicBookQuery.parse.
 */
package app.bookupdate;

/**
 * 刊摘的一章.
 */
public class MagicChapterItem {
    public String chapterId;
    public String chapterName;
}
