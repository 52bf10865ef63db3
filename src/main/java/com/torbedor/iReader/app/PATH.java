/*
 * Computes every file and directory path the reader uses. getWorkDir caches the root once an
 * application context exists; before that it returns a path under java.io.tmpdir and does not
 * cache it. Per-book paths are derived either from a numeric book id or from the last path segment
 * of a book path, through fileName and nameNoPostfix. getChapPathName and getBookIDByChapPathName
 * form a round trip. If init runs before a context exists, it creates its directories under the
 * temporary path and skips copying the bundled templates.
 */
package com.torbedor.iReader.app;

import android.content.Context;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.IOException;

/**
 * 阅读器的文件路径, 全部位于应用 files 目录下的 iReader/ 之中. 目录路径以 "/" 结尾.
 */
public class PATH {

    /**
     * The same suffix both builds chapter paths and recognizes them in getBookIDByChapPathName, so
     * the two must stay in step.
     */
    public static final String CHAP_POSTFIX = ".zyc";

    /**
     * Null until a context is available. It is not reset afterwards, so the root never moves once
     * set.
     */
    private static String sWorkDir;

    public static synchronized void init() {
        // Only these directories are created here. Others, such as galvono/, pendant/, plugins/
        // and the per-book cartoon directories, are not created by init.
        String[] dirs = {getCacheDir(), getBookDir(), getCoverDir(), getChapDir(), getFontDir(), getBackupDir(),
                getDRMDir(), getSerializedEpubRootDir(), getCartoonCacheDir(), getWebViewCacheDir(), getIdeaDir(),
                getSkinDir(), getLogDir(), getNoteBook(), getEditorDraftDir()};
        for (String dir : dirs) {
            // mkdirs returns false for a directory that already exists. That is ignored, so init
            // can be called repeatedly.
            new File(dir).mkdirs();
        }
        // 订购页、章末激励视频的页面模板随程序发布(assets/covers/), 封面目录里没有时放进去
        Context context = APP.getAppContext();
        try {
            // Without a context the loop gets an empty array and copies nothing.
            for (String name : context == null ? new String[0] : context.getAssets().list("covers")) {
                // Existing files are never overwritten, so a template already in the cover
                // directory is kept as is.
                if (!FILE.isExist(getCoverDir() + name)) {
                    FILE.copy(context.getAssets().open("covers/" + name), getCoverDir() + name);
                }
            }
        } catch (IOException e) {
            // The loop sits inside the try, so one failing file stops the copy of all remaining
            // files.
            LOG.e(e);
        }
    }

    public static String getWorkDir() {
        if (sWorkDir == null) {
            Context context = APP.getAppContext();
            if (context == null) {
                // 尚未初始化时用临时目录, 不缓存
                return new File(System.getProperty("java.io.tmpdir"), "iReader").getAbsolutePath() + "/";
            }
            // This is the only place the cache is filled, for example as "<filesDir>/iReader/".
            sWorkDir = context.getFilesDir().getAbsolutePath() + "/iReader/";
        }
        return sWorkDir;
    }

    public static String getCacheDir() {
        return getWorkDir() + "cache/";
    }

    public static String getCacheDirInternal() {
        return APP.getAppContext().getCacheDir().getAbsolutePath() + "/";
    }

    public static String getBookDir() {
        return getWorkDir() + "books/";
    }

    public static String getCoverDir() {
        return getWorkDir() + "covers/";
    }

    public static String getChapDir() {
        return getWorkDir() + "chap/";
    }

    public static String getFontDir() {
        return getWorkDir() + "fonts/";
    }

    public static String getBackupDir() {
        return getWorkDir() + "backup/";
    }

    public static String getDRMDir() {
        return getWorkDir() + "drm/";
    }

    public static String getWebViewCacheDir() {
        return getWorkDir() + "webcache/";
    }

    public static String getEditorDraftDir() {
        return getWorkDir() + "draft/";
    }

    public static String getIdeaDir() {
        return getWorkDir() + "idea/";
    }

    public static String getSkinDir() {
        return getWorkDir() + "skin/";
    }

    public static String getLogDir() {
        return getWorkDir() + "log/";
    }

    public static String getGalvoNoDir() {
        return getWorkDir() + "galvono/";
    }

    public static String getReadingPendantDir() {
        return getWorkDir() + "pendant/";
    }

    public static String getNoteBook() {
        return getWorkDir() + "notebook/";
    }

    public static String getInsidePluginPath() {
        return getWorkDir() + "plugins/";
    }

    public static File getDuplicatesDir() {
        // Unlike the other directory getters, this returns a File with no trailing slash.
        return new File(getWorkDir() + "duplicates");
    }

    public static String getDataBaseDir() {
        return APP.getAppContext().getDatabasePath("iReader.db").getParent() + "/";
    }

    public static String getSharePrefsDir() {
        return new File(APP.getAppContext().getFilesDir().getParentFile(), "shared_prefs").getAbsolutePath() + "/";
    }

    public static String getDownloadAtt() {
        return getCacheDir() + "download.att";
    }

    public static String getGuideFilePath() {
        return getWorkDir() + "guide.json";
    }

    public static String getCloudCachePath() {
        return getCacheDir() + "cloud.cache";
    }

    public static String getConfigZipFile_Baidu() {
        return getBackupDir() + "config.zip";
    }

    // ---------------- 书籍文件派生路径 ----------------

    public static String getCoverPathName(String bookPath) {
        // The extension is kept. For example, "/x/b.epub" becomes "covers/b.epub.cov".
        return getCoverDir() + fileName(bookPath) + ".cov";
    }

    /** 旧版封面名: 去掉扩展名后加 .jpg */
    public static String getCoverPathByOld(String bookPath) {
        // Here the extension is dropped. For example, "/x/b.epub" becomes "covers/b.jpg".
        return getCoverDir() + nameNoPostfix(bookPath) + ".jpg";
    }

    public static String getBookCoverPath(String bookPath) {
        return getCoverPathName(bookPath);
    }

    public static String getBookCachePathNamePostfix(String bookPath) {
        return getCacheDir() + fileName(bookPath) + ".bc";
    }

    /** 打开失败标记文件, 存在表示上次打开该书失败 */
    public static String getBookNameCheckOpenFail(String bookPath) {
        return getCacheDir() + fileName(bookPath) + ".openfail";
    }

    public static String getBookRecomendPath(String bookPath) {
        // A hidden ".recommend" directory under books/ holds one subdirectory per book base name.
        return getBookDir() + ".recommend/" + nameNoPostfix(bookPath) + "/";
    }

    public static String getBookRecomendDelSignalFile(String bookPath) {
        return getBookRecomendPath(bookPath) + ".del";
    }

    /** 去掉书名中的引号和书名号 */
    public static String getBookNameNoQuotation(String name) {
        if (name == null) {
            return null;
        }
        // Strips ASCII double and single quotes, curly quotes and the 《》 book-title marks. For
        // example, 《Name》 becomes Name.
        return name.replaceAll("[\"'\u201c\u201d\u2018\u2019\u300a\u300b]", "");
    }

    // ---------------- 章节 ----------------

    /** 章节文件: chap/<bookId>_<chapIndex>.zyc, getBookIDByChapPathName 为其逆运算 */
    public static String getChapPathName(int bookId, int chapIndex) {
        // For example, bookId 123 and chapIndex 5 give "chap/123_5.zyc".
        return getChapDir() + bookId + "_" + chapIndex + CHAP_POSTFIX;
    }

    /** 由 getChapPathName 生成的路径取回 bookId, 不是章节路径时返回 -1 */
    public static int getBookIDByChapPathName(String chapPathName) {
        // Only the suffix and the name are checked, not the directory. A ".zyc" file anywhere with
        // a numeric prefix before "_" is accepted.
        if (chapPathName == null || !chapPathName.endsWith(CHAP_POSTFIX)) {
            return -1;
        }
        String name = fileName(chapPathName);
        // Trace for "chap/123_5.zyc": the name is "123_5.zyc", sep is 3, and "123" parses to 123.
        // A name like "_5.zyc" gives sep 0 and is rejected.
        int sep = name.indexOf('_');
        if (sep <= 0) {
            return -1;
        }
        try {
            return Integer.parseInt(name.substring(0, sep));
        } catch (NumberFormatException e) {
            // A non-numeric prefix such as "abc_5.zyc" gives -1 instead of throwing.
            return -1;
        }
    }

    public static String getChapListPathName_New(int bookId) {
        return getChapDir() + bookId + ".chl";
    }

    public static String getPACKPathName(int bookId, int startIndex) {
        // Uses the same "<bookId>_<start>" stem as a chapter, but the ".pack" suffix makes
        // getBookIDByChapPathName return -1 for it.
        return getChapDir() + bookId + "_" + startIndex + ".pack";
    }

    // ---------------- 连载 epub ----------------

    public static String getSerializedEpubRootDir() {
        return getWorkDir() + "zyepub/";
    }

    public static String getSerializedEpubBookDir(int bookId) {
        return getSerializedEpubRootDir() + bookId + "/";
    }

    public static String getSerializedEpubBookResDir(int bookId) {
        return getSerializedEpubBookDir(bookId) + "res/";
    }

    public static String getSerializedEpubChapPathName(int bookId, int chapIndex) {
        // For example, bookId 123 and chapIndex 5 give "zyepub/123/5.epc".
        return getSerializedEpubBookDir(bookId) + chapIndex + ".epc";
    }

    public static String getRealSerializedepubBookName(String bookName) {
        return getBookNameNoQuotation(bookName) + ".zyepub";
    }

    // ---------------- 漫画 ----------------

    public static String getCartoonCacheDir() {
        return getCacheDir() + "cartoon/";
    }

    public static String getCartoonDir(String bookId) {
        // Per-book cartoon data lives under the work directory, separate from cache/cartoon/.
        return getWorkDir() + "cartoon/" + bookId + "/";
    }

    public static String getPaintListPath(String bookId) {
        return getCartoonDir(bookId) + "paint.list";
    }

    public static String getPaintPath(String bookId, String paintId) {
        return getCartoonDir(bookId) + paintId + ".zyp";
    }

    public static String getCartoonPaintHeadPath(String bookId, String paintId) {
        return getCartoonDir(bookId) + paintId + ".hd";
    }

    public static String getPaintPagePath(String bookId, String paintId, String page) {
        // Page files sit in a subdirectory named after paintId, next to that paint's .zyp and .hd
        // files.
        return getCartoonDir(bookId) + paintId + "/" + page + ".pg";
    }

    private static String fileName(String path) {
        if (path == null) {
            return "";
        }
        // Only '/' counts as a separator, and a null path gives "".
        int sep = path.lastIndexOf('/');
        return sep < 0 ? path : path.substring(sep + 1);
    }

    private static String nameNoPostfix(String path) {
        String name = fileName(path);
        int dot = name.lastIndexOf('.');
        // A dot at index 0 is treated as part of the name, so ".hidden" stays whole. Only the last
        // extension is removed: "a.b.epub" becomes "a.b".
        return dot <= 0 ? name : name.substring(0, dot);
    }
}
