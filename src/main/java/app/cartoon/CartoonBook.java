/*
 * Holds one cartoon book's metadata and its chapter download records, kept in a list guarded by
 * locking on the list itself. Callers fill the book through addChapter or addChaptersAt, as
 * parseBookInfo in CartoonUtils does. Progress is read back by walking the chapters for FINISH
 * status. Two books match when their non-blank bookIds are equal. Sorting a list of books puts the
 * largest timestamp first.
 */
package app.cartoon;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.util2.StringUtil;

public class CartoonBook extends DownloadData<CartoonBook> implements Serializable, Comparable<CartoonBook> {
    public long totalSize;
    public int freeCount;
    public long timestamp;
    public String author;
    public String contentSource;
    public String bookId;
    public String bookName;
    /**
     * Every method in this class that touches the chapter list locks on it. The public scalar
     * fields above are read and written with no locking.
     */
    public final List<PageDownload> chapters = new ArrayList<>();
    public int totalPages;
    public int version;

    public void addChapter(PageDownload pageDownload) {
        synchronized (this.chapters) {
            this.chapters.add(pageDownload);
        }
    }

    /**
     * A chapter whose downloadStatus is null counts as unfinished. With five chapters of which two
     * are FINISH, the result is 2.
     */
    public int getFinishedCount() {
        int finishedCount = 0;
        synchronized (this.chapters) {
            for (PageDownload pageDownload : this.chapters) {
                if (pageDownload.downloadStatus != null && DownloadStatus.FINISH.equals(pageDownload.downloadStatus)) {
                    finishedCount++;
                }
            }
        }
        return finishedCount;
    }

    /**
     * Adds fileSize only for FINISH chapters. A long total keeps large books from overflowing an
     * int sum.
     */
    public long getFinishedSize() {
        long finishedSize = 0;
        synchronized (this.chapters) {
            for (PageDownload pageDownload : this.chapters) {
                if (pageDownload.downloadStatus != null && DownloadStatus.FINISH.equals(pageDownload.downloadStatus)) {
                    finishedSize += pageDownload.fileSize;
                }
            }
        }
        return finishedSize;
    }

    /**
     * Returns the same list instance, not a copy, so later addChapter calls show up in it. The
     * lock covers only reading the reference, not later iteration by the caller.
     */
    public List<PageDownload> getChapters() {
        List<PageDownload> list;
        synchronized (this.chapters) {
            list = this.chapters;
        }
        return list;
    }

    public int getChapterCount() {
        int size;
        synchronized (this.chapters) {
            size = this.chapters.size();
        }
        return size;
    }

    @Override
    public String getBookId() {
        return this.bookId;
    }

    @Override
    public String getBookName() {
        return this.bookName;
    }

    /**
     * Matches on bookId alone; chapterId plays no part. A blank or null argument never matches.
     */
    @Override
    public boolean checkEquals(String bookId, int chapterId) {
        return !StringUtil.isBlank(bookId) && bookId.equals(this.bookId);
    }

    /**
     * The book-level record reports fixed values for type, chapter id and chapter name, as it does
     * not stand for a single chapter.
     */
    @Override
    public int getType() {
        return 0;
    }

    @Override
    public int getChapterId() {
        return 0;
    }

    @Override
    public String getChapterName() {
        return null;
    }

    /**
     * Inserts the whole list before position index, shifting later chapters back. An index outside
     * 0..size makes addAll throw IndexOutOfBoundsException.
     */
    public void addChaptersAt(int index, List<PageDownload> list) {
        synchronized (this.chapters) {
            this.chapters.addAll(index, list);
        }
    }

    /**
     * Marks only the first chapter whose id matches. If no chapter matches, nothing changes.
     */
    public void markChapterFinished(int chapterId) {
        synchronized (this.chapters) {
            for (PageDownload pageDownload : this.chapters) {
                if (pageDownload.getChapterId() == chapterId) {
                    pageDownload.downloadStatus = DownloadStatus.FINISH;
                    return;
                }
            }
        }
    }

    /**
     * Orders in reverse time order. If this book has timestamp 100 and the other has 200, the
     * result is 1, so this book sorts after the newer one.
     */
    @Override
    public int compareTo(CartoonBook cartoonBook) {
        long otherTimestamp = cartoonBook.timestamp;
        long ownTimestamp = this.timestamp;
        return otherTimestamp > ownTimestamp ? 1 : otherTimestamp == ownTimestamp ? 0 : -1;
    }

    public String getCartoonId() {
        return this.bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    @Override
    public boolean checkEquals(CartoonBook cartoonBook) {
        boolean sameBook = false;
        if (StringUtil.isBlank(this.bookId)) {
            return false;
        }
        if (cartoonBook != null && !StringUtil.isBlank(cartoonBook.bookId) && this.bookId.equals(cartoonBook.bookId)) {
            sameBook = true;
        }
        return sameBook;
    }
}
