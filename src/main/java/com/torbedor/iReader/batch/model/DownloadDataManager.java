/*
 * Keeps the list shown on the selection page and three totals derived from it: selected items,
 * selected items that still need buying, and selected bytes. Every method that changes check
 * states, asset flags or download codes ends by calling check(), which recounts all three totals
 * from scratch. The totals go stale only when an item is changed directly or the public setters
 * are used; the getHotFix methods recount before returning for that reason. Status refreshes ask
 * BatchDownloaderManager about ChapterBean items and check the disk for PageDownload items.
 */
package com.torbedor.iReader.batch.model;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.List;

import app.cartoon.PageDownload;
import download.DownloadTask;

/**
 * 选集页的数据: 节目/漫画话列表和勾选状态(0 未选, 1 选中, 2 已下载或已在队列, 不可选)。
 * 勾选变化后调用 check() 重算选中数、需购买数和选中大小。
 */
public class DownloadDataManager<T extends DownloadData> {
    public List<T> mChapterList;
    public int mSelectCount;
    public int mNeedBuyCount;
    public long mSelectStorageSpace;
    /** 勾选时是否顺便加入书架 */
    public boolean mNeedAddBookShelf;

    public DownloadDataManager(List<T> chapterList) {
        mChapterList = chapterList;
        // Counts right away, so a list that arrives with some items already checked reports
        // correct totals before any other call.
        check();
    }

    public List<T> getChapterList() {
        return mChapterList;
    }

    public int getCheckedStatus(int index) {
        // A missing list or an out-of-range index reads as unchecked (0) instead of throwing.
        if (mChapterList == null || index < 0 || index >= mChapterList.size()) {
            return 0;
        }
        return mChapterList.get(index).getCheckedStatus();
    }

    /**
     * Only items in state 1 are counted. Example: three items in states 1, 1 and 2, where the
     * first is an asset of size "2048" and the second is not an asset with size "abc", give select
     * 2, needBuy 1 and space 2048.
     */
    public void check() {
        int select = 0;
        int needBuy = 0;
        long space = 0;
        if (mChapterList != null) {
            for (T item : mChapterList) {
                if (item.getCheckedStatus() != 1) {
                    continue;
                }
                select++;
                if (!item.isAsset()) {
                    needBuy++;
                }
                space += parseSize(item.getFileSize());
            }
        }
        mSelectCount = select;
        mNeedBuyCount = needBuy;
        mSelectStorageSpace = space;
    }

    /**
     * Sizes are decimal byte counts held as text. Padding spaces are trimmed, so " 12 " gives 12.
     * Null, empty or non-numeric text yields 0 instead of an exception.
     */
    private static long parseSize(String size) {
        try {
            return size == null || size.isEmpty() ? 0 : Long.parseLong(size.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 全选(1)或全不选(0), 已下载(2)的不动
     */
    public void checkAll(int selectStatus, boolean needAddBookShelf) {
        // The bookshelf flag is recorded even when there is no list to change.
        mNeedAddBookShelf = needAddBookShelf;
        if (mChapterList != null) {
            for (T item : mChapterList) {
                // Items in state 2 keep their state, so selecting all never re-enables a
                // downloaded or queued item, and clearing all (0) never unlocks one.
                if (item.getCheckedStatus() != 2) {
                    item.setCheckStatus(selectStatus);
                }
            }
        }
        check();
    }

    /**
     * 已购 id 列表到达后标记资产
     */
    public void updateAsset(List<Integer> assetIds) {
        if (mChapterList == null || assetIds == null) {
            return;
        }
        for (T item : mChapterList) {
            // Matches on chapter id only; contains boxes the int, so values are compared, not
            // references. Ids missing from the list leave the existing flag alone, so assets are
            // only ever added here, never cleared.
            if (assetIds.contains(item.getChapterId())) {
                item.setAsset(true);
            }
        }
        check();
    }

    /**
     * A ChapterBean is asked about by book, chapter and type through the download manager. A
     * PageDownload counts as downloaded if its own flag says so or its file exists under the paint
     * path. Any other item type reads as not downloaded.
     */
    private boolean isItemDownloaded(T item) {
        if (item instanceof ChapterBean) {
            ChapterBean bean = (ChapterBean) item;
            return BatchDownloaderManager.instance().isDownloaded(bean.mBookId, bean.mChapterId, bean.mType);
        }
        if (item instanceof PageDownload) {
            PageDownload page = (PageDownload) item;
            return page.isDownloaded() || FILE.isExist(PATH.getPaintPath(page.bookId, String.valueOf(page.chapterId)));
        }
        return false;
    }

    /**
     * 回到页面时按磁盘和下载队列重刷每一项
     */
    public void updateDownloadStatusOnResume() {
        if (mChapterList == null) {
            return;
        }
        BatchDownloaderManager manager = BatchDownloaderManager.instance();
        // Resolves each item in order. Downloaded items get the downloaded code and are locked
        // (2). ChapterBean items with a queued task copy the task's status code, or 0 if it has
        // none, and are locked. Items that were locked but are now neither downloaded nor queued
        // go back to unchecked with code 0. Items already in state 0 or 1 keep their check.
        for (T item : mChapterList) {
            if (isItemDownloaded(item)) {
                item.setDownloaded();
                item.setCheckStatus(2);
            } else if (item instanceof ChapterBean && manager.isTaskExist(((ChapterBean) item).mBookId, item.getChapterId(), item.getType())) {
                DownloadStatus status = manager.getDownloadStatus(((ChapterBean) item).mBookId, item.getChapterId(), item.getType());
                item.downloadStatus = status == null ? 0 : status.value;
                item.setCheckStatus(2);
            } else if (item.getCheckedStatus() == 2) {
                item.setNeedsDownload();
                item.setCheckStatus(0);
            }
        }
        check();
    }

    /**
     * 某本书的任务状态变了
     */
    public void updateSelectionStatus(int bookId, int state) {
        // Only the first item's book id is compared, so the whole list is taken to belong to one
        // book. The state argument is not read; every matching call does a full refresh.
        if (mChapterList == null || mChapterList.isEmpty() || !mChapterList.get(0).getBookId().equals(String.valueOf(bookId))) {
            return;
        }
        updateDownloadStatusOnResume();
    }

    /**
     * 任务入队(failed 为 false)时这些节目变为不可选; 计费失败时恢复为选中, 便于重试
     */
    public void updateSelectionStatus(List<DownloadTask> tasks, boolean failed) {
        if (mChapterList == null || tasks == null) {
            return;
        }
        for (DownloadTask task : tasks) {
            for (T item : mChapterList) {
                // The break stops at the first match for each task, so a later item with the same
                // ids is not updated.
                if (item.checkEquals(task.bookId, task.chapterId)) {
                    // On failure the items return to checked so the user can retry, and their
                    // download code is left as it was.
                    if (failed) {
                        item.setCheckStatus(1);
                    } else {
                        item.downloadStatus = task.status == null ? 0 : task.status.value;
                        item.setCheckStatus(2);
                    }
                    break;
                }
            }
        }
        check();
    }

    public void updateDownloadStatus(String bookId, int chapterId) {
        if (mChapterList == null) {
            return;
        }
        for (T item : mChapterList) {
            // Matching goes through the subclass's checkEquals; VoiceAlbumInfo, for one, ignores
            // the chapter id and compares the book id only.
            if (item.checkEquals(bookId, chapterId)) {
                item.setDownloaded();
                item.setCheckStatus(2);
                break;
            }
        }
        check();
    }

    /**
     * 漫画话下载完成后刷新书的时间戳, 已下载列表按它排序
     */
    public void updateTimeStamp(String bookId) {
        if (mChapterList == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (T item : mChapterList) {
            // Passes 0 as the chapter id, so whether an item matches depends on the CartoonBook's
            // own checkEquals. No check() follows, because timestamps do not enter any total.
            if (item instanceof app.cartoon.CartoonBook && item.checkEquals(bookId, 0)) {
                ((app.cartoon.CartoonBook) item).timestamp = now;
            }
        }
    }

    public int getSelectCount() {
        return mSelectCount;
    }

    public void setSelectCount(int count) {
        mSelectCount = count;
    }

    public int getNeedBuyCount() {
        return mNeedBuyCount;
    }

    public void setNeedBuyCount(int count) {
        mNeedBuyCount = count;
    }

    public long getSelectStorageSpace() {
        return mSelectStorageSpace;
    }

    public void setSelectStorageSpace(long space) {
        mSelectStorageSpace = space;
    }

    /**
     * 重新按当前勾选计算的选中大小
     */
    public long getHotFixSelectStorageSpace() {
        // Recounts first, so the value reflects checks made directly on items since the last
        // recount.
        check();
        return mSelectStorageSpace;
    }

    /**
     * {选中数, 其中需购买数}
     */
    public int[] getHotFixSelectCount() {
        // Recounts, then returns a fresh two-element array: index 0 is the selected count and
        // index 1 is the need-buy count.
        check();
        return new int[]{mSelectCount, mNeedBuyCount};
    }
}
