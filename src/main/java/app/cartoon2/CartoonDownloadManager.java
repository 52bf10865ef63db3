/*
 * Keeps one BookDownloadQueue per book id and turns most public calls into a
 * BookDownloadQueue.Command that dispatch applies to that book's queue, creating the queue the
 * first time an id is seen. Resume, start and priority commands pass a network gate first: unless
 * wifiAllowed is already true, a state other than 3 posts a WifiConfirmTask, and the command is
 * dispatched again only from the confirm callback. The query methods walk the same map under its
 * own lock, and the notify methods broadcast a CacheEvent for a single page task through
 * APP.sendMessage.
 */
package app.cartoon2;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.cartoon.CartoonUtils;
import app.download.DownloadInfo2;
import thread.ExecutorManager;
import app.util2.StringUtil;

public class CartoonDownloadManager {

    /**
     * Created lazily by getInstance with double-checked locking; volatile lets a thread that skips
     * the lock still see a fully built object.
     */
    public static volatile CartoonDownloadManager instance;
    /**
     * Static, so it is shared by every caller; ConfirmListener sets it to true, and from then on
     * the gated commands and startWithNetworkCheck skip the dialog.
     */
    public static boolean wifiAllowed;
    /**
     * Book id to queue; insertion order decides the order in which getAllItems, cancelAll,
     * resumeAll and clearAll visit books. Every access here also locks the map itself, because
     * dispatch can run from the confirm callback without holding the instance lock.
     */
    public final LinkedHashMap<String, BookDownloadQueue> tasks = new LinkedHashMap<String, BookDownloadQueue>();

    public static CartoonDownloadManager getInstance() {
        if (instance == null) {
            synchronized (CartoonDownloadManager.class) {
                if (instance == null) {
                    instance = new CartoonDownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null both for an unknown id and for a queue with no list; otherwise returns the list
     * from getTasks as is, with no copy made here.
     */
    public synchronized ArrayList<PaintDownloadTask> getItems(String bookId) {
        synchronized (tasks) {
            if (!tasks.containsKey(bookId)) return null;
            final BookDownloadQueue info = tasks.get(bookId);
            return info != null ? info.getTasks() : null;
        }
    }

    /**
     * 总任务数
     */
    public synchronized int getTotalSize() {
        int count = 0;

        synchronized (tasks) {
            for (Map.Entry<String, BookDownloadQueue> entry : tasks.entrySet()) {
                BookDownloadQueue info = entry.getValue();
                if (info != null && info.getTasks() != null) {
                    // Sums done plus pending over queues that have a list; for example, 3 done and
                    // 2 pending in one book and 0 and 4 in another give 9.
                    count += info.getDoneCount() + info.getPendingCount();
                }
            }
        }
        return count;
    }

    /**
     * Sends a pause command, which is not gated, so no dialog appears; an unknown id still gets an
     * empty queue created by dispatch.
     */
    public synchronized void cancelTask(String bookId) {
        BookDownloadQueue.Command command = new BookDownloadQueue.Command();
        command.action = BookDownloadQueue.ACTION_PAUSE;
        dispatch(bookId, command);
    }

    public synchronized boolean hasPage(String bookId, int index) {
        synchronized (tasks) {
            if (!tasks.containsKey(bookId)) return false;
            final BookDownloadQueue info = tasks.get(bookId);
            // Returns false for an unknown id without creating a queue, unlike the dispatching
            // methods.
            return info != null && info.hasPage(index);
        }
    }

    /**
     * Blank keys are dropped before dispatch. ACTION_RESUME is one of those that may wait for the
     * wifi dialog.
     */
    public synchronized void resumeTask(String key) {
        if (StringUtil.isBlank(key)) {
            return;
        }

        BookDownloadQueue.Command command = new BookDownloadQueue.Command();
        command.action = BookDownloadQueue.ACTION_RESUME;
        dispatch(key, command);
    }

    /**
     * Calls the queue directly instead of using dispatch, so there is no network gate and no queue
     * is created for an unknown id.
     */
    public synchronized void restartTask(String bookId) {
        synchronized (tasks) {
            if (tasks.containsKey(bookId)) {
                BookDownloadQueue info = tasks.get(bookId);
                if (info != null && info.getTasks() != null) {
                    info.restart();
                }
            }
        }
    }

    /**
     * Only builds the item; nothing is queued until it is passed to setItems or addItems.
     */
    public synchronized PaintDownloadTask createItem(String bookId, int paintId, String url, String name) {
        return new PaintDownloadTask(bookId, paintId, url, name);
    }

    public synchronized PaintDownloadTask createItemNoSuffix(String bookId, int paintId, String url) {
        return new PaintDownloadTask(bookId, paintId, url);
    }

    public synchronized DownloadInfo2 getPageInfo(String bookId, int num) {

        synchronized (tasks) {
            // A null or empty id returns null before the map is consulted.
            if (bookId != null && !bookId.equals("") && tasks.containsKey(bookId)) {
                return tasks.get(bookId).getPageInfo(num);
            }
        }

        return null;
    }

    /**
     * Unlike addItems, a null or empty list is still dispatched here, and a queue is created for
     * the id.
     */
    public synchronized void setItems(String bookId, ArrayList<PaintDownloadTask> items) {
        BookDownloadQueue.Command command = new BookDownloadQueue.Command();
        command.action = BookDownloadQueue.ACTION_SET;
        command.items = items;
        dispatch(bookId, command);
    }

    /**
     * The cost argument becomes the command's position through enqueueItems.
     */
    public synchronized void addItems(String bookId, ArrayList<PaintDownloadTask> items, int cost) {
        enqueueItems(bookId, items, cost);
    }

    public void startWithNetworkCheck() {
        // State -1 stops with a toast and nothing is resumed; state 3 or an earlier confirmation
        // resumes at once; any other state asks first.
        int networkState = Device.getNetType();
        if (networkState == -1) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }

        if (networkState != 3) {
            if (!wifiAllowed) {
                // 没wifi询问一次是否下载
                runAfterWifiConfirm(new Runnable() {
                    @Override
                    public void run() {
                        // Runs only after the user confirms, when wifiAllowed is already true, so
                        // the resume commands that resumeAll dispatches pass the gate.
                        CartoonDownloadManager.this.resumeAll();
                    }
                });
            } else {
                resumeAll();
            }
        } else {
            resumeAll();
        }
    }

    /**
     * Collects every book's items into a new list under the lock, then sorts that local list with
     * CartoonUtils.sortChapters after the lock is released.
     */
    public synchronized ArrayList<PaintDownloadTask> getAllItems() {
        ArrayList<PaintDownloadTask> all = new ArrayList<PaintDownloadTask>();

        synchronized (tasks) {
            for (Map.Entry<String, BookDownloadQueue> entry : tasks.entrySet()) {
                BookDownloadQueue info = entry.getValue();
                if (info != null && info.getTasks() != null) {
                    all.addAll(info.getTasks());
                }
            }
        }
        CartoonUtils.sortChapters(all);
        return all;
    }

    public synchronized void pauseTask(String bookId) {
        BookDownloadQueue.Command command = new BookDownloadQueue.Command();
        // Dispatches ACTION_START, which goes through the same network gate as resume.
        command.action = BookDownloadQueue.ACTION_START;
        dispatch(bookId, command);
    }

    /**
     * Drops and clears the queue without dispatching a delete command; an unknown id does nothing.
     */
    public synchronized void removeTask(String bookId) {
        synchronized (tasks) {
            BookDownloadQueue task = tasks.remove(bookId);
            if (task != null) {
                task.clear();
            }
        }
    }

    public synchronized void setProgress(String bookId, int size) {
        BookDownloadQueue.Command command = new BookDownloadQueue.Command();
        command.action = BookDownloadQueue.ACTION_PROGRESS;
        // Progress commands are not gated, and the size travels in the command's value field.
        command.value = size;
        dispatch(bookId, command);
    }

    public void notifyCancelled(final PaintDownloadTask task) {
        // Message code 910006 carries the book id, paint id and download info; notifyCompleted,
        // notifyStarted and notifyFailed send the same event with codes 910005, 910004 and 910003.
        APP.sendMessage(910006, new CacheEvent(task.bookId, task.paintId, task.getDownloadInfo()));
    }

    public synchronized void clearAll() {
        synchronized (tasks) {

            // Iterates explicitly so entries can be removed with the iterator during the walk.
            Iterator<Map.Entry<String, BookDownloadQueue>> ite = tasks.entrySet().iterator();

            while (ite.hasNext()) {
                BookDownloadQueue task = ite.next().getValue();
                if (task != null && task.getTasks() != null) {
                    final String bookId = task.getBookId();

                    // The delete command is applied while the queue still holds its tasks, and
                    // only then is the queue cleared.
                    deleteTask(bookId);
                    task.clear();

                    // The path cache removal runs on a worker, so it can finish after this method
                    // has returned and released both locks.
                    ExecutorManager.execute(new Runnable() {
                        @Override
                        public void run() {
                            ChapterPathCache.getInstance().remove(bookId);
                        }
                    });
                }

                // Runs for every entry, including those with a null queue or list that were
                // skipped above, so the map is empty afterwards.
                ite.remove();
            }
        }
    }

    public synchronized int getTaskProgress(String bid) {
        synchronized (tasks) {
            // An unknown id gives 0; otherwise the value is the queue's getCount.
            return tasks.containsKey(bid) ? tasks.get(bid).getCount() : 0;
        }
    }

    public synchronized void cancelAll() {
        synchronized (tasks) {
            // Nested calls into synchronized methods work because both locks are re-entrant for
            // the thread that already holds them.
            for (Map.Entry<String, BookDownloadQueue> entry : tasks.entrySet()) {
                BookDownloadQueue info = entry.getValue();
                if (info != null && info.getTasks() != null) {
                    cancelTask(info.getBookId());
                }
            }
        }
    }

    public synchronized void deleteTask(String bookId) {
        BookDownloadQueue.Command command = new BookDownloadQueue.Command();
        // Like the other dispatching methods, a delete on an unknown id first creates an empty
        // queue and then applies the command to it.
        command.action = BookDownloadQueue.ACTION_DELETE;
        dispatch(bookId, command);
    }

    public synchronized void resumeItem(CacheEvent event) {
        if (event == null) {
            return;
        }

        // Only event.bookId is used, so the whole book's queue is resumed, not just the event's
        // chapter.
        BookDownloadQueue.Command command = new BookDownloadQueue.Command();
        command.action = BookDownloadQueue.ACTION_RESUME;
        dispatch(event.bookId, command);
    }

    public void notifyCompleted(PaintDownloadTask task) {
        APP.sendMessage(910005, new CacheEvent(task.bookId, task.paintId, task.getDownloadInfo()));
    }

    public synchronized void setPriority(String bookId, int priority) {
        BookDownloadQueue.Command command = new BookDownloadQueue.Command();
        // The priority travels in the command's value field, and this action is one of the gated
        // ones.
        command.action = BookDownloadQueue.ACTION_PRIORITY;
        command.value = priority;
        dispatch(bookId, command);
    }

    /**
     * Each entry, in insertion order, is compared with bookId. The path cache update
     * runs on a worker after the progress command is dispatched.
     */
    public synchronized void retargetTask(final String bookId, final int size) {
        synchronized (tasks) {

            Iterator<Map.Entry<String, BookDownloadQueue>> ite = tasks.entrySet().iterator();

            while (ite.hasNext()) {
                BookDownloadQueue task = ite.next().getValue();
                // Queues with a null id are skipped, and the loop keeps going after a match
                // instead of stopping at the first one.
                if (task != null && task.getBookId() != null && task.getBookId()
                .equals(bookId)) {
                    setProgress(bookId, size);

                    ExecutorManager.execute(new Runnable() {
                        @Override
                        public void run() {
                            ChapterPathCache.getInstance().setPageCount(bookId, size);
                            ChapterPathCache.getInstance().invalidate(bookId);
                        }
                    });
                }
            }
        }
    }

    /**
     * When wifi is not allowed and the state is not 3, ACTION_RESUME, ACTION_START and
     * ACTION_PRIORITY wait for the wifi dialog. On confirm the same command is dispatched again,
     * and by then wifiAllowed is true, so it goes through. State -1 also shows a toast first.
     */
    private void dispatch(final String bookId, final BookDownloadQueue.Command command) {
        // A null command is ignored before any network check.
        if (command == null) {
            return;
        }

        if (command.action == BookDownloadQueue.ACTION_RESUME || command.action == BookDownloadQueue.ACTION_START
                || command.action == BookDownloadQueue.ACTION_PRIORITY) {

            // Once wifiAllowed is true the network state is not read again.
            if (!wifiAllowed) {
                int networkState = Device.getNetType();

                if (networkState == -1) {
                    APP.showToast(R.string.reminder_update_fail);
                }

                if (networkState != 3) {
                    // 没wifi询问一次是否下载
                    runAfterWifiConfirm(new Runnable() {
                        @Override
                        public void run() {
                            // This retry runs on the handler thread without the instance lock, so
                            // only the tasks lock below protects the map.
                            dispatch(bookId, command);
                        }
                    });
                    // Nothing reaches the queue now; if the dialog closes without confirmation,
                    // DismissListener cancels every queue instead.
                    return;
                }
            }
        }

        synchronized (tasks) {
            // Any command, including pause or delete, on an id not yet in the map leaves a new
            // empty queue behind.
            if (!tasks.containsKey(bookId)) {
                BookDownloadQueue task = new BookDownloadQueue(bookId);
                tasks.put(bookId, task);
            }

            BookDownloadQueue task = tasks.get(bookId);
            if (task != null) {
                task.apply(command);
            }
        }
    }

    public synchronized void setStatus(CacheEvent event) {
        if (event == null) {
            return;
        }

        BookDownloadQueue.Command command = new BookDownloadQueue.Command();
        // The event's chapter id travels in the command's value field of a finish command.
        command.action = BookDownloadQueue.ACTION_FINISH;
        command.value = event.chapterId;
        dispatch(event.bookId, command);
    }

    public void notifyStarted(final PaintDownloadTask task) {
        // Message code 910004; the event is built from the task's book id, paint id and download
        // info.
        APP.sendMessage(910004, new CacheEvent(task.bookId, task.paintId, task.getDownloadInfo()));
    }

    public void notifyFailed(final PaintDownloadTask task) {
        APP.sendMessage(910003, new CacheEvent(task.bookId, task.paintId, task.getDownloadInfo()));
    }

    private void enqueueItems(final String bookId, ArrayList<PaintDownloadTask> newList, int priority) {
        // A null or empty id, or a null or empty list, returns before dispatch, so no queue is
        // created either; for example, addItems("12", [a, b], 5) dispatches ACTION_ADD with items
        // [a, b] and position 5.
        if (bookId == null || bookId.equals("")) {
            return;
        }

        int listSize = newList == null ? 0 : newList.size();
        if (listSize == 0) {
            return;
        }

        BookDownloadQueue.Command command = new BookDownloadQueue.Command();
        command.action = BookDownloadQueue.ACTION_ADD;
        command.items = newList;
        command.position = priority;
        dispatch(bookId, command);
    }

    public synchronized void resumeAll() {
        synchronized (tasks) {
            // Each book is resumed separately, so while the gate still applies, each book posts
            // its own WifiConfirmTask.
            for (Map.Entry<String, BookDownloadQueue> entry : tasks.entrySet()) {
                BookDownloadQueue info = entry.getValue();
                if (info != null && info.getTasks() != null) {
                    resumeTask(info.getBookId());
                }
            }
        }
    }

    public void runAfterWifiConfirm(Runnable task) {
        // The new one-element array is shared by ConfirmListener and DismissListener, so the
        // dismiss handler can tell whether confirm already ran.
        final boolean[] confirmed = new boolean[]{false};

        // The dialog is shown later, from the application handler's queue, not on the calling
        // thread.
        IreaderApplication.getInstance().getHandler()
        .post(new WifiConfirmTask(this, confirmed, task));
    }
}
