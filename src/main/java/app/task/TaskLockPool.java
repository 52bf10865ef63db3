/*
 * Keeps one ReentrantLock per task id and submits a task to ExecutorManager only when its lock
 * exists and is not held, so a task whose lock is in use is skipped rather than queued.
 */
package app.task;

import android.util.SparseArray;

import java.util.concurrent.locks.ReentrantLock;

import thread.ExecutorManager;

public class TaskLockPool {
    public SparseArray<ReentrantLock> locks = new SparseArray<>();

    public void dispatch(SyncTask task) {
        if (task == null) {
            return;
        }
        ReentrantLock lock = locks.get(task.getTaskId());
        // A task whose id never got a lock through getLock is never submitted.
        if (lock != null && !lock.isLocked()) {
            ExecutorManager.execute(task);
        }
    }

    public ReentrantLock getLock(int taskId) {
        ReentrantLock lock = locks.get(taskId);
        if (lock == null) {
            lock = new ReentrantLock();
            locks.put(taskId, lock);
        }
        return lock;
    }

    public void clear() {
        ExecutorManager.shutdown();
        locks.clear();
    }
}
