/*
 * Process-wide singleton that queues config tasks, dispatches them through a TaskLockPool, and
 * relays task results to one ConfigEventListener on the main thread. startTask only queues the
 * init request; nothing runs until flush is called. Each task is given the pool lock for its id
 * before it is dispatched.
 */
package task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;

import app.task.ConfigEventListener;
import app.task.InitTask;
import app.task.SyncTask;
import app.task.TaskLockPool;
import app.task.TaskStore;
import app.util2.StringUtil;

/**
 * 服务端配置任务的调度。startTask 排入一次初始化请求(InitTask), flush 把排队的任务交给线程池;
 * 服务端返回的任务经 addTask 执行, 结果在主线程交给 ConfigEventListener。同一任务 id 同时只执行一个。
 */
public class TaskManager {
    public static final int INIT_TASK_ID = 0;

    public static volatile TaskManager instance;

    public final TaskLockPool lockPool = new TaskLockPool();
    public final ArrayList<SyncTask> pending = new ArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public volatile ConfigEventListener listener;
    public volatile boolean initialized;

    public static TaskManager getInstance() {
        if (instance == null) {
            synchronized (TaskManager.class) {
                if (instance == null) {
                    instance = new TaskManager();
                }
            }
        }
        return instance;
    }

    /**
     * extraParam 追加在请求 body 之后, 如 "Y" 表示老用户首次启动
     */
    public synchronized void startTask(Context context, ConfigEventListener listener, String extraParam) {
        // Only one listener is kept. A later startTask replaces the earlier one, and the result
        // methods read whichever is current.
        this.listener = listener;
        InitTask task = new InitTask(INIT_TASK_ID, extraParam);
        task.setLock(lockPool.getLock(INIT_TASK_ID));
        // The task is queued, not dispatched. Repeated calls before flush queue several init tasks
        // that share the lock for id 0.
        pending.add(task);
    }

    public synchronized void flush() {
        for (SyncTask task : pending) {
            lockPool.dispatch(task);
        }
        // Cleared after dispatch so that a second flush doesn't run the same tasks again.
        pending.clear();
    }

    public synchronized void addTask(SyncTask task) {
        if (task == null) {
            return;
        }
        task.setLock(lockPool.getLock(task.getTaskId()));
        lockPool.dispatch(task);
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * 本进程内初始化请求是否已成功
     */
    public boolean checkInitialized() {
        return initialized;
    }

    /**
     * 版本未变的任务: 服务端带回了不同的数据时存入任务文件, 再通知收听者新旧数据
     */
    public void updateTaskData(final int taskId, final String version, final String filePath,
                               final String oldData, final String newData) {
        // Data is stored only when newData is non-empty and differs; the listener, if set, is told
        // in every case, even when nothing changed.
        if (!StringUtil.isEmpty(newData) && !newData.equals(oldData)) {
            TaskStore.getInstance().setTaskData(String.valueOf(taskId), newData);
        }
        // Read once into a local, so the posted Runnable uses the listener current at call time
        // even if startTask swaps it before the post runs.
        final ConfigEventListener l = listener;
        if (l == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Exceptions from the listener are logged and swallowed so they don't escape into
                // the main Looper.
                try {
                    l.onConfigEvent(taskId, version, filePath, oldData, newData);
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        });
    }

    /**
     * 任务到期: 把数据交给收听者执行
     */
    public void executeTask(final int taskId, final int interval, final String version, final String filePath,
                            final String data) {
        final ConfigEventListener l = listener;
        if (l == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    l.onMessageEvent(taskId, interval, version, filePath, data);
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        });
    }
}
