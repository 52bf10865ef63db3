/*
 * Builds file paths from book, chapter and page numbers, under the DRM directory or a book's
 * serialized EPUB directory. getBookZipPath, getSerializedZipPath and getPageFilePath end in
 * ".zyesn"; the book and chapter paths end in ".zyesnext".
 */
package app.drm;

import com.torbedor.iReader.app.PATH;

import java.io.File;

public class DrmPaths {
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_THREE = 3;
    public static final int KIND_FOUR = 4;
    public static final int KIND_FIVE = 5;
    public static final int KIND_NONE = 0;

    /**
     * The trailing separator lets getChapterFilePath append a chapter name directly; e.g. book 5,
     * chapter 3 gives the DRM directory plus "5.zyesnext/3.zyesnext".
     */
    public static final String getBookDir(final int i) {
        return PATH.getDRMDir() + i + ".zyesnext" + File.separator;
    }

    public static final String getBookFilePath(final int i) {
        return PATH.getDRMDir() + i + ".zyesnext";
    }

    public static final String getBookZipPath(final int i) {
        return PATH.getDRMDir() + i + ".zyesn";
    }

    public static final String getSerializedZipPath(int bookId, int chapterIndex) {
        return PATH.getSerializedEpubBookDir(bookId) + ".zyesn" + File.separator + chapterIndex + ".zyesn";
    }

    public static final String getChapterFilePath(final int i, int chapterIndex) {
        return getBookDir(i) + chapterIndex + ".zyesnext";
    }

    /**
     * The two numbers are joined by an underscore, e.g. 5 and 2 give "5_2.zyesn".
     */
    public static final String getPageFilePath(int i, int i2) {
        return PATH.getDRMDir() + i + "_" + i2 + ".zyesn";
    }

    public static final String getSerializedChapterFilePath(int bookId, int chapterIndex) {
        return PATH.getSerializedEpubBookDir(bookId) + ".zyesnext" + File.separator + chapterIndex + ".zyesnext";
    }

}
