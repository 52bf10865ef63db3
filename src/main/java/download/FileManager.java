/*
 * Contract for the on-disk store of downloaded albums and chapters: checking and filtering what is
 * stored, saving and fetching per-chapter asset records, removing an album, updating album status
 * and listing its in-progress downloads. DownloadTaskManager keeps one implementation for each of
 * types 26, 27 and 28.
 */
package download;

import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import java.util.List;

/**
 * 下载文件储存管理接口(存储在磁盘)
 */
public interface FileManager {

    List<Integer> filterDownloadable(int bookId, List<Integer> ids);

    /**
     * 章节是否下载
     */
    boolean isChapterStored(int bookId, int chapterId) throws Exception;

    /**
     * 保存章节资源
     */
    void saveAlbumAsset(AlbumAssetBean assetBean);

    /**
     * 获取章节资源
     */
    AlbumAssetBean getAlbumAsset(int bookId, int chapterId);

    /**
     * 删除专辑及所有下载台
     */
    void removeAlbum(String albumId);


    @Deprecated
    void cleanUp();

    /**
     * 更新正在下载后台的书籍状态
     */
    void updateAlbumStatus(String albumId, int status);


    /**
     * 获取整书下载中的章节
     *
     * @param albumId  专辑id
     * @param callback 下载中的task
     */
    void fetchAssets(String albumId, BatchDownloaderManager.DownloadingTasksCallback callback);

}
