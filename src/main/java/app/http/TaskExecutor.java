/*
 * Runs side jobs on a fixed pool of two daemon threads named http-task, so pending jobs do not
 * keep the JVM alive; a null task is ignored.
 */
package app.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small background pool for network side jobs (dns prefetch...).
 */
public class TaskExecutor {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "http-task");
        t.setDaemon(true);
        return t;
    });

    public static void execute(Runnable task) {
        if (task != null) {
            EXECUTOR.execute(task);
        }
    }
}
