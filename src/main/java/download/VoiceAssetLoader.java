/*
 * Loader for resource types 26 and 27, which LoaderFactory creates. Storage and path lookups go to
 * the shared DownloadTaskManager entries for its type. Downloads, stop and resume go to
 * ActionManager2, while reporting, download checks and book or chapter loading go to EventLogger.
 * Only fetchAssetList and loadChaptersFromJson do work here: the first sends an HTTP request and
 * posts its result to the main thread, and the second parses chapter JSON on a new thread through
 * ChapterParseTask.
 */
package download;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.model.AssetsAudio;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.callback.ActionCallback;
import app.album.EventLogger;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.task2.ActionManager2;
import app.task2.AssetInfo;
import app.util2.JsonUtil2;
import app.util2.StringUtil;

/**
 * 下载资源加载
 */

public class VoiceAssetLoader extends AlbumLoader {
    public VoiceAssetLoader(int type, int bookId) {
        super(type, bookId);
    }

    @Override
    public FileManager getFileManager() {
        // Delegates to the singleton. A type outside 26 to 28 would throw there, but the factory
        // builds this class only for 26 and 27.
        return DownloadTaskManager.getInstance().getFileManager(type);
    }

    @Override
    public PathProvider getPathProvider() {
        return DownloadTaskManager.getInstance().getPathProvider(type);
    }

    @Override
    public void stopDownloads() {
        // Stops ActionManager2 as a whole; no album or type is passed.
        ActionManager2.getInstance().stop();
    }

    @Override
    public void resumeDownloads() {
        ActionManager2.getInstance().resume(bookId, -1, type, false);
    }

    @Override
    public void downloadChapter(boolean isOrder, int cid, String picUrl, int bookId, ActionCallback<AssetInfo> callback) {
        // A single chapter goes through the batch path as a one-element list, so both methods
        // behave the same way.
        ArrayList<Integer> cids = new ArrayList<>(1);
        cids.add(cid);
        downloadChapters(isOrder, cids, picUrl, bookId, callback);
    }

    @Override
    public void downloadChapters(boolean isOrder, ArrayList<Integer> cids, String picUrl, int bookId, ActionCallback<AssetInfo> callback) {
        // The loader's own book id and the bookId argument are passed separately.
        ActionManager2.getInstance().fetchAssets(type, this.bookId, cids, picUrl, bookId, isOrder, 0, callback);
    }

    @Override
    public void reportAlbumPlay(int albumId, String albumName, int albumAssets, String player) {
        // The album id is sent as a decimal string alongside name and player; albumAssets is
        // passed to EventLogger on its own.
        HashMap<String, String> reportMap = new HashMap<>();
        reportMap.put("albumId", String.valueOf(albumId));
        reportMap.put("albumName", albumName);
        reportMap.put("player", player);
        EventLogger.report(albumAssets, reportMap);
    }

    @Override
    public boolean isDownloaded(int albumId, int chapterId) {
        return EventLogger.isDownloaded(albumId, chapterId);
    }

    @Override
    public void fetchAssetList(ActionCallback<List<Integer>> callback) {
        // Example tail for type 27 and book 100: "&reqType=27&id=100", appended after the shared
        // URL parameters.
        StringBuilder url = new StringBuilder(URL.appendURLParam(URL.URL_VOICE_ASSET));
        url.append("&reqType=").append(type);
        url.append("&id=").append(bookId);
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int event, Object data) {
                // 5 表示返回数据，0 表示请求失败
                switch (event) {
                    // Parsing happens inside this listener; only the resulting callback is posted
                    // to the main thread.
                    case 5:
                        try {
                            AssetsAudio temp = JsonUtil2.parseObject((String) data, AssetsAudio.class);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A null parse result is reported as a failure, so
                                    // onActionSuccess receives only the asset list of a parsed
                                    // AssetsAudio.
                                    if (temp != null) {
                                        callback.onActionSuccess(temp.assetList);
                                    } else {
                                        callback.onActionFailed(null);
                                    }
                                }
                            });
                        } catch (Exception exception) {
                            // A parse exception is logged and still leads to a single failure
                            // callback.
                            LOG.e(exception);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onActionFailed(null);
                                }
                            });
                        }
                        break;
                    case 0:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onActionFailed(null);
                            }
                        });
                        break;
                    // Other events are ignored, so the callback fires only for data or failure
                    // events.
                    default:
                        break;
                }
            }
        });
        httpRequest.send(url.toString(), HttpRequest.CacheMode.NET_ONLY.ordinal(), 1);
    }

    @Override
    public void loadBookInfo(int appId, PluginRely.OnLoadBookInfoListener callback) {
        EventLogger.loadBookInfo(type, bookId, appId, callback);
    }

    @Override
    public void loadChapters(int downloaderType, PluginRely.OnChapterLoadListener callback) {
        // Same EventLogger call that ChapterParseTask makes, here with this callback and with
        // downloaderType as the last argument.
        EventLogger.loadChapters(type, bookId, -1, 0, callback, downloaderType);
    }

    @Override
    public void loadChaptersFromJson(int downloaderType, int albumId, String jsonObject, PluginRely.OnChapterLoadListener callback) {
        // Empty input fails at once on the caller's thread, and no thread is started.
        if (StringUtil.isEmpty(jsonObject)) {
            callback.onError(null);
            return;
        }
        // Each call starts its own thread. The result reaches the callback through the application
        // handler, not through mainHandler.
        new Thread(new ChapterParseTask(this, jsonObject, callback, albumId)).start();
    }
}
