/*
 * Listener with weight -1 that writes state changes and media errors to the log under the
 * VoicePlayer tag.
 */
package app.stats;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * 记录播放器的状态变化和错误到日志, 排在监听的最前面。
 */
public class PlaybackLogger extends AudioPlayerBase {
    public static final String TAG = "VoicePlayer";

    public PlaybackLogger() {
        setWeight(-1);
    }

    @Override
    public void onPlayerStateChanged(ChapterBean chapter, String bookName, int state) {
        // State changes with no chapter are not logged.
        if (chapter != null) {
            LOG.D(TAG, "state " + state + " book " + chapter.mBookId + " chapter " + chapter.mChapterId);
        }
    }

    @Override
    public void onMediaError(int bookId, int chapterId, Exception e) {
        // A null exception logs an empty message.
        LOG.E(TAG, "error book " + bookId + " chapter " + chapterId + " " + (e == null ? "" : e.getMessage()));
    }
}
