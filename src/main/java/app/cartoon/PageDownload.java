/*
 * Describes one comic chapter download as a DownloadData item. It checks whether the chapter file
 * is already on disk, and if not, looks up a URL from ChapterPathCache. It also tracks status,
 * progress and book and chapter identity for the batch download code.
 */
package app.cartoon;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.io.Serializable;

import app.cartoon2.ChapterPathCache;
import app.util2.StringUtil;

public class PageDownload extends DownloadData<PageDownload> implements Serializable {
    public int chapterId;
    public String bookId;
    public String bookName;
    public String chapterName;
    public int fileSize;
    public DownloadStatus downloadStatus;
    public String downloadUrl;
    public boolean asset;
    public boolean builtIn;
    public boolean paused;
    public double progress;
    public static final int TYPE_PAGE = 1;
    public static final int TYPE_VOICE = 2;

    public PageDownload(String bookId, int chapterId, String chapterName, int fileSize) {
        this.chapterId = chapterId;
        this.bookId = bookId;
        this.chapterName = chapterName;
        this.fileSize = fileSize;
    }

    /**
     * Clears the URL and progress first, so a chapter already on disk returns true with an empty
     * URL and hasDownloadUrl false. Only a missing file triggers the URL lookup.
     */
    public boolean prepareFile() {
        downloadUrl = "";
        progress = 0;
        boolean fileExists = FILE.isExist(PATH.getPaintPath(bookId, String.valueOf(chapterId)));
        if (!fileExists) {
            downloadUrl = ChapterPathCache.getInstance().getChapterUrl(bookId, chapterId);
        }
        return fileExists;
    }

    public boolean hasDownloadUrl() {
        return !StringUtil.isEmpty(downloadUrl);
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public String getBookId() {
        return bookId;
    }

    @Override
    public String getBookName() {
        return bookName;
    }

    @Override
    public int getChapterId() {
        return chapterId;
    }

    @Override
    public String getChapterName() {
        return chapterName;
    }

    @Override
    public String getFileSize() {
        return String.valueOf(fileSize);
    }

    /**
     * True for either flag; setAsset changes only asset, so a set builtIn keeps this true.
     */
    @Override
    public boolean isAsset() {
        return builtIn || asset;
    }

    public boolean isDownloaded() {
        return downloadStatus != null && downloadStatus.equals(DownloadStatus.FINISH);
    }

    @Override
    public void setAsset(boolean asset) {
        this.asset = asset;
    }

    @Override
    public void setDownloaded() {
        this.downloadStatus = DownloadStatus.FINISH;
    }

    /**
     * A null status counts as not downloaded in isDownloaded.
     */
    @Override
    public void setNeedsDownload() {
        this.downloadStatus = null;
    }

    /**
     * An empty or null bId does not match.
     */
    @Override
    public boolean checkEquals(String bId, int cId) {
        return !StringUtil.isEmpty(bId) && bookId.equals(bId) && cId == chapterId;
    }

    /**
     * Compares as strings, so bookId "123" matches 123 but "0123" does not.
     */
    @Override
    public boolean checkEquals(int bId, int cId) {
        return bookId.equals(String.valueOf(bId)) && cId == chapterId;
    }

    /**
     * Matches on chapterId alone; bookId is not compared.
     */
    @Override
    public boolean checkEquals(PageDownload binderData) {
        return binderData != null && chapterId == binderData.chapterId;
    }
}
