/*
 * Coalesces HTTP requests by URL. The first task for a URL goes into a priority queue handed to a
 * TaskDispatcher thread that the constructor starts; later tasks for the same URL only join that
 * URL's list. When the dispatched task finishes, its callback removes the list and gives the one
 * result to each queued task's listener. All access to queues is synchronized on the map itself.
 */
package http;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import http.HttpListener.DataSource;

public class HttpTaskManager {

    /**
     * Maps each URL to the tasks waiting on it; the first entry is the one placed in pending.
     */
    public final Map<String, LinkedList<HttpTask>> queues;
    public final PriorityBlockingQueue<HttpTask> pending;
    /**
     * Gives each task a rising order number, so tasks of equal priority leave the queue in arrival
     * order.
     */
    public final AtomicInteger sequence;
    public static volatile HttpTaskManager instance;

    public HttpTaskManager() {
        queues = new HashMap<String, LinkedList<HttpTask>>();
        pending = new PriorityBlockingQueue<HttpTask>();
        sequence = new AtomicInteger();
        new TaskDispatcher(pending).start();
    }

    private HttpCallback createCallback() {
        return new HttpCallback() {
            @Override
            public void onResult(final HttpTask task, final ResponseType responseType,
                                 final Object result, final DataSource source) {
                synchronized (queues) {//在UI线程队列清空前不能新增
                    // The list is removed before notifying, so a request for this URL enqueued
                    // afterwards starts a new fetch instead of joining a finished one.
                    LinkedList<HttpTask> list = queues.remove(task.url);
                    if (list != null) {
                        // Every task queued for this url has its listener called with the result.
                        for (HttpTask queued : list) {
                            HttpListener listener = queued.getListener();
                            if (listener != null) {
                                listener.onUIHttpEvent(queued.cachePath, queued.url, responseType, result, source);
                            }
                            // Clears the listener reference once it has been notified.
                            queued.setListener(null);
                        }
                        list.clear();
                    }
                }
            }
        };
    }

    private int nextSequence() {
        return sequence.incrementAndGet();
    }

    public static HttpTaskManager getInstance() {
        if (instance == null) {
            synchronized (HttpTaskManager.class) {
                if (instance == null) {
                    instance = new HttpTaskManager();
                }
            }
        }
        return instance;
    }

    public final void request(String url, String cachePath, ResponseType responseType,
                              HttpListener listener) {
        requestWithOptions(url, RequestListener.getInstance().getCacheDir(), true, true, responseType, listener);
    }

    public final void requestWithOptions(String url, String cacheDir, boolean saveToCache,
                                         boolean loadFromCache, ResponseType responseType,
                                         HttpListener listener) {
        // Every task created here caches under RequestListener's cache directory.
        cacheDir = RequestListener.getInstance().getCacheDir();
        HttpTask task = new HttpTask(url, cacheDir, saveToCache, loadFromCache, responseType);
        task.setListener(listener);
        enqueue(task);
    }

    /**
     * 取消url对应队列中的请求
     *
     * @param urlPrefix
     */
    public final void cancel(String urlPrefix) {
        synchronized (queues) {
            // The lookup is by exact key, not prefix. Only the first task, the one in pending, is
            // canceled; the others are dropped without a listener call because the later callback
            // finds no list.
            LinkedList<HttpTask> list = queues.remove(urlPrefix);
            if (list != null) {
                HttpTask task = list.getFirst();
                list.clear();
                task.cancel();//被取消，任务作废
            }
        }

    }

    private void enqueue(HttpTask task) {
        task.setCallback(createCallback());
        // The order is set before pending.add because compareTo reads it.
        task.setOrder(nextSequence());
        synchronized (queues) {
            // A URL already in queues means a fetch is in flight, so the task only joins the list
            // and is not added to pending.
            if (queues.containsKey(task.url)) {
                LinkedList<HttpTask> list = queues.get(task.url);
                if (list == null) {
                    list = new LinkedList<HttpTask>();
                }
                list.add(task);
                queues.put(task.url, list);
            } else {
                LinkedList<HttpTask> list = new LinkedList<HttpTask>();
                list.add(task);
                queues.put(task.url, list);
                pending.add(task);
            }
        }
    }
}
