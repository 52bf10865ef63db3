package reader.idea;

import java.io.Serializable;

/**
 * 段落点评信息（表 paragrahIdea 一行），挂在 BookHighLight.mIdea 上
 */
public class IdeaData implements Serializable {
    public static final int PRIVACY_PRIVATE = 1;
    public static final int PRIVACY_PUBLIC = 2;

    /** 划线所在章节，从 1 开始 */
    public int chapterId;
    public String chapterName;
    /** 段落id，同一段的划线共用一组想法 */
    public double paragraphId;
    /** 段内偏移 */
    public int paragraphOffset;
    /** 笔记类型，上传为 notesType */
    public int notesType;
    /** 对应 highlight 表的 id */
    public long noteId;
    public int version;
    /** 楼层 */
    public int ext2;
    public int ideaBookId;
    /** 1 私密 2 公开 */
    public int privacyFlag;
    /** 想法分组位置（段落id 换算的百分比） */
    public double percent;

    public boolean isPrivate() {
        return privacyFlag != PRIVACY_PUBLIC;
    }
}
