/*
 * Process-wide registry that maps resource types 26, 27 and 28 to one FileManager and one
 * PathProvider each. It also holds a one-off migration of download tasks from legacy XML files
 * into BaseDatabase. The migration rebuilds a DownloadTask for each legacy entry from album and
 * chapter files on disk, appends those the database lacks, deletes the legacy files and saves the
 * merged list. Album info and chapter lists read along the way are kept in two maps keyed by file
 * path, so tasks of the same album reuse a single read.
 */
package download;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.batch.model.ClubAlbumItem;
import com.torbedor.iReader.batch.model.ClubAudioItem;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.MediaBookItem;
import com.torbedor.iReader.voice.entity.MediaChapterItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import app.cartoon2.CartoonFileManager;
import app.cartoon2.CartoonFileStore;
import app.storage.OldFileCleaner;
import app.util2.StringUtil;
import app.voice.ChapterXmlParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DownloadTaskManager 单例
 */
public class DownloadTaskManager {
    public static final String TAG = "e";
    /**
     * Limits passed to OldFileCleaner after each cache write; how they are applied is decided by
     * that class.
     */
    public static final int MAX_CACHE_SIZE = 1000;
    public static final int MAX_CACHE_COUNT = 10;
    /**
     * Keyed by the path the album info was read from. This class only adds entries, and a null
     * read is not stored, so a missing file is read again on the next lookup.
     */
    public Map<String, VoiceAlbumInfo> albumInfoCache = new LinkedHashMap<>();
    /**
     * Same scheme for chapter lists, keyed by the chapter file path.
     */
    public Map<String, List<ChapterBean>> chapterCache = new LinkedHashMap<>();
    // 文件管理器
    public FileManager clubFileManager = new DigestCallback();
    public PathProvider clubPathProvider = new DrmChecker();
    public FileManager bookFileManager = new ShelfCursorData();
    public PathProvider bookPathProvider = new BookPathProvider();
    public FileManager assetFileManager = new CartoonFileManager();
    public PathProvider assetPathProvider = new CartoonFileStore();
    /**
     * volatile, so the double-checked locking in getInstance cannot publish a partly constructed
     * instance to another thread.
     */
    public static volatile DownloadTaskManager INSTANCE;

    public static DownloadTaskManager getInstance() {
        // Checked once without the lock and again inside it, so two threads racing here create a
        // single instance.
        if (INSTANCE == null) {
            synchronized (DownloadTaskManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DownloadTaskManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 创建文件管理器
     *
     * @param resources 资源类型：26、27、28
     * @return FileManager
     */
    public FileManager getFileManager(int resources) {
        FileManager fileManager = null;
        // Example: 27 returns clubFileManager. Any value outside 26 to 28 throws RuntimeException
        // instead of returning null.
        switch (resources) {
            case 27:
                fileManager = clubFileManager;
                break;
            case 26:
                fileManager = bookFileManager;
                break;
            case 28:
                fileManager = assetFileManager;
                break;
            default:
                throw new RuntimeException("createFileManager类型不对");
        }
        return fileManager;
    }


    /**
     * 加载下载任务
     */
    @Deprecated
    public Map<String, DownloadTask> loadXmlTasks(int resources) throws Exception {
        // Keeps XML node order; a later node with the same task key replaces the earlier one.
        Map<String, DownloadTask> downloadTaskMap = new LinkedHashMap<>();
        String filePath = getPathProvider(resources).getLegacyPath();
        // No legacy file means there is nothing to migrate: the result is an empty map, not an
        // error.
        if (!FILE.isExist(filePath)) return downloadTaskMap;
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filePath));
        Element rootElement = document.getDocumentElement();
        NodeList downloadNodes = rootElement.getElementsByTagName("DownTasker");
        for (int i = 0; i < downloadNodes.getLength(); i++) {
            Element element = (Element) downloadNodes.item(i);
            // The attributes are parsed strictly. A missing or non-numeric value throws
            // NumberFormatException, which aborts the whole load and reaches the caller.
            int bookId = Integer.parseInt(element.getAttribute("book_id"));
            int chapterId = Integer.parseInt(element.getAttribute("chapter_id"));
            long fileSize = Long.parseLong(element.getAttribute("file_size"));
            // Entries whose album or chapter data cannot be found on disk come back null and are
            // left out.
            DownloadTask task = findDownloadTask(bookId, chapterId, resources);
            if (task != null) {
                // Only the size comes from the XML; status and progress are set when the task is
                // rebuilt.
                task.fileSize = fileSize;
                downloadTaskMap.put(task.key, task);
            }
        }
        return downloadTaskMap;
    }

    @Deprecated
    public void migrateDownloadTaskSilently() {
        try {
            // 兼容老版本任务xml
            Map<String, DownloadTask> bookTasks = loadXmlTasks(26);
            Map<String, DownloadTask> clubTasks = loadXmlTasks(27);
            // Book tasks are merged into the club map, so on a key clash the book entry wins.
            clubTasks.putAll(bookTasks);
            // When there is nothing to migrate, the legacy files and the database are left
            // untouched.
            if (clubTasks.isEmpty()) return;
            List<DownloadTask> tasks = new ArrayList<>(clubTasks.values());
            List<DownloadTask> list = BaseDatabase.getInstance().queryAllTasks();
            for (DownloadTask task : tasks) {
                boolean isNewTask = false;
                for (DownloadTask downloadTask : list) {
                    // A legacy task that matches a stored one on bookId and chapterId is skipped.
                    // Example: stored (5, 1) and legacy (5, 1), (5, 2) append only (5, 2).
                    if (downloadTask.bookId == task.bookId && downloadTask.chapterId == task.chapterId) {
                        isNewTask = true;
                        break;
                    }
                }
                if (!isNewTask) {
                    list.add(task);
                }
            }
            // Saves database tasks first, followed by the appended legacy ones.
            replaceTasks(bookPathProvider.getLegacyPath(), clubPathProvider.getLegacyPath(), list);
        } catch (Exception exception) {
            LOG.E(TAG, "migrateDownloadTaskSilently出错 " + exception.getMessage());
        }
    }

    public PathProvider getPathProvider(int resources) {
        PathProvider pathProvider = null;
        // Same type mapping as getFileManager, with the same RuntimeException for unknown types.
        switch (resources) {
            case 27:
                pathProvider = clubPathProvider;
                break;
            case 26:
                pathProvider = bookPathProvider;
                break;
            case 28:
                pathProvider = assetPathProvider;
                break;
            default:
                throw new RuntimeException("createPath类型不对");
        }
        return pathProvider;
    }

    // -- 辅助下载数据修复 start
    private List<ChapterBean> readChapterList(String filePath) {
        String content;
        // The assignment inside the condition reads content only when the file exists. A missing
        // or empty file yields null.
        if (!FILE.isExist(filePath) || TextUtils.isEmpty(content = FILE.read(filePath))) return null;
        List<ChapterBean> chapters;
        String arrayString;
        try {
            // Expected shape is an object whose body.detail.programList holds the chapter array.
            JSONObject originObj = new JSONObject(content);
            //解析最外层的body以及json
            JSONObject bodyObj = originObj.optJSONObject("body");
            JSONObject detailObj = bodyObj.optJSONObject("detail");
            JSONArray programListArray = detailObj.optJSONArray("programList");
            arrayString = programListArray.toString();
            chapters = JSON.parseArray(arrayString, ChapterBean.class);
        } catch (JSONException e) {
            // Content that is not a JSON object, such as a bare array, raises JSONException and is
            // parsed directly as a ChapterBean array.
            chapters = JSON.parseArray(content, ChapterBean.class);
        }
        return chapters;
    }

    @Deprecated
    private List<ChapterBean> toBookChapters(int bookId, String bookName, List<MediaChapterItem> bookChapterList, String jsonName, String fileDir) {
        // Copies id, name, duration and size from each legacy chapter, turns the free flag into 1
        // or 0, and stamps the given book id, book name and type 26. The list is also written out
        // as JSON through writeJsonCache before it is returned.
        List<ChapterBean> chapterList = new ArrayList<>();
        for (MediaChapterItem bookChapter : bookChapterList) {
            ChapterBean chapterBean = new ChapterBean();
            chapterBean.mBookId = bookId;
            chapterBean.mChapterId = bookChapter.mChapterId;
            chapterBean.mChapterName = bookChapter.mChapterName;
            chapterBean.mBookName = bookName;
            chapterBean.mType = 26;
            chapterBean.mDuration = bookChapter.getDuration();
            chapterBean.isFree = bookChapter.mIsFree ? 1 : 0;
            chapterBean.mSize = String.valueOf(bookChapter.mSize);
            chapterList.add(chapterBean);
        }
        DownloadTaskManager.writeJsonCache(jsonName, fileDir, JSON.toJSONString(chapterList));
        LOG.D(TAG, "迁移节目信息 " + JSON.toJSONString(chapterList));
        return chapterList;
    }

    private void replaceTasks(String bookLegacy, String clubLegacy, List<DownloadTask> tasks) {
        // Both legacy files are deleted before the database save runs.
        FILE.deleteFileSafe(bookLegacy);
        FILE.deleteFileSafe(clubLegacy);
        BaseDatabase.getInstance().saveTasks((ArrayList<DownloadTask>) tasks);
    }

    @Deprecated
    private DownloadTask findDownloadTask(int bookId, int chapterId, int resources) throws Exception {
        // Whether these two paths exist decides which recovery route applies.
        String albumIdDir = getPathProvider(resources).getAlbumDir(String.valueOf(bookId));
        String fileDir = getPathProvider(resources).getFilePath(String.valueOf(bookId));
        // Both exist: the task is rebuilt from the data under them, through the caches.
        if (FILE.isExist(albumIdDir) && FILE.isExist(fileDir)) {
            return restoreTaskFromCache(bookId, chapterId, albumIdDir, fileDir);
        }
        // Only one of the two exists: no task is rebuilt.
        if (FILE.isExist(albumIdDir) || FILE.isExist(fileDir)) return null;
        if (FILE.isExist(albumIdDir) || FILE.isExist(fileDir)) return null;
        // Neither exists: fall back to the older per-album and chapter files, converting and
        // re-caching them.
        String bookJson = getPathProvider(resources).getAlbumPathById(bookId);
        String chapterJson = getPathProvider(resources).getBasePath(bookId);
        if (FILE.isExist(bookJson) || FILE.isExist(chapterJson)) {
            return rebuildTaskFromXml(bookId, chapterId, resources, bookJson, chapterJson);
        }
        return null;
    }

    private DownloadTask restoreTaskFromCache(int bookId, int chapterId, String bookJson, String chapterJson) throws Exception {
        // Cache first. A read that returns null is not cached.
        VoiceAlbumInfo albumInfo = albumInfoCache.get(bookJson);
        List<ChapterBean> list = chapterCache.get(chapterJson);
        if (albumInfo == null) {
            albumInfo = readAlbumInfo(bookJson);
            if (albumInfo != null) {
                albumInfoCache.put(bookJson, albumInfo);
            }
        }
        if (list == null) {
            list = readChapterList(chapterJson);
            if (list != null) {
                chapterCache.put(chapterJson, list);
            }
        }
        // A task needs album info with a non-empty type and a chapter list. mAlbumType becomes the
        // task's album id, for example "27" gives 27; a non-numeric value throws
        // NumberFormatException.
        if (albumInfo == null || StringUtil.isEmpty(albumInfo.mAlbumType) || list == null) return null;
        ChapterBean chapterBean = null;
        // Linear search; the first chapter with a matching id is used.
        for (ChapterBean chapter : list) {
            if (chapter.mChapterId == chapterId) {
                chapterBean = chapter;
                break;
            }
        }
        DownloadTask task = null;
        if (chapterBean != null) {
            int albumId = Integer.parseInt(albumInfo.mAlbumType);
            task = new DownloadTask(bookId, albumInfo.mAlbumName, chapterId, chapterBean.mChapterName, albumId);
            // Restored tasks start in STOP with zero progress.
            task.status = DownloadStatus.STOP;
            task.mDownloadInfo.progress = 0;
        }
        return task;
    }

    @Deprecated
    private DownloadTask rebuildTaskFromXml(int bookId, int chapterId, int resources, String bookJson, String chapterJson) throws Exception {
        // Converts the legacy album file by type. Types other than 26 and 27 give null, and
        // therefore no task.
        VoiceAlbumInfo albumInfo = readAlbumInfoByType(resources, bookJson);
        List<ChapterBean> list = null;
        if (albumInfo != null) {
            albumInfoCache.put(bookJson, albumInfo);
            String jsonName = getPathProvider(resources).getAlbumPathById(bookId);
            String fileDir = getPathProvider(resources).getAlbumDir(String.valueOf(bookId));
            String content = JSON.toJSONString(albumInfo);
            // The converted album info is written back as JSON under the album directory.
            DownloadTaskManager.writeJsonCache(jsonName, fileDir, content);
            // Chapters are read only when album info was found; readChapters also writes its own
            // JSON copy.
            list = readChapters(bookId, albumInfo.mAlbumName, resources, chapterJson);
            if (list != null) {
                chapterCache.put(chapterJson, list);
            }
        }
        // Same rule as in restoreTaskFromCache: album type and chapter list are both required.
        if (albumInfo == null || StringUtil.isEmpty(albumInfo.mAlbumType) || list == null) return null;
        ChapterBean chapterBean = null;
        for (ChapterBean chapter : list) {
            if (chapter.mChapterId == chapterId) {
                chapterBean = chapter;
                break;
            }
        }
        if (chapterBean != null) {
            int albumId = Integer.parseInt(albumInfo.mAlbumType);
            DownloadTask task = new DownloadTask(bookId, albumInfo.mAlbumName, chapterId, chapterBean.mChapterName, albumId);
            task.mDownloadInfo.progress = 0;
            task.status = DownloadStatus.STOP;
            return task;
        } else {
            return null;
        }
    }

    private VoiceAlbumInfo readAlbumInfo(String filePath) {
        String content;
        // Returns null when the file is missing, empty or fails to parse. Parse errors are logged,
        // not thrown.
        if (!FILE.isExist(filePath) || TextUtils.isEmpty(content = FILE.read(filePath))) return null;
        VoiceAlbumInfo object = null;
        try {
            object = PluginRely.jsonToObject(content, VoiceAlbumInfo.class);
        } catch (JSONCodeException | JSONException e) {
            LOG.e(e);
        }
        return object;
    }

    @Deprecated
    private VoiceAlbumInfo readAlbumInfoByType(int resources, String filePath) {
        String content;
        if (!FILE.isExist(filePath) || TextUtils.isEmpty(content = FILE.read(filePath))) return null;
        VoiceAlbumInfo object = null;
        try {
            // Legacy album files differ by type: 27 holds a ClubAlbumItem and 26 a MediaBookItem.
            if (27 == resources) {
                ClubAlbumItem clubAlbumItem = PluginRely.jsonToObject(content, ClubAlbumItem.class);
                object = toClubAlbumInfo(clubAlbumItem);
            } else if (26 == resources) {
                MediaBookItem bookAlbumItem = PluginRely.jsonToObject(content, MediaBookItem.class);
                object = toBookAlbumInfo(bookAlbumItem);
            }
        } catch (JSONCodeException | JSONException e) {
            LOG.e(e);
        }
        return object;
    }

    @Deprecated
    private VoiceAlbumInfo toClubAlbumInfo(ClubAlbumItem clubAlbumInfo) {
        // A null input gives null. The author is stored as an empty string because nothing from
        // the source is copied into it.
        if (clubAlbumInfo == null) return null;
        VoiceAlbumInfo voiceAlbumInfo = new VoiceAlbumInfo();
        voiceAlbumInfo.mVoiceAlbumId = clubAlbumInfo.mAlbumId;
        voiceAlbumInfo.mAlbumName = clubAlbumInfo.mAlbumName;
        voiceAlbumInfo.mTotalPrograms = String.valueOf(clubAlbumInfo.mAudioMaxCount);
        voiceAlbumInfo.mAuthor = "";
        voiceAlbumInfo.mPicUrl = clubAlbumInfo.mPicUrl;
        voiceAlbumInfo.mPlayer = clubAlbumInfo.mPlayer;
        voiceAlbumInfo.mCoverPic = clubAlbumInfo.mCoverPic;
        voiceAlbumInfo.count = clubAlbumInfo.count;
        voiceAlbumInfo.storageSpace = clubAlbumInfo.storageSpace;
        // The type is stored as the decimal string of the resource type, which
        // restoreTaskFromCache and rebuildTaskFromXml parse back into an int.
        voiceAlbumInfo.mAlbumType = String.valueOf(27);
        return voiceAlbumInfo;
    }

    @Deprecated
    private VoiceAlbumInfo toBookAlbumInfo(MediaBookItem mediaBookInfo) {
        VoiceAlbumInfo voiceAlbumInfo = new VoiceAlbumInfo();
        voiceAlbumInfo.mVoiceAlbumId = mediaBookInfo.mBookId;
        voiceAlbumInfo.mAlbumName = mediaBookInfo.mBookName;
        voiceAlbumInfo.mTotalPrograms = String.valueOf(mediaBookInfo.mChapterCount);
        voiceAlbumInfo.mAuthor = mediaBookInfo.mAuthor;
        voiceAlbumInfo.mPicUrl = mediaBookInfo.mPicUrl;
        voiceAlbumInfo.mPlayer = mediaBookInfo.mPlayer;
        // The cover is set to the same URL as mPicUrl.
        voiceAlbumInfo.mCoverPic = mediaBookInfo.mPicUrl;
        voiceAlbumInfo.count = mediaBookInfo.count;
        voiceAlbumInfo.storageSpace = mediaBookInfo.storageSpace;
        voiceAlbumInfo.mAlbumType = String.valueOf(26);
        return voiceAlbumInfo;
    }

    @Deprecated
    private List<ChapterBean> readChapters(int bookId, String bookName, int resources, String filePath) throws Exception {
        String content;
        if (!FILE.isExist(filePath) || TextUtils.isEmpty(content = FILE.read(filePath))) return null;
        List<ChapterBean> chapters = null;
        try {
            // fileDir is the cache directory handed to the converters for their JSON copy.
            String fileDir = getPathProvider(resources).getFilePath(String.valueOf(bookId));
            if (27 == resources) {
                List<ClubAudioItem> clubAudioList = PluginRely.jsonToArray(content, ClubAudioItem.class);
                chapters = toAudioChapters(bookId, bookName, clubAudioList, filePath, fileDir);
            } else if (26 == resources) {
                // Type 26 content goes through ChapterXmlParser and type 27 is read as a JSON
                // array; any other type returns null.
                List<MediaChapterItem> bookChapterList = ChapterXmlParser.parseChapterList(content, 0);
                chapters = toBookChapters(bookId, bookName, bookChapterList, filePath, fileDir);
            }
        } catch (JSONException e) {
            // On JSONException the content is parsed as a plain ChapterBean array instead.
            chapters = JSON.parseArray(content, ChapterBean.class);
        }
        return chapters;
    }

    @Deprecated
    private List<ChapterBean> toAudioChapters(int bookId, String bookName, List<ClubAudioItem> clubChapterList, String jsonName, String fileDir) {
        List<ChapterBean> chapterList = new ArrayList<>();
        // Maps each audio id and name to chapter fields, stamps type 26, turns the free flag into
        // 1 or 0, and writes the list out as JSON before returning it.
        for (ClubAudioItem clubChapter : clubChapterList) {
            ChapterBean chapterBean = new ChapterBean();
            chapterBean.mBookId = bookId;
            chapterBean.mChapterId = clubChapter.mAudioId;
            chapterBean.mChapterName = clubChapter.mAudioName;
            chapterBean.mBookName = bookName;
            chapterBean.mType = 26;
            chapterBean.mDuration = clubChapter.mDuration;
            chapterBean.isFree = clubChapter.mIsFree ? 1 : 0;
            chapterBean.mSize = String.valueOf(clubChapter.mSize);
            chapterList.add(chapterBean);
        }
        DownloadTaskManager.writeJsonCache(jsonName, fileDir, JSON.toJSONString(chapterList));
        LOG.D(TAG, "迁移节目信息 " + JSON.toJSONString(chapterList));
        return chapterList;
    }

    @Deprecated
    public static void writeJsonCache(String filePath, String fileDir, String content) {
        // Deletes the file at filePath first, then creates the directory and writes content.
        // Finally it runs OldFileCleaner on the directory returned by createDirWithFile, with ".a"
        // and both MAX limits.
        FILE.deleteFileSafe(filePath);
        File cacheDir = FILE.createDirWithFile(fileDir);
        FILE.writeFile(content.getBytes(), fileDir);
        new OldFileCleaner(cacheDir, ".a", MAX_CACHE_SIZE, MAX_CACHE_COUNT).deleteOldFiles();
    }
    // -- 辅助下载数据修复 end
}
