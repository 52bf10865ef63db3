/*
 * Keeps the listener weight that sets the delivery order and makes every callback a no-op.
 * PlayRecorder and PlaybackLogger extend it and set fixed negative weights in their constructors.
 */
package app.stats;

import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * 播放监听的基类: 每个事件默认不处理, 子类只覆盖关心的。
 * 权重 1 表示未分配, VoicePlayer.addListener 会换成 ListenerComparator.nextWeight()。
 */
public abstract class AudioPlayerBase implements PlaybackListener {
    /**
     * ListenerComparator reads this through getWeight and sorts lower weights first.
     */
    private int mWeight = 1;

    @Override
    public int getWeight() {
        return mWeight;
    }

    /**
     * Subclass constructors use this to claim a fixed place, for example -2 for PlayRecorder and
     * -1 for PlaybackLogger.
     */
    public void setWeight(int weight) {
        mWeight = weight;
    }

    @Override
    public void loadPlayTasker(int bookId, int chapterId) {
    }

    @Override
    public void loadPlayTaskerFinish(ChapterBean chapter, String bookName) {
    }

    @Override
    public void loadFeeTasker(ChapterBean chapter) {
    }

    @Override
    public void loadFeeTaskerFinish(ChapterBean chapter) {
    }

    @Override
    public void onPlayerStateChanged(ChapterBean chapter, String bookName, int state) {
    }

    @Override
    public void onMediaParepared(ChapterBean chapter, int duration) {
    }

    @Override
    public void onBufferingProgressChanged(ChapterBean chapter, int percent) {
    }

    @Override
    public void onPlayPositionChanged(ChapterBean chapter, int percent) {
    }

    @Override
    public void onCompletion(ChapterBean chapter) {
    }

    @Override
    public void onMediaError(int bookId, int chapterId, Exception e) {
    }

    @Override
    public void cancel(int bookId, int chapterId) {
    }
}
