/*
 * Loads program lists and album details for audio albums, saves the album to the bookshelf, and
 * answers local count and download queries. Both loaders build a URL, post an HttpRequest and, on
 * success, write the server JSON to the path provider's cache path before posting the result to
 * the application handler; every failure, including parse errors, reaches onError the same way.
 * getChapterCount reads back the file written by loadChapters. report, logEvent and onAlbumAdded
 * all just call addRecord.
 */
package app.album;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.List;
import java.util.Map;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import download.DownloadTaskManager;

import org.json.JSONObject;

/**
 * 有声专辑(26 有声书, 27 知识付费)的数据入口: 拉节目列表和专辑信息(并写入本地缓存),
 * 把专辑加入书架, 以及本地节目数/下载状态的查询。回调都在主线程。
 */
public class EventLogger {
    public static final String TAG = "EventLogger";

    /**
     * 节目列表。成功时 listener 收到 (type, bookId, 书名, List&lt;ChapterBean&gt;), 已下载的节目标为 FINISH。
     * 列表同时写到 PathProvider.getFilePath(bookId), getChapterCount 与下载迁移都读这个文件。
     */
    public static void loadChapters(final int type, final int bookId, int chapterId, int chapterSum,
                                    final PluginRely.OnChapterLoadListener listener, int cacheMode) {
        String url = URL.appendURLParam(URL.URL_VOICE_CHAPTERS) + "&reqType=" + type + "&id=" + bookId
                + "&chapterId=" + chapterId + "&size=" + chapterSum;
        HttpRequest request = new HttpRequest();
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest req, int event, Object data) {
                // Event 5 carries the response text; event 0 is a failure whose data becomes the
                // error message.
                if (event == 5) {
                    try {
                        JSONObject body = new JSONObject((String) data).optJSONObject("body");
                        final String bookName = body == null ? "" : body.optString("bookName");
                        // A missing body or program list yields "[]", so the listener gets an
                        // empty list rather than an error.
                        String array = body == null || body.optJSONArray("programList") == null
                                ? "[]" : body.optJSONArray("programList").toString();
                        final List<ChapterBean> chapters = JSON.parseArray(array, ChapterBean.class);
                        // Fills in fields the server omits and marks chapters already on disk as
                        // FINISH.
                        for (ChapterBean chapter : chapters) {
                            chapter.mType = type;
                            chapter.mBookId = bookId;
                            if (TextUtils.isEmpty(chapter.mBookName)) {
                                chapter.mBookName = bookName;
                            }
                            if (BatchDownloaderManager.instance().isDownloaded(bookId, chapter.mChapterId, type)) {
                                chapter.mStatus = DownloadStatus.FINISH;
                            }
                        }
                        // The cache gets the server array as received, so the fields filled in
                        // above are not saved.
                        writeCache(DownloadTaskManager.getInstance().getPathProvider(type).getFilePath(String.valueOf(bookId)), array);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onFinish(type, bookId, bookName, chapters);
                                }
                            }
                        });
                    } catch (final Exception e) {
                        // Covers bad JSON, a null response and cache write failures alike.
                        LOG.e(e);
                        postError(listener, e);
                    }
                } else if (event == 0) {
                    postError(listener, new Exception(String.valueOf(data)));
                }
            }
        });
        request.send(url, cacheMode, 1);
    }

    public static void loadChapterList(int type, int bookId, int chapterId, int chapterSum,
                                       PluginRely.OnChapterLoadListener listener, int cacheMode) {
        // Same as loadChapters.
        loadChapters(type, bookId, chapterId, chapterSum, listener, cacheMode);
    }

    /**
     * 专辑信息, listener 收到 body 的 json(VoiceAlbumInfo 的字段)。json 同时存到 getAlbumDir(bookId),
     * 已下载列表据此显示专辑。
     */
    public static void loadBookInfo(final int type, final int bookId, int appId, final PluginRely.OnLoadBookInfoListener listener) {
        String url = URL.appendURLParam(URL.URL_VOICE_BOOK_INFO) + "&reqType=" + type + "&id=" + bookId + "&chapterId=" + appId;
        HttpRequest request = new HttpRequest();
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest req, int event, Object data) {
                if (event == 5) {
                    try {
                        JSONObject body = new JSONObject((String) data).optJSONObject("body");
                        // A reply without body is treated as an error, not as empty info.
                        if (body == null) {
                            throw new Exception("no body");
                        }
                        // Stored as a string so the cached JSON records which album type it
                        // belongs to.
                        body.put("albumType", String.valueOf(type));
                        final String json = body.toString();
                        writeCache(DownloadTaskManager.getInstance().getPathProvider(type).getAlbumDir(String.valueOf(bookId)), json);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onFinish(type, bookId, json);
                                }
                            }
                        });
                    } catch (final Exception e) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onError(e);
                                }
                            }
                        });
                    }
                } else if (event == 0) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(new Exception(String.valueOf(data)));
                            }
                        }
                    });
                }
            }
        });
        // Uses CACHE_ELSE_NET, unlike loadChapters where the caller chooses the cache mode.
        request.send(url, HttpRequest.CacheMode.CACHE_ELSE_NET.getValue(), 1);
    }

    /**
     * 把专辑加入书架(已在书架则不动)。map: albumId, albumName, player(主播/作者)。
     */
    public static void addRecord(int type, Map<String, String> map) {
        if (map == null) {
            return;
        }
        try {
            // A missing or non-numeric albumId throws here and is only logged; nothing is
            // inserted.
            int albumId = Integer.parseInt(map.get("albumId"));
            if (DBAdapter.getInstance().queryBookIDIsExist(type, albumId)) {
                return;
            }
            BookItem item = new BookItem();
            item.mBookID = albumId;
            item.mType = type;
            item.mName = map.get("albumName");
            item.mAuthor = map.get("player");
            item.mFile = DownloadTaskManager.getInstance().getPathProvider(type).getBookPath(String.valueOf(albumId), type);
            // Read time set to now.
            item.mReadTime = System.currentTimeMillis();
            DBAdapter.getInstance().insertBook(item);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public static void report(int type, Map<String, String> map) {
        addRecord(type, map);
    }

    public static void logEvent(int type, Map<String, String> map) {
        addRecord(type, map);
    }

    public static void onAlbumAdded(int type, Map<String, String> map) {
        addRecord(type, map);
    }

    /**
     * 节目是否已下载(有声书或知识付费任一目录里有文件)
     */
    public static boolean isDownloaded(int albumId, int chapterId) {
        // Type 26 is checked first; 27 only when 26 has no file.
        return BatchDownloaderManager.instance().isDownloaded(albumId, chapterId, 26)
                || BatchDownloaderManager.instance().isDownloaded(albumId, chapterId, 27);
    }

    /**
     * 本地已下载的节目数
     */
    public static int getCount(int type, int albumId) {
        List<Integer> ids = DownloadTaskManager.getInstance().getPathProvider(type).getChapterIds(String.valueOf(albumId));
        // A null id list counts as 0.
        return ids == null ? 0 : ids.size();
    }

    /**
     * 本地缓存的节目列表长度, 没有缓存时为 0
     */
    public static int getChapterCount(int type, int bookId) {
        String path = DownloadTaskManager.getInstance().getPathProvider(type).getFilePath(String.valueOf(bookId));
        // No cached list means 0, not an error.
        if (!FILE.isExist(path)) {
            return 0;
        }
        try {
            // Parse failures are logged and also give 0.
            List<ChapterBean> list = JSON.parseArray(FILE.read(path), ChapterBean.class);
            return list == null ? 0 : list.size();
        } catch (Exception e) {
            LOG.e(e);
            return 0;
        }
    }

    private static void writeCache(String path, String content) {
        // An empty path skips the write silently.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Creates the parent folders first so the write can't fail on a missing directory.
        FILE.createDirWithFile(path);
        FILE.writeFile(content.getBytes(), path);
    }

    private static void post(Runnable runnable) {
        // Every listener call goes through here, so callbacks never run on the HTTP thread.
        IreaderApplication.getInstance().getHandler().post(runnable);
    }

    private static void postError(final PluginRely.OnChapterLoadListener listener, final Exception e) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(e);
                }
            }
        });
    }
}
