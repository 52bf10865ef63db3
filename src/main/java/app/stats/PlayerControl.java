/*
 * Commands to play a book chapter, pause or stop, plus reads of state and current chapter.
 */
package app.stats;

import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * 播放器的控制面
 */
public interface PlayerControl {
    void playBookChapter(int bookId, int chapterId, int bookType);

    void pause();

    void stop();

    int getState();

    ChapterBean getCurrentChapter();
}
