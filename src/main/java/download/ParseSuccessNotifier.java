/*
 * Posted by ChapterParseTask after a successful parse. It passes the loader's book id and type,
 * the original JSON string and the parsed chapters to the task's listener.
 */
package download;

import com.torbedor.iReader.plugin.PluginRely;

import java.util.List;

public class ParseSuccessNotifier implements Runnable {
    public final ChapterParseTask task;
    public final List chapters;

    public ParseSuccessNotifier(ChapterParseTask task, List chapters) {
        this.task = task;
        this.chapters = chapters;
    }

    @Override
    public void run() {
        PluginRely.OnChapterLoadListener listener = task.listener;
        listener.onFinish(task.loader.bookId, task.loader.type, task.json, chapters);
    }
}
