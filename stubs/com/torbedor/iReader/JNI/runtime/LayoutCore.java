// Stand-in for the native layout engine (the renderer .so is not rebuilt): plain Java, no book is
// ever opened, so every query answers "nothing there" and every command is a no-op.
package com.torbedor.iReader.JNI.runtime;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.highlight.MarkResult;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;

public class LayoutCore extends core {
    public static final int OPEN_FAILED = -1;

    public boolean mIsAutoScrolling;
    public JNIChapterPatchLoadCallback mChapterPatchLoadCallback;
    public boolean mFineBook;

    /** Header of a book file; null: no parser to read it. */
    public static Book_Property getFileBookProperty(String filePath) {
        return null;
    }

    public void setChapterPatchLoadCallback(JNIChapterPatchLoadCallback callback) {
        mChapterPatchLoadCallback = callback;
    }

    public void setFineBook(boolean fineBook) {
        mFineBook = fineBook;
    }

    public int openBook(String filePath, String zipPath) {
        return OPEN_FAILED;
    }

    public boolean openPosition(String position, boolean autoFlip) {
        return false;
    }

    public boolean isBookOpened() {
        return false;
    }

    public Book_Property getBookProperty() {
        return null;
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

    public boolean isMissingChap(int chapIndex) {
        return false;
    }

    public boolean hasCatalogChapter(int chapIndex) {
        return false;
    }

    public int getChapIndexCur() {
        return -1;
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
        return "";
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

    public boolean onGotoPosition(String position) {
        return false;
    }

    public boolean onGotoPercent(float percent) {
        return false;
    }

    public void onNextPage(int zoneX, int zoneY) {
    }

    public void onPrevPage(int zoneX, int zoneY) {
    }

    public void onNextChap() {
    }

    public void onPrevChap() {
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

    public String getHighlightPosition(boolean start) {
        return null;
    }

    public String getHighlightContent(int maxLen, int flag) {
        return null;
    }

    public int getHighlightParagraphChapterIndex() {
        return -1;
    }

    public int getHighlightParagraphID() {
        return 0;
    }

    public int getHighlightParagraphSrcOff() {
        return 0;
    }
}
