package sync.model;

import java.io.Serializable;

/**
 * 云端笔记本中的一本书（笔记列表页的入参），由 H5 或 jumpIdea 填入后序列化传给 BookNoteListFragment
 */
public class BookRecord implements Serializable
{
    /** 云端笔记本 id */
    public String id;
    /** 书籍键（在线书为书籍id，本地书为文件名 md5），同 bookbase 的 bookid */
    public String unique;
    public String bookName;
    public int bookType;
    public String readPosition;
    public float readPercent;
    /** 划线笔记数 */
    public int noteNums;
    /** 书签数 */
    public int markNums;
    /** 比例（百分比）想法数 */
    public int scaleNoteNums;
    public int totalNoteNum;
    public long lastUpdateTime;
    public boolean edit;

    /** The key the server knows the book by; the notebook id when no book key was given. */
    public String getKey()
    {
        return unique == null || unique.length() == 0 ? id : unique;
    }
}
