/*
 * Holds one synchronized task's schedule and payload, and on execution either saves it to its
 * TaskStore file or first downloads new data from the URL it carries. run holds the task's lock
 * around execute. Both the save path and the download callback compute isDue before saveState,
 * because saveState resets lastTime to the current time, and a due task's data and file path are
 * handed to TaskManager.executeTask.
 */
package app.task;

import com.torbedor.iReader.tools.LOG;

import java.util.concurrent.locks.ReentrantLock;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.util2.StringUtil;
import task.TaskManager;

import org.json.JSONObject;

public class SyncTask implements Runnable {
    /**
     * STATE_SAVE stores the current data; STATE_FETCH treats data as a URL to download first.
     */
    public static final int STATE_SAVE = 0;
    public static final int STATE_FETCH = 1;
    /**
     * The task payload, or in STATE_FETCH the URL to download; replaced by the response text after
     * a fetch.
     */
    public String data;
    /**
     * Seconds between runs; isDue multiplies it by 1000 to compare with milliseconds.
     */
    public long interval;
    public ReentrantLock lock;
    public long lastTime;
    public boolean flagged;
    public int state;
    public int taskId;
    public String version;

    @Override
    public void run() {
        // Without a lock run does nothing, so setLock must be called before the task is submitted.
        if (lock != null) {
            lock.lock();
            try {
                execute();
            } finally {
                lock.unlock();
            }
        }
    }

    public SyncTask(int taskId) {
        this.taskId = taskId;
    }

    public void configure(long lastTime, long interval, boolean flagged, String version, String data, int state) {
        this.lastTime = lastTime;
        this.interval = interval;
        this.flagged = flagged;
        this.version = version;
        this.data = data;
        this.state = state;
    }

    // Downloads the task data from the URL held in data.
    private void fetchFromServer() {
        // A blank URL leaves the task unchanged and unsaved.
        if (StringUtil.isBlank(data)) {
            return;
        }
        String url = data;
        HttpRequest request = new HttpRequest();
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest httpRequest, int code, Object data) {
                // Only code 5 with a payload is handled; the response string replaces the URL and
                // the state switches to STATE_SAVE, so a later execute stores the data instead of
                // fetching again.
                if (code == 5 && data != null) {
                    SyncTask.this.data = (String) data;
                    SyncTask.this.state = STATE_SAVE;
                    // Read before saveState because saving sets lastTime to now, after which the
                    // task would not look due.
                    boolean isDue = SyncTask.this.isDue();
                    SyncTask.this.saveState();
                    if (isDue) {
                        TaskManager.getInstance().executeTask(SyncTask.this.taskId, (int) SyncTask.this.interval,
                                SyncTask.this.version, TaskStore.getInstance().getFilePath(String.valueOf(SyncTask.this.taskId)),
                                SyncTask.this.data);
                    }
                }
            }
        });
        request.doGet(url);
    }

    public int getTaskId() {
        return taskId;
    }

    public ReentrantLock getLock() {
        return lock;
    }

    public void setLock(ReentrantLock lock) {
        this.lock = lock;
    }

    /**
     * Due when more than interval seconds have passed since lastTime and the task is flagged, e.g.
     * interval 30 with lastTime 40 s ago gives 40000 > 30000.
     */
    public boolean isDue() {
        return System.currentTimeMillis() - lastTime > interval * 1000 && flagged;
    }

    /**
     * Serializes the fields that findStaleTask and TaskStore read back; returns an empty string on
     * failure, which writeTaskFile then ignores.
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("task", taskId);
            json.put("interval", interval);
            json.put("version", version);
            json.put("", lastTime);
            json.put("flag", flagged ? "" : "");
            json.put("data", data);
            return json.toString();
        } catch (Exception e) {
            LOG.e(e);
            return "";
        }
    }

    public void saveState() {
        // Stamps the current time before serializing, so the file records when the task was last
        // saved.
        lastTime = System.currentTimeMillis();
        String json = toJson();
        TaskStore.getInstance().writeTaskFile(String.valueOf(taskId), json);
    }

    public void execute() {
        // Checked before the switch because the save below moves lastTime to now.
        boolean isDue = isDue();
        switch (state) {
            case STATE_SAVE:
                saveState();
                if (isDue) {
                    TaskManager.getInstance().executeTask(taskId, (int) interval, version,
                            TaskStore.getInstance().getFilePath(String.valueOf(taskId)), data);
                    return;
                }
                return;
            case STATE_FETCH:
                fetchFromServer();
                return;
            default:
                return;
        }
    }
}
