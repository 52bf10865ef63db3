/*
 * Abstract list entry: subclasses supply name and id, while pinyin, file path and time default to
 * empty string or zero.
 */
package sync.model;

/**
 * 书籍列表条目的抽象基础类
 * 
 * @see sync.model.LocalBook
 */
public abstract class BookEntry
{
    public boolean mIsInBookShelf;
    public boolean mSelect;

    public abstract String getBookName();

    public abstract String getBookId();

    public String getPinYin()
    {
        return "";
    }

    public String getFilePath()
    {
        return "";
    }

    public long getTime()
    {
        return 0;
    }

}
