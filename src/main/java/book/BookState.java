/*
 * Plain holder for how a book is opened: file, chapter index, position, encoding, last position
 * and open flags, with no logic.
 */
package book;

public class BookState {
    public String filePath;
    public int chapterIndex;
    public int position;
    public int state;
    public boolean isFinished;
    public String encoding;
    public String lastPosition;
    /** 打开方式, 1 = 从书架封面打开 */
    public int openType;
    public boolean needAnimation;
    /** 打开任务已结束 */
    public boolean done;
}
