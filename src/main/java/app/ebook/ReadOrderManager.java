/*
 * Schedules read tasks keyed by a string: at most one front task lives in frontTask, others wait
 * in backgroundTasks, and executedTasks records background tasks that have been started. Public
 * entry points check the task and key, then hand the work to the application's runOnUiThread,
 * where the *Internal methods change the maps and fields. Before the front task is begun or
 * resumed, pauseAllBackgroundTask is run. An observer appended to the front task clears frontTask
 * on its event and resumes the background tasks. Background tasks get a cleanup observer that
 * drops their key from both maps when they report an event.
 */
package app.ebook;

import android.os.Handler;
import android.os.Looper;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

import app.util2.StringUtil;
import download.serialized.SerializedEpubDownloadManager;
import task.Observable2;
import task.Observer;
import task.Task;

/**
 * 串版阅读任务的调度类:一个前台任务加多个后台任务,所有调度都在主线程执行.
 * 前台任务启动时暂停正在运行的后台任务,前台任务结束后恢复后台任务.
 * 任务状态:0 空闲, 1 运行中, 2 暂停, 3 已取消.
 */
public final class ReadOrderManager {
     /**
      * Background task count limit: setConcurrency accepts only positive values and clamps them to
      * MAX_CONCURRENCY.
      */
     public int concurrency = 1;

    /**
     * 懒加载的 SerializedEpub 下载管理器
     */
    public SerializedEpubDownloadManager tracker;
    /**
     * The single task that takes priority; null when there is none.
     */
    public ReadOrderTask frontTask;
    /**
     * Tasks waiting or running in the background, keyed by getKey(); a key already present is not
     * replaced by addBackgroundTaskInternal.
     */
    public ArrayMap<String, ReadOrderTask> backgroundTasks;
    /**
     * Keys of background tasks that startBackgroundTaskInternal has begun; a key here blocks
     * starting it again and blocks re-adding it.
     */
    public ArrayMap<String, ReadOrderTask> executedTasks;
    /**
     * Stored only; the setters reject negative values.
     */
    public int sortMode;
    public int sortOrder;
    public static final int MAX_CONCURRENCY=5;

    /**
     * Matches by key, not by instance, so a different task object with the same key counts as the
     * front task.
     */
    private boolean isFrontTask(ReadOrderTask newTask) {
        if (newTask == null || newTask.getKey() == null) {
            throw new RuntimeException("ReadOrderTask or key can not be null");
        }
        String key = newTask.getKey();
        if (frontTask != null && key.equals(frontTask.getKey())) {
            return true;
        }
        return false;
    }

    private boolean isInBackgroundMap(ReadOrderTask newTask) {
        if (newTask == null || newTask.getKey() == null) {
            throw new RuntimeException("ReadOrderTask or key can not be null");
        }
        String key = newTask.getKey();
        return backgroundTasks.containsKey(key);
    }

    /**
     * Branches on the front task state: paused (2) resumes, idle (0) begins, canceled (3) is
     * dropped, running (1) is left alone. The observer is attached before resume() or begin() so
     * it is registered before the task starts.
     */
    private void startFrontTaskInternal(final Observer observer) {
        if (frontTask != null) {
            if (frontTask.getState() == 2) {
                LOG.E("SERIALIZEDEPUB", "startFrontTaskInternal PAUSED ");
                pauseAllBackgroundTask();
                if (observer != null) {
                    frontTask.addObserver(observer);
                }
                frontTask.resume();
            } else if (frontTask.getState() == 0) {
                LOG.D("SERIALIZEDEPUB", "startFrontTaskInternal IDLE ");
                pauseAllBackgroundTask();
                if (observer != null) {
                    frontTask.addObserver(observer);
                }
                frontTask.begin();
            } else if (frontTask.getState() == 3) {
                LOG.E("SERIALIZEDEPUB", "startFrontTaskInternal CANCELED ");
                // A canceled front task is discarded here instead of being started, and the
                // progress dialog is hidden.
                APP.hideProgressDialog();
                frontTask.removeAllObservers();
                frontTask = null;
            } else if (frontTask.getState() == 1) {
                LOG.E("SERIALIZEDEPUB", "startFrontTaskInternal RUNNING:: " + frontTask.getKey());
            }
        } else {
            LOG.E("SERIALIZEDEPUB", "startFrontTaskInternal mfrontReadOrderTask == null ");
        }
    }


    /**
     * Replaces the front task without starting it. A key already started in the background is
     * canceled through cancelTask. A key only waiting there is moved out of backgroundTasks so it
     * is not held by both.
     */
    private void setFrontTaskInternal(final ReadOrderTask newTask) {
        if (executedTasks.containsKey(newTask.getKey())) {
            LOG.E("SERIALIZEDEPUB", "setFrontTaskInner mHasExcuteBackgroundReadOrderTasks containsKey::" + newTask.getKey());
            cancelTask(newTask.getKey());
        } else if (backgroundTasks.containsKey(newTask.getKey())) {
            LOG.E("SERIALIZEDEPUB", "setFrontTaskInner mBackgroundReadOrderTasks containsKey::" + newTask.getKey());
            backgroundTasks.remove(newTask.getKey());
        }
        // The previous front task loses its observers before cancel(), so its completion observer
        // cannot clear the new frontTask or resume background work.
        if (frontTask != null) {
            LOG.E("SERIALIZEDEPUB", "setFrontTaskInner mfrontReadOrderTask != null ");
            frontTask.removeAllObservers();
            frontTask.cancel();
            frontTask = null;
        }
        frontTask = newTask;
        // Appended last so the caller's observers see the event before frontTask is cleared. The
        // identity check ignores events from any task that is no longer the front one.
        frontTask.addObserverLast(new Observer() {
            @Override
            public void onEvent(Observable2 task, boolean canceled, Object arg) {
                if (frontTask == null || frontTask != task) {
                    return;
                }
                frontTask.removeAllObservers();
                frontTask = null;
                resumeAllBackgroundTask();
            }
        });
    }

    /**
     * Only acts when there is a front task that is not already canceled (state 3).
     */
    private void cancelFrontTaskInternal() {

        if (frontTask != null && frontTask.getState() != 3) {
            LOG.D("SERIALIZEDEPUB", "cancelFrontTaskInternal");
            frontTask.cancel();
            // frontTask is checked again after cancel(), because the completion observer from
            // setFrontTaskInternal clears the field if it is notified during cancel().
            if (frontTask != null) {
                // markDispatching then notifyDone fires the observers, so the completion observer
                // clears frontTask and resumes the background tasks.
                frontTask.markDispatching();
                frontTask.notifyDone();
            }
            // Sent only on the successful branch, never when the cancel fails.
            APP.sendEmptyMessage(920004);
        } else {
            LOG.E("SERIALIZEDEPUB", "cancelFrontTaskInternal  fail");
        }

    }

    /**
     * Collects the running tasks (state 1) first and calls finish() in a second pass. Their
     * cleanup observers remove keys from backgroundTasks, which must not happen while the map's
     * values are being iterated.
     */
    private void pauseAllBackgroundTaskInternal() {
        if (backgroundTasks != null) {
            LOG.D("SERIALIZEDEPUB", "pauseAllBackgroundTaskInternal");
            List<ReadOrderTask> list = null;
            for (ReadOrderTask task : backgroundTasks.values()) {
                if (task != null && task.getState() == 1) {
                    if (list == null) {
                        list = new ArrayList<ReadOrderTask>();
                    }
                    list.add(task);
                }
            }
            if (list != null) {
                for (ReadOrderTask task : list) {
                    task.finish();
                }
            }
        }
    }

    /**
     * Refuses to start while the front task is running (state 1) or the key is empty. The task
     * must already be in backgroundTasks, so add it before calling this.
     */
    private void startBackgroundTaskInternal(String key) {
        if ((frontTask != null && frontTask.getState() == 1)
                || StringUtil.isEmpty(key)) {
            LOG.E("SERIALIZEDEPUB", "startBackgroundTaskInternal fail");
            return;
        }
        if (executedTasks.containsKey(key)) {
            return;
        }
        final ReadOrderTask task = backgroundTasks.get(key);
        if (task == null || task.getState() == 1) {
            LOG.E("SERIALIZEDEPUB", "startBackgroundTaskInternal fail");
            return;
        }
        // The key is recorded before begin() so a repeated call for the same key returns at the
        // executedTasks check.
        executedTasks.put(key, task);
        task.addObserverLast(new Observer() {
            @Override
            public void onEvent(Observable2 source, boolean canceled, Object arg) {
                // task is a captured final local that the null check above has already verified.
                // Only the identity test with source can reject an event.
                if (task == null || task != source) {
                    return;
                }
                task.removeAllObservers();
                executedTasks.remove(key);
                backgroundTasks.remove(key);
            }
        });
        LOG.D("SERIALIZEDEPUB", "startBackgroundTaskInternal");
        task.begin();
    }

    /**
     * Paused (2) tasks are resumed and idle (0) tasks are begun through posts to the main looper.
     * They therefore start after this loop finishes and cannot change backgroundTasks while it is
     * iterated. Running tasks are left as they are.
     */
    private void resumeAllBackgroundTaskInternal() {
        List<ReadOrderTask> list = null;
        for (final ReadOrderTask task : backgroundTasks.values()) {
            LOG.D("SERIALIZEDEPUB", "resumeAllBackgroundTaskInternal");
            if (task == null) {
                continue;
            }
            int state = task.getState();
            if (state == 2) {
                LOG.E("SERIALIZEDEPUB", "resumeAllBackgroundTaskInternal PAUSED::" + task.getKey());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The cleanup observer is attached inside the posted runnable, immediately
                        // before resume(), so it is in place before the task proceeds.
                        task.addObserverLast(new Observer() {
                            @Override
                            public void onEvent(Observable2 observable, boolean canceled, Object arg) {
                                ReadOrderTask t = (ReadOrderTask) observable;
                                t.removeAllObservers();
                                executedTasks.remove(t.getKey());
                                backgroundTasks.remove(t.getKey());
                            }
                        });
                        task.resume();
                    }
                });


            } else if (state == 3) {
                // Canceled tasks (state 3) are gathered and removed only after the loop, to avoid
                // changing the map during iteration.
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(task);
            } else if (state == 0) {
                LOG.D("SERIALIZEDEPUB", "resumeAllBackgroundTaskInternal IDLE::" + task.getKey());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        task.addObserverLast(new Observer() {
                            @Override
                            public void onEvent(Observable2 observable, boolean canceled, Object arg) {
                                ReadOrderTask t = (ReadOrderTask) observable;
                                t.removeAllObservers();
                                executedTasks.remove(t.getKey());
                                backgroundTasks.remove(t.getKey());
                            }
                        });
                        task.begin();
                    }
                });

            }
        }
        if (list != null) {
            for (ReadOrderTask task : list) {
                LOG.E("SERIALIZEDEPUB", "resumeAllBackgroundTaskInternal CANCELED::" + task.getKey());
                task.removeAllObservers();
                executedTasks.remove(task.getKey());
                backgroundTasks.remove(task.getKey());
            }
        }
    }

    /**
     * A key that matches the front task is handed to cancelFrontTask, so the front-task cleanup
     * and the background resume apply.
     */
    private void cancelTaskInternal(String key) {
        if (StringUtil.isEmpty(key)) {
            return;
        }
        if (frontTask != null && frontTask.getKey().equals(key)) {
            LOG.D("SERIALIZEDEPUB", "cancelTaskInternal cancelFrontTask");
            cancelFrontTask();
        } else if (backgroundTasks != null && backgroundTasks.containsKey(key)) {
            ReadOrderTask task = backgroundTasks.get(key);
            if (task != null && task.getState() != 3) {
                LOG.D("SERIALIZEDEPUB", "cancelTaskInternal cancelBackgroundTask");
                // Observers are removed before cancel(), so the cleanup observer does not fire.
                // The key is then removed from both maps explicitly. An already-canceled
                // background task is left in the maps.
                task.removeAllObservers();
                task.cancel();
                backgroundTasks.remove(key);
                executedTasks.remove(key);
            }
        }
    }

    private void addBackgroundTaskInternal(ReadOrderTask task) {
        if (task != null && task.getKey() != null) {
            // When the front task has the same key, finish() is called on the incoming task and
            // frontTask is cleared without a cancel.
            if (frontTask != null && frontTask.getKey().equals(task.getKey())) {
                LOG.E("SERIALIZEDEPUB", "addBackgroundTaskInternal equals frontReadOrderTask");
                task.finish();
                frontTask = null;
            }
            // Duplicate keys are ignored, including keys already started, so the first task added
            // under a key stays.
            if (!backgroundTasks.containsKey(task.getKey())
                    && !executedTasks.containsKey(task.getKey())) {
                LOG.D("SERIALIZEDEPUB", "addBackgroundTaskInternal");
                backgroundTasks.put(task.getKey(), task);
            }
        }
    }

    public void startFrontTask(final Observer observer) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startFrontTaskInternal(observer);
            }
        });
    }

    private void pauseAllBackgroundTask() {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pauseAllBackgroundTaskInternal();
            }
        });
    }

    private void resumeAllBackgroundTask() {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resumeAllBackgroundTaskInternal();
            }
        });
    }

    /**
     * isInBackgroundMap is a quick check on the caller's thread; addBackgroundTaskInternal checks
     * both maps again on the UI thread.
     */
    public void addBackgroundTask(final ReadOrderTask task) {
        if (task == null || StringUtil.isEmpty(task.getKey())) {
            return;
        }
        if (isInBackgroundMap(task)) {
            return;
        }
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addBackgroundTaskInternal(task);
            }
        });
    }

    private void startBackgroundTaskOnUi(final String key) {
        if (StringUtil.isEmpty(key)) {
            return;
        }
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startBackgroundTaskInternal(key);
            }
        });
    }

    public void cancelFrontTask() {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelFrontTaskInternal();
            }
        });
    }

    /**
     * 设置前台任务并启动
     */

    public void setAndStartFrontTask(final ReadOrderTask newTask) {
        if (newTask == null || StringUtil.isEmpty(newTask.getKey())) {
            return;
        }
        // The set step runs before the start step, because startFrontTaskInternal reads frontTask
        // and logs a null error if it is still empty.
        setFrontTask(newTask);
        startFrontTask(null);
    }

    public void addAndStartBackgroundTask(final ReadOrderTask task) {
        if (task == null || StringUtil.isEmpty(task.getKey())) {
            return;
        }
        // Adding comes first, because startBackgroundTaskInternal returns early for a key that is
        // not in backgroundTasks.
        addBackgroundTask(task);
        startBackgroundTaskOnUi(task.getKey());
    }

    public void setFrontTaskWithObserver(final ReadOrderTask newTask, final Observer observer) {
        if (newTask == null || StringUtil.isEmpty(newTask.getKey())) {
            return;
        }
        setFrontTask(newTask);
        startFrontTask(observer);
    }

    public void setFrontTask(final ReadOrderTask newTask) {
        if (newTask == null || StringUtil.isEmpty(newTask.getKey())) {
            return;
        }
        if (isFrontTask(newTask)) {
            LOG.D("SERIALIZEDEPUB", "setFrontTask  hasFrontTask::" + newTask.getKey());
            return;
        }
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setFrontTaskInternal(newTask);
            }
        });
    }

    /**
     * Runs on the calling thread, not through runOnUiThread. It detaches observers and forgets the
     * key in both maps without cancelling the task, and it never touches frontTask.
     */
    public void removeTask(final ReadOrderTask task) {
        if (task == null || StringUtil.isEmpty(task.getKey())) {
            return;
        }
        task.removeAllObservers();
        executedTasks.remove(task.getKey());
        backgroundTasks.remove(task.getKey());
    }

    public void cancelTask(final String key) {
        if (StringUtil.isEmpty(key)) {
            return;
        }
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelTaskInternal(key);
            }
        });
    }

    /**
     * Cancels every background task whose getOrder() equals order. For example, with tasks of
     * orders 1, 2 and 1 and order 1, two tasks are canceled and removed from both maps. The
     * matches are collected before any removal.
     */
    public void cancelAllBackgroundTask(final int order) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (backgroundTasks == null || backgroundTasks.size() <= 0) {
                    return;
                }
                List<ReadOrderTask> list = null;
                for (ReadOrderTask task : backgroundTasks.values()) {
                    if (task.getOrder() == order) {
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        list.add(task);
                    }
                }
                if (list != null) {
                    for (ReadOrderTask task : list) {
                        LOG.D("SERIALIZEDEPUB", "cancelAllBackgroundTask CANCELED::" + task.getKey());
                        task.removeAllObservers();
                        task.cancel();
                        executedTasks.remove(task.getKey());
                        backgroundTasks.remove(task.getKey());
                    }
                }
            }
        });
    }

    /**
     * Looks only at frontTask and backgroundTasks; executedTasks is not consulted.
     */
    public boolean hasTask(String key) {
        if (StringUtil.isEmpty(key)) {
            return false;
        }
        if (frontTask != null && frontTask.getKey().equals(key)) {
            return true;
        }
        if (backgroundTasks != null && backgroundTasks.containsKey(key)) {
            return true;
        }
        return false;
    }

    /**
     * The front task wins over a background task with the same key. Null comes back for an empty
     * or unknown key.
     */
    public ReadOrderTask getTask(String key) {
        if (StringUtil.isEmpty(key)) {
            return null;
        }
        if (frontTask != null && frontTask.getKey().equals(key)) {
            return frontTask;
        } else if (backgroundTasks != null) {
            return backgroundTasks.get(key);
        }
        return null;
    }

    /**
     * @return 任务状态,找不到任务时返回 -1
     */

    public int getTaskStatus(String key) {
        // For example, an unknown key makes getTask return null, so the result is -1; a paused
        // task yields 2.
        Task t = this.getTask(key);
        if (t != null) {
            return t.getState();
        }
        return -1;
    }

    public int getSortMode() {
        return sortMode;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * Negative modes are ignored, so setSortMode(-1) keeps the previous value.
     */
    public void setSortMode(int mode) {
        if (mode < 0) {
            return;
        }
        this.sortMode = mode;
    }

    public void setSortOrder(int order) {
        if (order < 0) {
            return;
        }
        this.sortOrder = order;
    }

    /**
     * Both maps are created here, and the methods that read them without a null check rely on
     * that.
     */
    public ReadOrderManager() {
        sortMode = 0;
        sortOrder = 0;
        backgroundTasks = new ArrayMap<>();
        executedTasks = new ArrayMap<>();
    }

    /**
     * INSTANCE is built when Holder is first initialized. The JVM runs that initialization once,
     * even under concurrent calls.
     */
    public static class Holder {
        public static final ReadOrderManager INSTANCE = new ReadOrderManager();

        public static ReadOrderManager get() {
            return INSTANCE;
        }
    }

    public static ReadOrderManager getInstance() {
        return Holder.get();
    }

    public SerializedEpubDownloadManager getTracker() {
        // Created on the first call and reused after that.
        if (tracker == null) {
            tracker = new SerializedEpubDownloadManager();
        }

        return tracker;
    }
    /**
     * For example, 8 is clamped to 5, 3 is kept, and 0 or -2 leave the current value unchanged.
     */
    public void setConcurrency(int num){
        if(num<=0){
            return;
        }
        this.concurrency=num;
        if(concurrency>MAX_CONCURRENCY){
            concurrency=MAX_CONCURRENCY;
        }
    }

    public int getConcurrency() {
        return concurrency;
    }
}
