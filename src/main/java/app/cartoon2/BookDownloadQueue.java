/*
 * Keeps one book's pending paint download tasks in arrival order and runs at most one at a time.
 * startNext starts the list head only when nothing is running. A task leaves the list only when a
 * finish command names its paint id, or when the queue is cleared. Pause forgets the running task
 * but keeps it at the head, so the next start or resume picks the same paint again. The done
 * count, the last progress value and the priority are plain values set by commands and read back
 * by the getters.
 */
package app.cartoon2;

import java.util.ArrayList;

import app.download.DownloadInfo2;

/**
 * 单本漫画的画片下载队列. Paints download one at a time in list order; CartoonDownloadManager
 * changes the queue only through {@link #apply(Command)}.
 */
public class BookDownloadQueue {
    public static final int ACTION_ADD = 1;
    public static final int ACTION_START = 2;
    public static final int ACTION_PAUSE = 3;
    public static final int ACTION_PROGRESS = 4;
    public static final int ACTION_DELETE = 5;
    public static final int ACTION_PRIORITY = 7;
    public static final int ACTION_SET = 8;
    public static final int ACTION_FINISH = 9;
    public static final int ACTION_RESUME = 17;

    public static class Command {
        public int action;
        public int value;
        public int position;
        public ArrayList<PaintDownloadTask> items;
    }

    private final String mBookId;
    /**
     * Tasks stay here while running, so getPendingCount counts the running one too.
     */
    private final ArrayList<PaintDownloadTask> mTasks = new ArrayList<>();
    /**
     * Set by startNext to the list head; null while idle, after pause and after clear.
     */
    private PaintDownloadTask mRunning;
    private int mDoneCount;
    private int mCount;
    private int mPriority;

    public BookDownloadQueue(String bookId) {
        mBookId = bookId;
    }

    public String getBookId() {
        return mBookId;
    }

    public ArrayList<PaintDownloadTask> getTasks() {
        return mTasks;
    }

    public int getDoneCount() {
        return mDoneCount;
    }

    public int getPendingCount() {
        return mTasks.size();
    }

    /**
     * The last progress value reported for this book.
     */
    public int getCount() {
        return mCount;
    }

    public int getPriority() {
        return mPriority;
    }

    public boolean hasPage(int paintId) {
        return find(paintId) != null;
    }

    public DownloadInfo2 getPageInfo(int paintId) {
        PaintDownloadTask task = find(paintId);
        return task == null ? null : task.getDownloadInfo();
    }

    /**
     * Starts the running paint again from its head request.
     */
    public void restart() {
        // With nothing running this acts as a plain start; otherwise the same task is cancelled
        // and started again and stays at the head.
        PaintDownloadTask task = mRunning;
        if (task == null) {
            startNext();
            return;
        }
        task.cancel();
        task.start();
    }

    public void clear() {
        // Iterates a copy so cancel callbacks cannot disturb the loop over mTasks.
        for (PaintDownloadTask task : new ArrayList<>(mTasks)) {
            task.cancel();
        }
        mTasks.clear();
        mRunning = null;
    }

    public void apply(Command command) {
        switch (command.action) {
            case ACTION_ADD:
                // ADD reads the priority from command.position, not command.value as PRIORITY
                // does, then appends the new tasks and starts the head if idle.
                mPriority = command.position;
                addAll(command.items);
                startNext();
                break;
            case ACTION_SET:
                // SET cancels and replaces every task but starts nothing; a later start, resume,
                // add, priority or finish command starts the head.
                clear();
                addAll(command.items);
                break;
            case ACTION_START:
            case ACTION_RESUME:
                startNext();
                break;
            case ACTION_PRIORITY:
                mPriority = command.value;
                startNext();
                break;
            case ACTION_PAUSE:
                // The paused task stays at index 0, and every pending task has its waiting flag
                // cleared.
                if (mRunning != null) {
                    mRunning.pause();
                    mRunning = null;
                }
                for (PaintDownloadTask task : mTasks) {
                    task.setWaiting(false);
                }
                break;
            case ACTION_PROGRESS:
                mCount = command.value;
                break;
            case ACTION_DELETE:
                clear();
                // DELETE also resets the done counter, which clear alone keeps.
                mDoneCount = 0;
                break;
            case ACTION_FINISH:
                // Example: with list [5, 6] and 5 running, FINISH 5 leaves [6], raises the done
                // count by 1 and starts 6. An unknown id removes nothing but still tries to start
                // the head.
                PaintDownloadTask done = find(command.value);
                if (done != null) {
                    mTasks.remove(done);
                    mDoneCount++;
                }
                if (done == mRunning) {
                    mRunning = null;
                }
                startNext();
                break;
            default:
                break;
        }
    }

    private void addAll(ArrayList<PaintDownloadTask> items) {
        if (items == null) {
            return;
        }
        for (PaintDownloadTask task : items) {
            // Null entries and ids already queued are skipped, including repeats within the same
            // items list, because find sees the tasks added earlier in this loop.
            if (task != null && find(task.paintId) == null) {
                task.markWaiting();
                task.setWaiting(true);
                mTasks.add(task);
            }
        }
    }

    private void startNext() {
        // A no-op while a task runs or the list is empty.
        if (mRunning != null || mTasks.isEmpty()) {
            return;
        }
        mRunning = mTasks.get(0);
        mRunning.setWaiting(true);
        mRunning.start();
    }

    private PaintDownloadTask find(int paintId) {
        for (PaintDownloadTask task : mTasks) {
            if (task.paintId == paintId) {
                return task;
            }
        }
        return null;
    }
}
