/*
 * Manages downloaded chapters of one audio-book type on disk, resolving every path through the
 * PathProvider that DownloadTaskManager returns for getType(), so a subclass that changes the type
 * works on its own directory tree. Per-chapter billing results are JSON files beside the chapter
 * file, with the chapter extension replaced by .asset. Album info is a JSON file that
 * updateAlbumStatus rewrites in place. fetchAssets reads BatchDownloaderManager's in-memory task
 * list rather than the disk.
 */
package download;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 有声书(类型 26)已下载节目的磁盘管理: 节目文件、每集的计费结果(AlbumAssetBean, 存为
 * <chapterId>.asset 的 json)和专辑信息, 路径都来自同类型的 PathProvider。知识付费(27)见 DigestCallback。
 */
public class ShelfCursorData implements FileManager {
    private static final String TAG = "ShelfCursorData";
    private static final String ASSET_POSTFIX = ".asset";

    protected int getType() {
        return 26;
    }

    /**
     * Looked up on every call, not cached.
     */
    protected PathProvider getPathProvider() {
        return DownloadTaskManager.getInstance().getPathProvider(getType());
    }

    /**
     * 返回 ids 中已下载到本地的节目
     */
    @Override
    public List<Integer> filterDownloadable(int bookId, List<Integer> ids) {
        List<Integer> list = new ArrayList<>();
        if (ids == null) {
            return list;
        }
        for (Integer id : ids) {
            // Null ids are dropped; the input order and any duplicates are kept.
            if (id != null && isChapterStored(bookId, id)) {
                list.add(id);
            }
        }
        return list;
    }

    @Override
    public boolean isChapterStored(int bookId, int chapterId) {
        return FILE.isExist(getPathProvider().getChapterPath(String.valueOf(bookId), chapterId));
    }

    @Override
    public void saveAlbumAsset(AlbumAssetBean assetBean) {
        if (assetBean == null) {
            return;
        }
        String path = getAssetPath(assetBean.mAlbumId, assetBean.mAudioId);
        // Creates the parent folder first, so the write succeeds when the album folder does not
        // exist yet.
        FILE.createDirWithFile(path);
        FILE.writeFile(JSON.toJSONString(assetBean).getBytes(), path);
    }

    @Override
    public AlbumAssetBean getAlbumAsset(int bookId, int chapterId) {
        String path = getAssetPath(bookId, chapterId);
        if (!FILE.isExist(path)) {
            return null;
        }
        try {
            // A file that fails to parse is deleted, so later calls return null from the existence
            // check instead of failing again.
            return JSON.parseObject(FILE.read(path), AlbumAssetBean.class);
        } catch (Exception e) {
            LOG.e(e);
            FILE.deleteFileSafe(path);
            return null;
        }
    }

    /**
     * 删除专辑目录(节目文件与计费结果)以及专辑信息和节目列表缓存
     */
    @Override
    public void removeAlbum(String albumId) {
        PathProvider provider = getPathProvider();
        // Chapter id 0 is only a probe: its parent is the album folder, e.g. <root>/123/, which is
        // then deleted whole.
        String chapterPath = provider.getChapterPath(albumId, 0);
        FILE.deleteDirectorySafe(new File(chapterPath).getParentFile());
        FILE.deleteFileSafe(provider.getAlbumDir(albumId));
        FILE.deleteFileSafe(provider.getFilePath(albumId));
        // Also removes the album's temp folder, cache/<type>/<albumId>/ under the provider's
        // layout.
        FILE.deleteDirectorySafe(new File(provider.getTempPath(albumId)));
    }

    @Deprecated
    @Override
    public void cleanUp() {
        // Deletes the provider's cache folder with everything below it, for every album of this
        // type.
        FILE.deleteDirectorySafe(new File(getPathProvider().getCachePath()));
    }

    /**
     * 把下载状态记到专辑信息文件里(没有专辑信息时不记)
     */
    @Override
    public void updateAlbumStatus(String albumId, int status) {
        String path = getPathProvider().getAlbumDir(albumId);
        // A missing file or empty content returns early, so status is recorded only for albums
        // whose info file already exists.
        String content = path != null && FILE.isExist(path) ? FILE.read(path) : null;
        if (TextUtils.isEmpty(content)) {
            return;
        }
        try {
            VoiceAlbumInfo info = JSON.parseObject(content, VoiceAlbumInfo.class);
            if (info == null) {
                return;
            }
            info.downloadStatus = status;
            // The timestamp is refreshed with each status write.
            info.timestamp = System.currentTimeMillis();
            FILE.writeFile(JSON.toJSONString(info).getBytes(), path);
        } catch (Exception e) {
            LOG.E(TAG, "updateAlbumStatus " + e.getMessage());
        }
    }

    /**
     * 回调该专辑还在下载队列里的任务
     */
    @Override
    public void fetchAssets(String albumId, BatchDownloaderManager.DownloadingTasksCallback callback) {
        if (callback == null) {
            return;
        }
        List<DownloadTask> list = new ArrayList<>();
        for (DownloadTask task : BatchDownloaderManager.instance().getTaskList()) {
            // Compared as strings, so albumId "0123" would not match book 123.
            if (task.type == getType() && String.valueOf(task.bookId).equals(albumId)) {
                list.add(task);
            }
        }
        callback.onTasksLoaded(list);
    }

    protected String getAssetPath(int bookId, int chapterId) {
        String chapterPath = getPathProvider().getChapterPath(String.valueOf(bookId), chapterId);
        // Replaces the last extension, e.g. <root>/5/9.zya becomes <root>/5/9.asset.
        return chapterPath.substring(0, chapterPath.lastIndexOf('.')) + ASSET_POSTFIX;
    }
}
