/*
 * Callback contract between the download detail list and its host. The list reports selection
 * changes and taps on chapters and cartoon pages through it.
 */
package presenter;

import com.torbedor.iReader.voice.entity.ChapterBean;

import app.cartoon.PageDownload;

/**
 * 下载详情列表（DownloadDetailAdapter）向宿主回报的事件：勾选变化、章节/漫画章节的点击与“更多”。
 */
public interface BaseDatabase {

    /**
     * Receives the new select-all state so the host can mirror it in its own controls.
     */
    void onSelectAllChanged(boolean selectAll);

    void onCheckedCountChanged(int count);

    void onChapterMoreClick(ChapterBean chapter);

    /** allChapterIds 为当前列表全部章节 id 的 JSON 数组 */
    void onChapterClick(int chapterId, String allChapterIds);

    void onBookMoreClick(PageDownload page);

    void onBookClick(int bookId, String chapterId, int from);
}
