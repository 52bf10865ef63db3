/*
 * Handler for serialized EPUB books, type 24, whose chapters arrive as separate files.
 * loadBookPropertyOnce copies the layout core's properties into the book record a single time. It
 * is called from openAtPosition and from the first getChapterItems call, and it also syncs the
 * auto-order flag. The first getChapterItems call creates ChapterList2, which later calls reuse
 * and which hasUpdate and the sub-page getters read. After each chapter is laid out, onLayout
 * downloads the missing chapter files just after it and posts a message for each result. The
 * lazily built LayoutInfo streams book resources, whole or as a byte range, and always closes the
 * stream.
 */
package app.book;

import android.net.Uri;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import app.bookupdate.ChapterList2;
import app.ebook.ChapterDownloadManager;
import app.ebook.ReadOrderManager;
import app.pay.AutoBuyConfig;
import app.resource.LayoutInfo;
import app.resource.ResourceUtil;
import task.Observable2;
import task.Observer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SerializedEpubChapterPatch extends ChapterPatchBase {
    public ChapterList2 serializedLoader;
    public InputStream resourceStream;

    public SerializedEpubChapterPatch(String filePath) {
        super(filePath);
    }

    private void loadBookPropertyOnce() {
        // Skipped once bookProperty is set, so the record is copied and saved only on the first
        // successful load.
        if (this.layoutCore != null && this.bookProperty == null) {
            this.bookProperty = this.layoutCore.getBookProperty();
            if (this.bookProperty != null) {
                this.bookItem.mAuthor = this.bookProperty.getBookAuthor();
                this.bookItem.mName = this.bookProperty.getBookName();
                this.bookItem.mBookID = this.bookProperty.getBookId();
                this.bookItem.mType = this.bookProperty.getBookType();
                // Syncs only when the book id is non-zero, matches AutoBuyConfig's id, and the
                // stored flag differs: config id 123 with auto-order on and mAutoOrder 0 sets
                // mAutoOrder to 1 and clears the config.
                if (!(this.bookItem.mBookID == 0 || this.bookItem.mBookID != AutoBuyConfig.getInstance().getBookId() || this.bookItem.mAutoOrder == (AutoBuyConfig.getInstance().isAutoOrder() ? 1 : 0))) {
                    this.bookItem.mAutoOrder = AutoBuyConfig.getInstance().isAutoOrder() ? 1 : 0;
                    AutoBuyConfig.getInstance().clear();
                }
                // The fine-book flag is kept here and also passed to the layout core.
                this.fineBook = this.bookProperty.isFineBookNotFromEbk;
                this.layoutCore.setFineBook(this.fineBook);
                DBAdapter.getInstance().updateBook(this.bookItem);
            }
        }
    }

    @Override
    public boolean openAtPosition() {
        if (this.layoutCore == null) {
            return false;
        }
        loadBookPropertyOnce();
        applyReadConfig();
        initRecommender();
        loadHighLights();
        return this.layoutCore.openPosition(this.readPosition, this.autoFlip);
    }

    /**
     * Needs serializedLoader, which exists only after the first getChapterItems call.
     */
    public boolean hasUpdate() {
        return this.serializedLoader.hasUpdate();
    }

    @Override
    public void setPageSize(float w, float h) {
        this.bookItem.mNewChapCount = 0;
        super.setPageSize(w, h);
    }

    /**
     * Reports false, not missing, when there is no layout core.
     */
    public boolean isCatalogMissing(int chapIdx) {
        if (this.layoutCore == null) {
            return false;
        }
        return !this.layoutCore.hasCatalogChapter(chapIdx);
    }

    @Override
    public int getSubPageCount() {
        return this.serializedLoader == null ? 0 : this.serializedLoader.prevVersion;
    }

    @Override
    public int getSubPageIndex() {
        if (this.serializedLoader == null) {
            return 0;
        }
        // A positive loadedVersion takes precedence over cachedVersion.
        if (this.serializedLoader.loadedVersion > 0) {
            return this.serializedLoader.loadedVersion;
        }
        return this.serializedLoader.cachedVersion;
    }

    @Override
    public LayoutInfo getLayoutInfo() {
        if (this.layoutInfo == null) {
            this.layoutInfo = new LayoutInfo() {
                @Override
                public boolean isReady() {
                    return SerializedEpubChapterPatch.this.layoutCore.isBookOpened();
                }

                @Override
                public boolean isEnabled() {
                    return true;
                }

                @Override
                public boolean writeResource(OutputStream os, String path, int startPos, int endPos) throws IOException {
                    String sourcePath = Uri.parse(path).getQueryParameter("path");
                    if (sourcePath == null || sourcePath.equals("")) {
                        ResourceUtil.writeResponse(os, path);
                    } else {
                        String fileExt = ResourceUtil.getFileType(sourcePath);
                        byte[] buffer = new byte[10240];
                        // The stream is kept in the field and closed in the finally block on every
                        // path, including exceptions.
                        SerializedEpubChapterPatch.this.resourceStream = SerializedEpubChapterPatch.this.layoutCore.createResStream(sourcePath);
                        try {
                            int fileLen = SerializedEpubChapterPatch.this.resourceStream.available();
                            if (startPos < 0) {
                                ResourceUtil.writeHeader(os, SerializedEpubChapterPatch.this.resourceStream.available(), fileExt);
                                while (true) {
                                    int readLen = SerializedEpubChapterPatch.this.resourceStream.read(buffer);
                                    if (readLen <= 0) {
                                        break;
                                    }
                                    os.write(buffer, 0, readLen);
                                }
                                os.flush();
                                os.close();
                            } else {
                                SerializedEpubChapterPatch.this.resourceStream.skip(startPos);
                                // The end is clamped to the resource length and treated as
                                // exclusive: startPos 0, endPos 20000 and length 15000 give 15000
                                // bytes, read as 10240 and then 4760.
                                int totalWriteLen = (endPos > fileLen ? fileLen : endPos) - startPos;
                                ResourceUtil.writeRangeHeader(os, totalWriteLen, fileExt, startPos, endPos > fileLen ? fileLen : endPos, fileLen);
                                while (totalWriteLen > 0) {
                                    int readLen2 = SerializedEpubChapterPatch.this.resourceStream.read(buffer, 0, Math.min(buffer.length, totalWriteLen));
                                    if (readLen2 <= 0) {
                                        break;
                                    }
                                    os.write(buffer, 0, readLen2);
                                    totalWriteLen -= readLen2;
                                }
                                os.flush();
                                os.close();
                            }
                        } finally {
                            SerializedEpubChapterPatch.this.resourceStream.close();
                        }
                    }
                    return false;
                }
            };
        }
        return this.layoutInfo;
    }

    @Override
    public ArrayList<ChapterItem> getChapterItems(boolean forceDrmCheck) {
        // Properties are loaded before the loader is built, so the record it receives already
        // holds the book's id and name.
        if (this.serializedLoader == null) {
            loadBookPropertyOnce();
            this.serializedLoader = new ChapterList2(this.bookItem);
            return this.serializedLoader.loadChapters();
        }
        return this.serializedLoader.fetchChapters(forceDrmCheck, getPageIndex());
    }

    @Override
    public void onLayout(int chapIdx) {
        if (this.bookProperty != null) {
            // Example: chapIdx 10 with concurrency 3 and sort mode 5 checks chapters 11 to 13;
            // only chapters without a file on disk are downloaded.
            int predictChapEnd = Math.min(ReadOrderManager.getInstance().getConcurrency(), ReadOrderManager.getInstance().getSortMode()) + chapIdx;
            for (int c = chapIdx + 1; c <= predictChapEnd; c++) {
                if (!FILE.isExist(PATH.getSerializedEpubChapPathName(this.bookProperty.getBookId(), c))) {
                    // The loop variable changes on each pass, so a copy is taken for the observer
                    // to read.
                    int captured = c;
                    ChapterDownloadManager.getInstance().downloadChapter(this.bookProperty.getBookId(), c, new Observer() {
                        @Override
                        public void onEvent(Observable2 o, boolean isSuc, Object obj) {
                            if (isSuc) {
                                // Success posts 90073 with the chapter index; failure posts 90072
                                // with the book id and the chapter index.
                                APP.sendMessage(90073, Integer.valueOf(captured));
                            } else {
                                APP.sendMessage(90072, SerializedEpubChapterPatch.this.bookProperty.getBookId(), captured);
                            }
                        }
                    }, true);
                }
            }
        }
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public int getBookType() {
        return 24;
    }
}
