/*
 * Builds every file and directory path for one audio-book type from a single root,
 * PATH.getWorkDir() + "voice/" + getDirName(). The type code and directory name are the two hooks
 * a subclass overrides, and all other paths move with them. Album folders are <root>/<albumId>/,
 * album info and chapter lists sit under info/, and caches sit under cache/, with typed caches
 * nested as cache/<type>/. The listing methods read the file system directly and return empty
 * lists when a directory is missing.
 */
package download;

import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 有声书(类型 26)的存储路径。每个专辑一个目录 <root>/<albumId>/, 节目文件为 <chapterId>.zya;
 * 专辑信息与节目列表缓存在 <root>/info/ 下。知识付费(27)见 DrmChecker, 只是根目录不同。
 */
public class BookPathProvider implements PathProvider {
    public static final String CHAPTER_POSTFIX = ".zya";

    /**
     * Type code used by getTempPath to pick the typed cache folder; 26 here.
     */
    protected int getType() {
        return 26;
    }

    protected String getDirName() {
        return "book/";
    }

    @Override
    public List<String> listPaths() {
        List<String> list = new ArrayList<>();
        // listFiles returns null when cache/ is missing or unreadable, which yields an empty list;
        // subdirectories such as the per-type cache folders are skipped.
        File[] files = new File(getCachePath()).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    list.add(file.getAbsolutePath());
                }
            }
        }
        return list;
    }

    @Override
    public String getRootPath() {
        return PATH.getWorkDir() + "voice/" + getDirName();
    }

    @Override
    public String getBasePath(int albumId) {
        // e.g. albumId 123 gives <root>/123/play.json.
        return getAlbumFolder(String.valueOf(albumId)) + "play.json";
    }

    /**
     * 专辑信息(VoiceAlbumInfo 的 json)文件
     */
    @Override
    public String getAlbumDir(String albumId) {
        return getRootPath() + "info/" + albumId + ".album";
    }

    @Override
    public String getCachePathByType(int albumType) {
        return getCachePath() + albumType + "/";
    }

    /**
     * 节目列表(ChapterBean 数组的 json)文件
     */
    @Override
    public String getFilePath(String albumId) {
        return getRootPath() + "info/" + albumId + ".list";
    }

    @Override
    public List<String> listDirectories() {
        List<String> list = new ArrayList<>();
        File[] files = new File(getRootPath()).listFiles();
        if (files != null) {
            for (File file : files) {
                // Only purely numeric names count as albums, so the info/ and cache/ folders under
                // the same root are excluded; each returned path ends with "/".
                if (file.isDirectory() && file.getName().matches("\\d+")) {
                    list.add(file.getAbsolutePath() + "/");
                }
            }
        }
        return list;
    }

    @Override
    public String getChapterPath(String albumId, int chapterId) {
        return getAlbumFolder(albumId) + chapterId + CHAPTER_POSTFIX;
    }

    @Override
    public String getCachePath() {
        return getRootPath() + "cache/";
    }

    @Override
    public String getAlbumPathById(int bookId) {
        return getAlbumFolder(String.valueOf(bookId)) + "album.json";
    }

    /**
     * 书架上代表整个专辑的路径
     */
    @Override
    public String getBookPath(String albumId, int albumType) {
        // e.g. albumId "123" with albumType 26 gives <root>/123/123.26.
        return getAlbumFolder(albumId) + albumId + "." + albumType;
    }

    /**
     * 已下载完成的节目 id(按文件名排序)
     */
    @Override
    public List<Integer> getChapterIds(String albumId) {
        List<Integer> ids = new ArrayList<>();
        String[] names = new File(getAlbumFolder(albumId)).list();
        if (names == null) {
            return ids;
        }
        // Sorting is by string, so "10.zya" comes before "9.zya"; ids are returned in that order,
        // not numerically.
        java.util.Arrays.sort(names);
        for (String name : names) {
            if (!name.endsWith(CHAPTER_POSTFIX)) {
                continue;
            }
            try {
                // Strips the ".zya" suffix; a name like "abc.zya" fails parseInt and is skipped
                // without stopping the loop.
                ids.add(Integer.parseInt(name.substring(0, name.length() - CHAPTER_POSTFIX.length())));
            } catch (NumberFormatException e) {
                // 不是节目文件
            }
        }
        return ids;
    }

    @Override
    public String getTaskFilePath(String key, int albumType) {
        // e.g. key "26_1_2" with type 26 gives <root>/cache/26/26_1_2.task.
        return getCachePathByType(albumType) + key + ".task";
    }

    @Override
    public String getTempPathFor(String albumId, int type) {
        return getCachePathByType(type) + albumId + "/";
    }

    @Override
    public String getTempPath(String albumId) {
        // Uses this class's own type code, so for the base class the temp folder is
        // <root>/cache/26/<albumId>/.
        return getTempPathFor(albumId, getType());
    }

    @Override
    public String getLegacyPath() {
        return getRootPath() + "download_tasks.xml";
    }

    protected String getAlbumFolder(String albumId) {
        return getRootPath() + albumId + "/";
    }
}
