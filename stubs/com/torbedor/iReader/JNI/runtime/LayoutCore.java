// Stand-in for the native layout engine (the renderer .so is not rebuilt): plain Java. It "opens" any
// existing file and keeps only a reading position (chapter, offset) in memory: chapter jumps and
// position jumps move it, page turns do not (nothing is laid out), and nothing is drawn. A selection
// (highlightPoint) covers the current position; its text is unknown here (empty).
// A book file in the stand-in's own online form (the book's name line, then its id line, as the download
// servers' book header gives it) has properties: an online type-10 book, whose chapters all come by download.
// On entering a chapter the engine asks the chapter-patch callback for the chapter's footer and keeps it
// (mChapterFooters), as it would lay it out at the chapter's end.
// Other queries answer "nothing there" and other commands are no-ops.
package com.torbedor.iReader.JNI.runtime;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.highlight.MarkResult;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class LayoutCore extends core {
    public static final int OPEN_FAILED = -1;

    public boolean mIsAutoScrolling;
    public JNIChapterPatchLoadCallback mChapterPatchLoadCallback;
    public boolean mFineBook;

    /** Header of an .ebk3 file in the stand-in's online form (name line, id line); null for any other file. */
    public static Book_Property getFileBookProperty(String filePath) {
        if (filePath == null || !filePath.endsWith(".ebk3")) {
            return null;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8))) {
            String name = in.readLine();
            String id = in.readLine();
            if (id == null || !id.matches("\\d{1,9}")) {
                return null;
            }
            Book_Property property = new Book_Property();
            property.mBookName = name;
            property.mBookId = Integer.parseInt(id);
            property.mBookType = 10;
            property.mIsOnline = true;
            return property;
        } catch (Exception e) {
            return null;
        }
    }

    public void setChapterPatchLoadCallback(JNIChapterPatchLoadCallback callback) {
        mChapterPatchLoadCallback = callback;
    }

    public void setFineBook(boolean fineBook) {
        mFineBook = fineBook;
    }

    /** The opened file and the reading position; null until a book is opened */
    public String mFilePath;
    public String mPosition;

    public int openBook(String filePath, String zipPath) {
        if (filePath == null || !new File(filePath).isFile()) {
            return OPEN_FAILED;
        }
        mFilePath = filePath;
        mPosition = createPosition(0, 0, false);
        return 0;
    }

    /** An unreadable position opens the book at its start */
    public boolean openPosition(String position, boolean autoFlip) {
        onGotoPosition(position);
        return isBookOpened();
    }

    public boolean isBookOpened() {
        return mFilePath != null;
    }

    @Override
    public boolean isPositionInCurPage(String position) {
        return isBookOpened() && mPosition.equals(position);
    }

    public Book_Property getBookProperty() {
        return mFilePath == null ? null : getFileBookProperty(mFilePath);
    }

    public void insertCover(int index, String path) {
    }

    public void insertEpubDownload(String path, String url) {
    }

    public void insertRecomend(String text, int pos, int offset) {
    }

    public void appendChap(String chapPath, int type, String extra) {
    }

    public boolean hasNextChap() {
        return false;
    }

    public boolean hasPrevChap() {
        return false;
    }

    /** An online book's chapters are not read from its file here: all of them are missing */
    public boolean isMissingChap(int chapIndex) {
        return getBookProperty() != null;
    }

    public boolean hasCatalogChapter(int chapIndex) {
        return false;
    }

    public int getChapIndexCur() {
        return isBookOpened() ? getPositionChapIndex(mPosition) : -1;
    }

    public int getChapterCatalogIndex(int chapIndex) {
        return chapIndex;
    }

    public int getCatalogCount() {
        return 0;
    }

    public Object getCatalogItemByPositon(int index) {
        return null;
    }

    public String getPosition() {
        return isBookOpened() ? mPosition : "";
    }

    public String getPositionContent() {
        return "";
    }

    public String getChapterNameByPosition(String position) {
        return null;
    }

    public String extractHtmlContentAbove(JNIHtmlItem item, float maxHeight) {
        return null;
    }

    public boolean onGotoPage(int pageIndex) {
        return false;
    }

    /** The footer patches of the chapter at the position, from the chapter-patch callback */
    public List<JNIChapterPatchItem> mChapterFooters;

    public boolean onGotoPosition(String position) {
        if (!isBookOpened() || Positon.parse(position) == null) {
            return false;
        }
        int chap = getChapIndexCur();
        mPosition = position;
        if (mChapterPatchLoadCallback != null && (mChapterFooters == null || chap != getChapIndexCur())) {
            mChapterFooters = mChapterPatchLoadCallback.loadChapterFooter(getChapIndexCur());
        }
        return true;
    }

    public boolean onGotoPercent(float percent) {
        return false;
    }

    public void onNextPage(int zoneX, int zoneY) {
    }

    public void onPrevPage(int zoneX, int zoneY) {
    }

    public void onNextChap() {
        onGotoPosition(createPosition(getChapIndexCur() + 1, 0, false));
    }

    public void onPrevChap() {
        onGotoPosition(createPosition(Math.max(0, getChapIndexCur() - 1), 0, false));
    }

    public void onRefreshInfobar() {
    }

    public String convertEBK3PosToSerialEpub(String position) {
        return position;
    }

    public int convertEBK3ChapIndexToSerialEpub(int chapIndex) {
        return chapIndex;
    }

    // ---- highlights: the engine keeps none ----

    public void addHighlightItem(long id, int type, String posStart, String posEnd) {
    }

    public void createHighlight(long id, int type, int style, int[] regions, MarkResult result) {
    }

    public void editHighlightItem(long id, int oldType, int newType) {
    }

    public void deleteHighlightItem(long id, int type) {
    }

    public long[] deleteHighlightOverlap(int type) {
        return new long[0];
    }

    public void clearHighlightItems() {
    }

    /** The selection's start and end; null when nothing is selected */
    public String mSelStart, mSelEnd;

    @Override
    public boolean highlightPoint(float x, float y) {
        Positon p = Positon.parse(getPosition());
        if (p == null) {
            return false;
        }
        mSelStart = mPosition;
        p.mOffset++;
        mSelEnd = p.getPositionString();
        return true;
    }

    public String getHighlightPosition(boolean start) {
        return start ? mSelStart : mSelEnd;
    }

    public String getHighlightContent(int maxLen, int flag) {
        return mSelStart == null ? null : "";
    }

    public int getHighlightParagraphChapterIndex() {
        return mSelStart == null ? -1 : getPositionChapIndex(mSelStart);
    }

    public int getHighlightParagraphID() {
        return 0;
    }

    public int getHighlightParagraphSrcOff() {
        return 0;
    }
}
