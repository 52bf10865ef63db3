/*
 * One chapter in the batch download queue, built on the generic resumable task from app.download.
 * The constructor derives the key and the local file path from this type's PathProvider and
 * initialises the parent with an empty URL; status starts as WAIT and time records creation.
 */
package download;

import com.torbedor.iReader.voice.down.DownloadStatus;

/**
 * 批量下载里的一章(有声书 26、知识付费 27、漫画 28)。文件传输用父类的断点续传,
 * 下载地址在计费拿到 token 之后才设置。key 为 "类型_书_章节", 在任务表和内存里唯一。
 */
public class DownloadTask extends app.download.DownloadTask {
    private static final long serialVersionUID = 1L;

    public String key;
    public int bookId;
    public String bookName;
    public int chapterId;
    public String chapterName;
    public int type;
    public long fileSize;
    public DownloadStatus status = DownloadStatus.WAIT;
    /** 来自选集页的批量下载(完成后不单独提示) */
    public boolean isBatch;
    public long time;

    public DownloadTask(int bookId, String bookName, int chapterId, String chapterName, int type) {
        this.bookId = bookId;
        this.bookName = bookName;
        this.chapterId = chapterId;
        this.chapterName = chapterName;
        this.type = type;
        this.key = makeKey(type, bookId, chapterId);
        this.time = System.currentTimeMillis();
        // e.g. type 26, book 5, chapter 9 resolves to <root>/5/9.zya under the type-26 provider; a
        // null path is stored as "".
        String path = DownloadTaskManager.getInstance().getPathProvider(type)
                .getChapterPath(String.valueOf(bookId), chapterId);
        init("", path == null ? "" : path, 0, true, true);
    }

    public static String makeKey(int type, int bookId, int chapterId) {
        // e.g. type 26, book 5, chapter 9 gives "26_5_9".
        return type + "_" + bookId + "_" + chapterId;
    }

    public String getFilePath() {
        // Reads the path handed to init in the constructor, held by the parent's mDownloadInfo.
        return mDownloadInfo.filePathName;
    }
}
