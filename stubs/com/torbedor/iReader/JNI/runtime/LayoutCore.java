// Stand-in for the native layout engine (the renderer .so is not rebuilt): plain Java. It "opens" any
// existing file and keeps only a reading position (chapter, offset) in memory: chapter jumps and
// position jumps move it, page turns do not (nothing is laid out), and nothing is drawn. A selection
// (highlightPoint) covers the current position; its text is unknown here (empty). A book file in the stand-in's own
// form (the download server's book header) starts with the header line "name<TAB>book id<TAB>book type" (10, or 24
// for a serialized epub): those are its properties (getFileBookProperty, getBookProperty), and such a book, sold by
// chapter, is online, with all its chapters missing from the file (they come by download).
// On entering a chapter the engine asks the chapter-patch callback for the chapter's footer and keeps it
// (mChapterFooters), as it would lay it out at the chapter's end. An opened
// EPUB's pictures (its image entries, in file order, without captions) are gallery 0, which every page shows as a
// GALLERY_WIDTH x GALLERY_HEIGHT strip at its top left; their bytes come from the EPUB (createResStream).
// Other queries answer "nothing there" and other commands are no-ops.
package com.torbedor.iReader.JNI.runtime;

import android.graphics.Rect;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIGalleryImageInfo;
import com.torbedor.iReader.JNI.highlight.MarkResult;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LayoutCore extends core {
    public static final int OPEN_FAILED = -1;
    public static final int GALLERY_WIDTH = 320;
    public static final int GALLERY_HEIGHT = 240;

    public boolean mIsAutoScrolling;
    public JNIChapterPatchLoadCallback mChapterPatchLoadCallback;
    public boolean mFineBook;

    /** Properties from a book file's header line (name, id, type); null for a file without one (a plain text, an epub) */
    public static Book_Property getFileBookProperty(String filePath) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8))) {
            String[] header = String.valueOf(in.readLine()).split("\t");
            if (header.length != 3 || !header[1].matches("\\d{1,9}") || !header[2].matches("\\d{1,3}")) {
                return null;
            }
            Book_Property property = new Book_Property();
            property.mBookName = header[0];
            property.mBookId = Integer.parseInt(header[1]);
            property.mBookType = Integer.parseInt(header[2]);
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

    /** The opened book's properties, from its header line */
    public Book_Property getBookProperty() {
        return isBookOpened() ? getFileBookProperty(mFilePath) : null;
    }

    /** The gallery under (x, y) on the current page, its strip put into rect; -1: none there */
    public int getGalleryAt(float x, float y, Rect rect) {
        if (x >= GALLERY_WIDTH || y >= GALLERY_HEIGHT || getCurGalleryInfo(0) == null) {
            return -1;
        }
        rect.set(0, 0, GALLERY_WIDTH, GALLERY_HEIGHT);
        return 0;
    }

    @Override
    public JNIGalleryImageInfo getCurGalleryInfo(int galleryId) {
        JNIGalleryImageInfo info = new JNIGalleryImageInfo();
        try (ZipFile epub = new ZipFile(mFilePath)) {
            for (ZipEntry entry : Collections.list(epub.entries())) {
                if (entry.getName().toLowerCase().matches(".+\\.(png|jpe?g|gif|webp)")) {
                    info.mImages.add(entry.getName());
                    info.mMainTitles.add("");
                    info.mSubTitles.add("");
                }
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return galleryId == 0 && !info.mImages.isEmpty() ? info : null;
    }

    @Override
    public InputStream createResStream(String path) throws IOException {
        try (ZipFile epub = new ZipFile(mFilePath)) {
            ZipEntry entry = epub.getEntry(path);
            if (entry == null) {
                throw new IOException("no such picture: " + path);
            }
            try (InputStream in = epub.getInputStream(entry)) {
                return new ByteArrayInputStream(in.readAllBytes());
            }
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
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
