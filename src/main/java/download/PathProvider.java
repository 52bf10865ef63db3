/*
 * Contract for where a resource type keeps its files: root, cache, download and temp directories,
 * per-chapter and per-book paths, and task file paths. It also keeps deprecated legacy paths,
 * which DownloadTaskManager's migration reads to find old task XML, album files and chapter files.
 */
package download;

import java.util.List;

/**
 * 路径接口类
 */
public interface PathProvider {

    /**
     * taskJsonPath
     */
    List<String> listPaths();

    /**
     * 磁盘根目录
     */
    String getRootPath();

    /**
     * 节目信息路径
     */
    @Deprecated
    String getBasePath(int albumId);

    /**
     * 下载目录
     */
    String getAlbumDir(String albumId);

    /**
     * 缓存目录
     */
    @Deprecated
    String getCachePathByType(int albumType);

    /**
     * 缓存目录
     */
    String getFilePath(String albumId);

    /**
     * 低版本兼容路径
     */
    @Deprecated
    List<String> listDirectories();

    /**
     * 表示某个章节在本地存在的路径
     */
    String getChapterPath(String albumId, int chapterId);

    /**
     * getCachePath
     */
    String getCachePath();

    /**
     * 完本路径预览目录
     */
    @Deprecated
    String getAlbumPathById(int bookId);

    /**
     * 表示某个整本在本地存在的路径
     */
    String getBookPath(String albumId, int albumType);

    List<Integer> getChapterIds(String albumId);

    /**
     * 获取正在下载中的唯一标识
     */
    String getTaskFilePath(String key, int albumType);

    /**
     * 根据bookId、albumType获取存储路径
     */
    String getTempPathFor(String albumId, int type);

    /**
     * 获取所依赖的资源
     */
    String getTempPath(String albumId);

    /**
     * 旧版下载任务xml路径
     */
    @Deprecated
    String getLegacyPath();
}
