/*
 * Handler for EPUB books, type 5. openBook opens the file together with a DRM zip when one exists
 * for the book id, and creates a scaled cover file if none exists yet. openAtPosition copies the
 * book's properties into its record, inserts cover pages and, for trial editions, a download page,
 * then opens the saved position. The lazily built LayoutInfo answers resource requests by
 * streaming files out of the book, either whole or as a byte range.
 */
package app.book;

import android.net.Uri;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.drm.DrmPaths;
import app.resource.LayoutInfo;
import app.resource.ResourceUtil;
import app.util2.BitmapUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EpubChapterPatch extends ChapterPatchBase {
    public String pendingPath;
    public InputStream resourceStream;

    public EpubChapterPatch(String filePath) {
        super(filePath);
    }

    /**
     * Has a side effect: when the record's id is 0, the id read from the file's properties is
     * stored in the record. Returns null when no id can be found or the zip file does not exist.
     */
    private String getBookZipPath() {
        if (this.bookItem.mBookID == 0) {
            Book_Property bookProperty = LayoutCore.getFileBookProperty(this.bookItem.mFile);
            if (bookProperty == null || bookProperty.getBookId() == 0) {
                return null;
            }
            if (bookProperty.getBookId() != 0) {
                this.bookItem.mBookID = bookProperty.getBookId();
            }
        }
        String path = DrmPaths.getBookZipPath(this.bookItem.mBookID);
        if (FILE.isExist(path)) {
            return path;
        }
        return null;
    }

    @Override
    public boolean isLayoutReady() {
        return this.bookProperty != null && this.bookProperty.isZYEpub();
    }

    @Override
    public boolean isZYEpubTrail() {
        return this.bookProperty != null && this.bookProperty.isZYEpubTrail();
    }

    /**
     * Replaces the base openBook, so the base class's weekly chapter-directory check does not run
     * for EPUB books.
     */
    @Override
    public int openBook() {
        this.layoutCore.setChapterPatchLoadCallback(this);
        int result = this.layoutCore.openBook(this.bookItem.mFile, getBookZipPath());
        // Unlike the base class, an empty cover path also counts as missing.
        if (this.bookItem.mCoverPath == null || "".equals(this.bookItem.mCoverPath)) {
            String coverPath = PATH.getCoverPathName(this.bookItem.mFile);
            if (!new File(coverPath).exists()) {
                String tmpCoverPath = coverPath + ".tmp";
                // The cover is extracted to a ".tmp" file and scaled into the final path;
                // mCoverPath is set only after scaling succeeds, and on an exception the error is
                // logged and the temp file stays.
                if (core.extractCover(this.bookItem.mFile, tmpCoverPath)) {
                    try {
                        BitmapUtil.scaleImageFile(tmpCoverPath, coverPath);
                        FILE.delete(tmpCoverPath);
                        this.bookItem.mCoverPath = coverPath;
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
            } else {
                this.bookItem.mCoverPath = coverPath;
            }
        }
        // The layout core's open result is also kept as the reading index.
        this.readIndex = result;
        return result;
    }

    @Override
    public boolean openAtPosition() {
        if (this.layoutCore == null) {
            return false;
        }
        this.bookProperty = this.layoutCore.getBookProperty();
        if (this.bookProperty != null) {
            this.bookItem.mAuthor = this.bookProperty.getBookAuthor();
            this.bookItem.mName = this.bookProperty.getBookName();
            this.bookItem.mBookID = this.bookProperty.getBookId();
            this.bookItem.mType = this.bookProperty.getBookType();
            this.bookItem.mResourceId = this.bookProperty.getBookMagazineId();
            this.bookItem.mResourceType = this.bookProperty.getZYBookType();
            this.bookItem.mResourceName = this.bookProperty.getBookMagazineName();
            this.bookItem.mNewChapCount = 0;
            this.bookItem.mBookOverStatus = 1;
            DBAdapter.getInstance().updateBook(this.bookItem);
        }
        applyReadConfig();
        this.layoutCore.insertCover(1, PATH.getCoverDir() + "cover.xhtml");
        this.layoutCore.insertCover(2, PATH.getCoverDir() + "cover_vertical.xhtml");
        initRecommender();
        // Trial editions get an extra download page whose link carries the book id.
        if (isZYEpubTrail()) {
            this.layoutCore.insertEpubDownload(PATH.getCoverDir() + "totalbookdown.xhtml", "iReaderEpub://book?bookid=" + this.bookProperty.getBookId());
        }
        loadHighLights();
        return this.layoutCore.openPosition(this.readPosition, this.autoFlip);
    }

    @Override
    public boolean isLoading() {
        return this.bookItem.isMagazine();
    }

    @Override
    public LayoutInfo getLayoutInfo() {
        // Built once and reused; isReady follows whether the layout core has the book open.
        if (this.layoutInfo == null) {
            this.layoutInfo = new LayoutInfo() {
                @Override
                public boolean isReady() {
                    return EpubChapterPatch.this.layoutCore.isBookOpened();
                }

                @Override
                public boolean isEnabled() {
                    return true;
                }

                @Override
                public boolean writeResource(OutputStream os, String path, int startPos, int endPos) throws IOException {
                    // Requests without a non-empty "path" query parameter are answered by
                    // ResourceUtil.writeResponse instead of being streamed from the book.
                    String sourcePath = Uri.parse(path).getQueryParameter("path");
                    if (sourcePath == null || sourcePath.equals("")) {
                        ResourceUtil.writeResponse(os, path);
                    } else {
                        String fileExt = ResourceUtil.getFileType(sourcePath);
                        byte[] buffer = new byte[10240];
                        EpubChapterPatch.this.resourceStream = EpubChapterPatch.this.layoutCore.createResStream(sourcePath);
                        int fileLen = EpubChapterPatch.this.resourceStream.available();
                        // A negative startPos sends the whole resource, with the header length
                        // taken from available().
                        if (startPos < 0) {
                            ResourceUtil.writeHeader(os, EpubChapterPatch.this.resourceStream.available(), fileExt);
                            while (true) {
                                int readLen = EpubChapterPatch.this.resourceStream.read(buffer);
                                if (readLen > 0) {
                                    os.write(buffer, 0, readLen);
                                } else {
                                    os.flush();
                                    os.close();
                                    EpubChapterPatch.this.resourceStream.close();
                                    return false;
                                }
                            }
                        } else {
                            EpubChapterPatch.this.resourceStream.skip(startPos);
                            // The end is clamped to the resource length and treated as exclusive:
                            // startPos 100, endPos 5000 and length 3000 give 2900 bytes, read in
                            // chunks of at most 10240.
                            int totalWriteLen = (endPos > fileLen ? fileLen : endPos) - startPos;
                            ResourceUtil.writeRangeHeader(os, totalWriteLen, fileExt, startPos, endPos > fileLen ? fileLen : endPos, fileLen);
                            while (totalWriteLen > 0) {
                                int readLen2 = EpubChapterPatch.this.resourceStream.read(buffer, 0, Math.min(buffer.length, totalWriteLen));
                                if (readLen2 <= 0) {
                                    break;
                                }
                                os.write(buffer, 0, readLen2);
                                totalWriteLen -= readLen2;
                            }
                            os.flush();
                            os.close();
                            EpubChapterPatch.this.resourceStream.close();
                        }
                    }
                    // Every path returns false.
                    return false;
                }
            };
        }
        return this.layoutInfo;
    }

    @Override
    public int getBookType() {
        return 5;
    }
}
