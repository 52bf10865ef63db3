/*
 * A daemon thread looping on a blocking queue. take waits for the next task in the queue's order;
 * cancelled tasks are dropped, and the others get the shared ResponseCache and run on this thread
 * one at a time.
 */
package http;

import com.torbedor.iReader.tools.LOG;

import java.util.concurrent.BlockingQueue;

/**
 * HttpTaskManager 的派发线程: 按优先级取出待执行的 HttpTask, 给它缓存后执行; 已取消的任务跳过。
 */
public class TaskDispatcher extends Thread {
    public final BlockingQueue<HttpTask> queue;
    public final ResponseCache cache = new ResponseCache();

    public TaskDispatcher(BlockingQueue<HttpTask> queue) {
        super("HttpTaskDispatcher");
        this.queue = queue;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (true) {
            HttpTask task;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                // An interrupt is the only way out of the loop.
                return;
            }
            if (task.isCanceled()) {
                continue;
            }
            try {
                task.setCache(cache);
                task.execute();
            } catch (Exception e) {
                // Logged so that one failing task doesn't end the thread.
                LOG.e(e);
            }
        }
    }
}
