/*
 * Fills both tabs of the download page. The downloading list is rebuilt from the live task
 * managers and the downloaded list from the album cache. It then sends user actions (pause,
 * resume, clear, delete, open) back to the matching manager. The batch type decides which manager
 * is used throughout. mPausedByUser remembers a global pause so that each refresh redraws the
 * pause/start button correctly. Lifecycle callbacks trigger refresh, and most view calls are
 * guarded by isViewAttached.
 */
package selections;

import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.batch.ui.DownloadFragment;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.ArrayList;
import java.util.List;

import app.cartoon.CartoonBook;
import app.cartoon.CartoonUtils;
import app.cartoon.PageDownload;
import app.cartoon2.CartoonDownloadManager;
import app.cartoon2.PaintDownloadTask;

import download.DownloadTask;
import download.DownloadTaskManager;

/**
 * 下载管理页（DownloadFragment）的 presenter。batchType 取自参数 reqType：28 为漫画，26/27 为有声。
 * 下载中列表来自 BatchDownloaderManager / CartoonDownloadManager，已下载列表来自 DownloadTaskManager 的专辑表。
 */
public class DownloadPresenter extends FragmentPresenter<DownloadFragment> {
    /**
     * Stays 26 when the fragment has no arguments or no reqType.
     */
    private int mBatchType = 26;
    /**
     * Only stored for the view, which sets and reads it; the presenter's own logic does not branch
     * on it.
     */
    private boolean mAnimating;
    /**
     * Set by stopAll and cleared by retryAll and clearDownloading. refresh passes it to the
     * pause/start button.
     */
    private boolean mPausedByUser;

    public DownloadPresenter(DownloadFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getView().getArguments();
        if (args != null) {
            // Read in onCreate, before onViewCreated calls refresh, so the first load already uses
            // the right type.
            mBatchType = args.getInt("reqType", mBatchType);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every return to the page, because downloads may have progressed or finished
        // while it was hidden.
        if (isViewAttached() && getView().tabs != null) {
            refresh();
        }
    }

    public int getBatchType() {
        return mBatchType;
    }

    public void setAnimating(boolean animating) {
        mAnimating = animating;
    }

    public boolean isAnimating() {
        return mAnimating;
    }

    /** 重新读取两页的数据 */
    public void refresh() {
        // 页面的两页在 onViewCreated 的 super 之后才建好, 之前的刷新留给 onResume
        if (!isViewAttached() || getView().tabs == null) {
            return;
        }
        List<DownloadData> downloading = loadDownloading();
        if (downloading.isEmpty()) {
            getView().showDownloadingEmpty();
        } else {
            getView().showDownloadingList(downloading);
        }
        // Sent after the list is shown, so a rebuilt list does not override the user's global
        // pause state.
        getView().updatePauseOrStartButton(mPausedByUser);

        List<DownloadData> downloaded = loadDownloaded();
        long size = 0;
        for (DownloadData data : downloaded) {
            // Sizes are summed as album storage space or cartoon finished size. Any item that is
            // not an album is cast to CartoonBook.
            size += data instanceof VoiceAlbumInfo ? ((VoiceAlbumInfo) data).storageSpace : ((CartoonBook) data).getFinishedSize();
        }
        // The edit action is offered only when there is something to delete.
        getView().setEditable(!downloaded.isEmpty());
        if (downloaded.isEmpty()) {
            getView().showDownloadedEmpty();
        } else {
            getView().showDownloadedList(downloaded, Util.fastFileSizeToM(size));
        }
    }

    private List<DownloadData> loadDownloading() {
        List<DownloadData> list = new ArrayList<>();
        if (mBatchType == 28) {
            // Each cartoon task is listed with no status filter, wrapped in a PageDownload so that
            // the click handlers can recognize it.
            for (PaintDownloadTask task : CartoonDownloadManager.getInstance().getAllItems()) {
                PageDownload page = new PageDownload(task.bookId, task.paintId, task.cartoonTitle, 0);
                page.bookName = task.cartoonName;
                list.add(page);
            }
            return list;
        }
        for (DownloadTask task : BatchDownloaderManager.instance().getTaskList()) {
            // Skips tasks of another batch type and tasks already finished, which belong to the
            // downloaded tab.
            if (task.type != mBatchType || task.status == DownloadStatus.FINISH) {
                continue;
            }
            ChapterBean bean = new ChapterBean();
            bean.mBookId = task.bookId;
            bean.mBookName = task.bookName;
            bean.mChapterId = task.chapterId;
            bean.mChapterName = task.chapterName;
            bean.mType = task.type;
            bean.mStatus = task.status;
            // Copies the status both as the enum and as its numeric value for the row to use.
            bean.downloadStatus = task.status.value();
            list.add(bean);
        }
        return list;
    }

    private List<DownloadData> loadDownloaded() {
        List<DownloadData> list = new ArrayList<>();
        if (mBatchType == 28) {
            // In cartoon mode the downloaded tab is always empty.
            return list;
        }
        for (VoiceAlbumInfo album : DownloadTaskManager.getInstance().albumInfoCache.values()) {
            // Albums whose count is 0 are left out.
            if (album.count > 0) {
                list.add(album);
            }
        }
        return list;
    }

    /** 删除已勾选的项 */
    public void deleteDownloaded(List data) {
        if (data == null || !isViewAttached()) {
            return;
        }
        // Deletion runs on the calling thread between the two loading calls.
        getView().showLoading(true);
        for (Object item : data) {
            DownloadData downloadData = (DownloadData) item;
            if (downloadData.getCheckedStatus() != 1) {
                continue;
            }
            if (downloadData instanceof VoiceAlbumInfo) {
                VoiceAlbumInfo album = (VoiceAlbumInfo) downloadData;
                // The album's type string picks the file manager and path provider. If it does not
                // parse, the page's batch type is used.
                int type = parseInt(album.mAlbumType, mBatchType);
                // The stored album record is removed first, then its directory, then the cache
                // entry, so the next refresh no longer lists it.
                DownloadTaskManager.getInstance().getFileManager(type).removeAlbum(String.valueOf(album.mVoiceAlbumId));
                FILE.deleteDirectorySafe(new java.io.File(DownloadTaskManager.getInstance().getPathProvider(type).getAlbumDir(String.valueOf(album.mVoiceAlbumId))));
                DownloadTaskManager.getInstance().albumInfoCache.remove(String.valueOf(album.mVoiceAlbumId));
            } else if (downloadData instanceof CartoonBook) {
                CartoonDownloadManager.getInstance().deleteTask(((CartoonBook) downloadData).bookId);
            }
        }
        getView().showLoading(false);
        // Rebuilds both tabs so totals and the empty state reflect the deletions.
        refresh();
    }

    public void clearDownloading() {
        // Clearing drops the global pause, so the button returns to its start state on refresh.
        mPausedByUser = false;
        if (mBatchType == 28) {
            CartoonDownloadManager.getInstance().clearAll();
        } else {
            BatchDownloaderManager.instance().clearAllTasks();
        }
        refresh();
    }

    public void retryAll() {
        mPausedByUser = false;
        if (mBatchType == 28) {
            CartoonDownloadManager.getInstance().resumeAll();
        } else {
            BatchDownloaderManager.instance().restartDownloadListWithCheckNetwork(true);
        }
        // Updates the button directly, because unlike clearDownloading this does not call refresh.
        if (isViewAttached()) {
            getView().updatePauseOrStartButton(false);
        }
    }

    public void stopAll() {
        mPausedByUser = true;
        if (mBatchType == 28) {
            CartoonDownloadManager.getInstance().cancelAll();
        } else {
            BatchDownloaderManager.instance().stopAllDownloads();
        }
        if (isViewAttached()) {
            getView().updatePauseOrStartButton(true);
        }
    }

    /** 点击下载中的一行：暂停或继续该任务 */
    public void onDownloadSuccess(DownloadData data) {
        if (data instanceof PageDownload) {
            PageDownload page = (PageDownload) data;
            if (page.paused) {
                CartoonDownloadManager.getInstance().resumeTask(page.bookId);
            } else {
                CartoonDownloadManager.getInstance().pauseTask(page.bookId);
            }
            // For cartoons the row's own paused flag is flipped after the call, so the next tap
            // does the opposite. Audio rows leave the toggle state to the manager.
            page.paused = !page.paused;
        } else if (data instanceof ChapterBean) {
            ChapterBean bean = (ChapterBean) data;
            BatchDownloaderManager.instance().toggleTask(bean.mBookId, bean.mChapterId);
        }
    }

    /** 清除下载中的一行 */
    public void onDownloadFailure(DownloadData data) {
        if (data instanceof PageDownload) {
            CartoonDownloadManager.getInstance().removeTask(((PageDownload) data).bookId);
        } else if (data instanceof ChapterBean) {
            ChapterBean bean = (ChapterBean) data;
            BatchDownloaderManager.instance().removeTask(bean.mBookId, bean.mChapterId);
        }
        // The empty state is shown only when the downloading tab's adapter reports zero rows.
        if (isViewAttached() && getView().getDownloadingTab().getRecyclerView().getAdapter().getItemCount() == 0) {
            getView().showDownloadingEmpty();
        }
    }

    public void onSelectAllChanged(boolean selectAll) {
        if (isViewAttached()) {
            // Copies the select-all state from the list to the downloaded tab's manage bar.
            getView().tabs.get(DownloadFragment.TAB_DOWNLOADED).getManageView().setSelectAll(selectAll);
        }
    }

    public void onCheckedCountChanged(int count) {
        if (isViewAttached()) {
            getView().setDownloadedCount(count);
        }
    }

    public void onAlbumMoreClick(VoiceAlbumInfo album) {
        // Opens the album through the "more" path. A non-numeric album type falls back to the
        // batch type.
        onItemClick(String.valueOf(album.mVoiceAlbumId), album.mAlbumName, parseInt(album.mAlbumType, mBatchType), true);
    }

    public void onBookMoreClick(CartoonBook book) {
        CartoonUtils.startChaptersActivity(book.bookId, 0, book.bookName);
    }

    /** 打开书籍：漫画进入阅读，有声进入选集页；fromMore 为 true 时从“更多”进入 */
    public void onItemClick(String id, String name, int type, boolean fromMore) {
        // Type 28 opens cartoons. From "more" it opens the chapter list; otherwise it opens the
        // reader with the parsed id, which is 0 if the id is not numeric.
        if (type == 28) {
            if (fromMore) {
                CartoonUtils.startChaptersActivity(id, 0, name);
            } else {
                CartoonUtils.openCartoon(parseInt(id, 0), 0, 0);
            }
            return;
        }
        // Any other type opens the selections page. For type 26 and id "123", the bundle holds id
        // 123, the name, and reqType 26.
        Bundle bundle = new Bundle();
        bundle.putInt("id", parseInt(id, 0));
        bundle.putString("name", name);
        bundle.putInt("reqType", type);
        getView().getCoverFragmentManager().startFragment(new SelectionsFragment(), bundle);
    }

    /**
     * A null or non-numeric string returns the given default. For example, "abc" with 0 returns 0.
     */
    private static int parseInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
