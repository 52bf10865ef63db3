/*
 * Defines the per-album download loader that LoaderFactory hands out for a resource type and book
 * id. Subclasses supply storage and path helpers, start single or batch chapter downloads, report
 * playback, check download state and load book and chapter data, returning results through
 * callbacks. The base class keeps the type and book id from construction and a main-thread Handler
 * that subclasses use to deliver results.
 */
package download;

import android.os.Handler;
import android.os.Looper;

import app.callback.ActionCallback;
import app.task2.AssetInfo;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载资源加载
 */
public abstract class AlbumLoader {
    /**
     * Resource type given to the factory; VoiceAssetLoader uses it to pick its storage and path
     * helpers and as a request parameter.
     */
    public int type;
    public int bookId;
    public Handler mainHandler;

    public AlbumLoader(int type, int bookId) {
        this.type = type;
        this.bookId = bookId;
        // Bound to the main looper, so work posted here runs on the UI thread whichever thread
        // built the loader.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 获取节目源
     */
    public abstract FileManager getFileManager();

    /**
     * 创建路径
     */
    public abstract PathProvider getPathProvider();

    /**
     * 停止下载
     */
    public void stopDownloads() {

    }

    /**
     * 继续下载
     */
    public void resumeDownloads() {

    }

    /**
     * 下载节目
     *
     * @param isOrder 是否订购
     */
    public abstract void downloadChapter(boolean isOrder, int cid, String picUrl, int bookId, ActionCallback<AssetInfo> callback);

    /**
     * 下载批量节目
     *
     * @param isOrder 是否订购
     */
    public abstract void downloadChapters(boolean isOrder, ArrayList<Integer> cids, String picUrl, int bookId, ActionCallback<AssetInfo> callback);

    /**
     * 上报数据
     */
    public abstract void reportAlbumPlay(int albumId, String albumName, int albumAssets, String player);

    /**
     * 章节是否下载
     */
    public abstract boolean isDownloaded(int albumId, int chapterId);

    /**
     * 获取所有可下载的章节
     */
    public abstract void fetchAssetList(ActionCallback<List<Integer>> callback);

    /**
     * 获取整本资源信息
     *
     * @param callback 数据回调
     */
    public abstract void loadBookInfo(int appId, PluginRely.OnLoadBookInfoListener callback);

    /**
     * 获取节目资源
     *
     * @param callback 数据回调
     */
    public abstract void loadChapters(int downloaderType, PluginRely.OnChapterLoadListener callback);

    /**
     * 解析节目资源
     *
     * @param jsonObject json数据
     * @param callback   数据回调
     */
    public abstract void loadChaptersFromJson(int downloaderType, int albumId, String jsonObject, PluginRely.OnChapterLoadListener callback);
}
