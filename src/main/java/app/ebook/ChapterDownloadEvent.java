/*
 * Holds the listener type and the data object for pack-download progress. ChapterDownloadManager
 * fills a new info object for each report and passes it to the listener.
 */
package app.ebook;

/**
 * 串版书章节下载的进度事件.
 */
public class ChapterDownloadEvent {

    public interface DownloadProgressListener {
        /** isEnd: 这一批下载已全部结束(成功或失败) */
        void onEventProgress(DownloadProgressInfo info, boolean isEnd);
    }

    public static class DownloadProgressInfo {
        public int bookId;
        /** 刚处理完的章节序号(从 1 开始) */
        public int chapterId;
        /** 当前处理到的章节序号, 同 chapterId */
        public int current;
        /** 这一批的章节数 */
        public int total;
        /** 已完成的章节数 */
        public int downloaded;
        /** 已完成的百分比 0-100 */
        public int progress;
        /**
         * notifyProgress never sets this field, so it stays 0 in the manager's reports.
         */
        public int priority;
    }
}
