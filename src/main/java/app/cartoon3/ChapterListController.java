/*
 * Contract for a paged chapter list: setting, appending or replacing PageEntry chapters, looking
 * them up by index, and cancelling loads and releasing resources. The two constants give the int
 * extremes as sentinel values.
 */
package app.cartoon3;

import java.util.List;

import app.cartoon.BookCache.PageEntry;

public interface ChapterListController {

    void setChapterList(List<PageEntry> chapterList);

    List<PageEntry> getChapterList();

    void refreshChapters();

    void clearChapters();

    int getSize();

    int getCurrentIndex();

    int getLoadedCount();

    int getChapterIndexAt(int start, int count);

    void appendChapters(List<PageEntry> chapterList);

    void replaceChapters(List<PageEntry> chapterList);

    PageEntry getChapterAt(int chapterIndex);

    void cancelLoading();

    void releaseResources();
    int MAX_INT_SENTINEL = Integer.MAX_VALUE;
    int MIN_INT_SENTINEL = Integer.MIN_VALUE;

}
