/*
 * Posted by ChapterParseTask after a failed parse; calls onError(null) on that task's listener.
 */
package download;

public class ParseErrorNotifier implements Runnable {
    public final ChapterParseTask task;

    public ParseErrorNotifier(ChapterParseTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.onError(null);
    }
}
