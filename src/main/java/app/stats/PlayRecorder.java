/*
 * Listener with weight -2 that serializes the current ChapterBean with fastjson into a per-book
 * ".play" file. Several callbacks trigger a write, and writes from position updates are throttled
 * by wall-clock time.
 */
package app.stats;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.entity.ChapterBean;

import download.DownloadTaskManager;

/**
 * 保存每本书最后播放的章节和位置(json), VoicePlayer.loadChapter 读回。
 * 暂停、停止、播完、换章时写一次, 播放中每 RECORD_INTERVAL 毫秒写一次。
 */
public class PlayRecorder extends AudioPlayerBase {
    public static final int RECORD_INTERVAL = 10000;
    private long mLastRecordTime;

    public PlayRecorder() {
        // -2 sorts it ahead of PlaybackLogger at -1 and of registered listeners, which start above
        // 100.
        setWeight(-2);
    }

    public static String getRecordPath(int type, int bookId) {
        // The path is the album directory for the book id under the provider for the book type,
        // with ".play" appended, so each type and id pair gets its own record.
        return DownloadTaskManager.getInstance().getPathProvider(type).getAlbumDir(String.valueOf(bookId)) + ".play";
    }

    public static void record(ChapterBean chapter) {
        // A bookId of 0 is treated as no book, and nothing is written.
        if (chapter == null || chapter.mBookId == 0) {
            return;
        }
        try {
            String path = getRecordPath(chapter.mType, chapter.mBookId);
            // The parent directories are created first; any failure is logged and the record is
            // skipped.
            FILE.createDirWithFile(path);
            FILE.writeFile(JSON.toJSONString(chapter).getBytes(), path);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Override
    public void loadPlayTaskerFinish(ChapterBean chapter, String bookName) {
        record(chapter);
    }

    @Override
    public void onPlayerStateChanged(ChapterBean chapter, String bookName, int state) {
        if (state == VoicePlayer.STATE_PAUSED || state == VoicePlayer.STATE_STOPPED) {
            record(chapter);
        }
    }

    @Override
    public void onPlayPositionChanged(ChapterBean chapter, int percent) {
        long now = System.currentTimeMillis();
        // mLastRecordTime starts at 0, so the first position update always writes; after that,
        // writes are at least RECORD_INTERVAL ms apart for this instance.
        if (now - mLastRecordTime >= RECORD_INTERVAL) {
            mLastRecordTime = now;
            record(chapter);
        }
    }

    @Override
    public void onCompletion(ChapterBean chapter) {
        record(chapter);
    }
}
