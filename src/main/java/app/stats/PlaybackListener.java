/*
 * Events a listener receives over a chapter's playback, from chapter and fee loading through media
 * events to completion, error or cancel. getWeight gives the listener's place in the order that
 * ListenerComparator sorts ascending.
 */
package app.stats;

import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * VoicePlayer 的事件接收者。VoicePlayer 按 getWeight() 从小到大通知, 权重相同的只保留一个。
 */
public interface PlaybackListener {
    /**
     * Lower values are notified earlier; 1 means no weight has been assigned yet in
     * AudioPlayerBase.
     */
    int getWeight();

    void loadPlayTasker(int bookId, int chapterId);

    void loadPlayTaskerFinish(ChapterBean chapter, String bookName);

    void loadFeeTasker(ChapterBean chapter);

    void loadFeeTaskerFinish(ChapterBean chapter);

    void onPlayerStateChanged(ChapterBean chapter, String bookName, int state);

    void onMediaParepared(ChapterBean chapter, int duration);

    void onBufferingProgressChanged(ChapterBean chapter, int percent);

    void onPlayPositionChanged(ChapterBean chapter, int percent);

    void onCompletion(ChapterBean chapter);

    void onMediaError(int bookId, int chapterId, Exception e);

    void cancel(int bookId, int chapterId);
}
