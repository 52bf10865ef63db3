/*
 * Keeps one download task per file path and starts it. If a task already exists for the path, it
 * is resumed when paused rather than replaced. All three methods are synchronized on the manager,
 * so starts, lookups and removals run one at a time. An entry stays in the map until
 * removeSerializedTask is called for its path.
 */
package download.serialized;

import com.torbedor.iReader.tools.LOG;

import app.download.DownloadTask;

import app.download.DownloadTaskManager;

import app.util2.StringUtil;

import java.util.concurrent.ConcurrentHashMap;

public class SerializedEpubDownloadManager extends DownloadTaskManager {
    public ConcurrentHashMap<String, DownloadTask> downloadTasks;

    public SerializedEpubDownloadManager() {
        super();
        // The base class's init runs first. The map is created only if it is still null
        // afterwards.
        super.init();

        if (downloadTasks == null)
            downloadTasks = new ConcurrentHashMap<String, DownloadTask>();

    }

    /**
     * Does nothing when the path is empty or the task is null. For a known path, the task argument
     * is ignored: a paused entry (status 2) is restarted, and a running (1), waiting (3) or any
     * other status is left as it is. An unknown path stores and starts the given task.
     */
    public synchronized void startTask(String filePath, DownloadTask task) {
        if (downloadTasks == null || StringUtil.isEmpty(filePath) || task == null)
            return;

        if (downloadTasks.containsKey(filePath)) {
            LOG.D("SERIALIZEDEPUB", "SerializedEpubDownloadManager"
                    + " startCommonTask  containsKey::"
                    + filePath);
            DownloadTask downloadTask = downloadTasks.get(filePath);

            // 状态：1 运行，2 暂停，3 等待
            switch (downloadTask.mDownloadInfo.status) {
                case 2:
                    LOG.E("SERIALIZEDEPUB",
                            "SerializedEpubDownloadManager"
                                    + " startCommonTask "
                                    + " STATUS_PAUSE::");
                    downloadTask.start();
                    break;
                case 1:
                case 3:
                    LOG.E("SERIALIZEDEPUB",
                            "SerializedEpubDownloadManager"
                                    + " startCommonTask "
                                    + " STATUS_RUN STATUS_WAIT::" + downloadTask.mDownloadInfo.status);
                    break;
                default:
                    break;
            }

        } else {
            LOG.D("SERIALIZEDEPUB", "SerializedEpubDownloadManager startCommonTask ::" + filePath);
            downloadTasks.put(filePath, task);
            task.start();
        }

    }

    public synchronized DownloadTask getSerializedTask(String filePath) {
        if (downloadTasks == null || StringUtil.isEmpty(filePath))
            return null;
        return downloadTasks.get(filePath);
    }

    /**
     * Once a path is removed, the next startTask for it stores and starts a new task.
     */
    public synchronized void removeSerializedTask(String filePath) {
        if (downloadTasks == null || StringUtil.isEmpty(filePath))
            return;
        downloadTasks.remove(filePath);
    }
}
