/*
 * Parses a JSON array of chapters off the main thread and hands the outcome back through the
 * application handler. VoiceAssetLoader starts it on a new thread. run stamps each parsed chapter
 * with the loader's type and book id, marks chapters that BatchDownloaderManager reports as
 * downloaded as FINISH, and then posts a ParseSuccessNotifier or ParseErrorNotifier. Both
 * notifiers hold this task and read its listener, loader and json.
 */
package download;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.List;

import app.album.EventLogger;
import app.http.HttpRequest;

public class ChapterParseTask implements Runnable {
    public final VoiceAssetLoader loader;
    public final String json;
    public final PluginRely.OnChapterLoadListener listener;
    public final int chapterId;

    public ChapterParseTask(VoiceAssetLoader loader, String json, PluginRely.OnChapterLoadListener listener, int chapterId) {
        this.loader = loader;
        this.json = json;
        this.listener = listener;
        this.chapterId = chapterId;
    }

    @Override
    public void run() {
        // Malformed JSON is treated as a failed parse and reported through the error notifier.
        List<ChapterBean> parsed;
        try {
            parsed = JSON.parseArray(json, ChapterBean.class);
        } catch (Exception e) {
            parsed = null;
        }
        final List<ChapterBean> parsedChapters = parsed;
        if (parsedChapters != null) {
            for (ChapterBean chapter : parsedChapters) {
                chapter.mType = loader.type;
                chapter.mBookId = loader.bookId;
                // The check uses the book id and type stamped just above, so the stamping has to
                // come first.
                if (BatchDownloaderManager.instance().isDownloaded(chapter.mBookId, chapter.mChapterId, chapter.mType)) {
                    chapter.mStatus = DownloadStatus.FINISH;
                }
            }
            IreaderApplication.getInstance().getHandler().post(new ParseSuccessNotifier(this, parsedChapters));
        } else {
            IreaderApplication.getInstance().getHandler().post(new ParseErrorNotifier(this));
        }
        // Runs after either outcome has been posted, with the id given to the constructor and a
        // null listener.
        EventLogger.loadChapters(loader.type, loader.bookId, chapterId, 0, null, HttpRequest.CacheMode.CACHE_ELSE_NET.getValue());
    }
}
