/*
 * Builds the request body for a first fetch of tasks, lists the fixed task ids whose local task
 * file is missing, and tests whether an id is in the fixed list; all three read only
 * INIT_TASK_IDS.
 */
package app.task;

import java.io.File;
import java.util.ArrayList;

/**
 * 启动时向服务端请求的配置任务 id。没有任何任务文件时全部请求; 有文件时只请求过期的, 外加还没有文件的。
 * 这些任务在本进程初始化成功前每次都要请求。
 */
public class DrmChecker {
    /**
     * The order here is the order of ids in the request body and in the result of getExtraTaskIds.
     */
    public static final int[] INIT_TASK_IDS = {2, 6, 8, 9, 10, 13, 14, 17, 19, 20, 21};

    /**
     * 首次请求的 body, 如 "tasks=2,6&versions=0,0"
     */
    public static String getInitTaskIds() {
        StringBuilder tasks = new StringBuilder();
        StringBuilder versions = new StringBuilder();
        for (int i = 0; i < INIT_TASK_IDS.length; i++) {
            if (i > 0) {
                tasks.append(",");
                versions.append(",");
            }
            tasks.append(INIT_TASK_IDS[i]);
            // One "0" version is written per id, so the two lists stay the same length.
            versions.append("0");
        }
        return "tasks=" + tasks + "&versions=" + versions;
    }

    /**
     * 还没有本地任务文件的任务 id
     */
    public static Integer[] getExtraTaskIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int id : INIT_TASK_IDS) {
            // A task counts as missing when the file at the path TaskStore gives for its id does
            // not exist.
            if (!new File(TaskStore.getInstance().getFilePath(String.valueOf(id))).exists()) {
                ids.add(id);
            }
        }
        return ids.toArray(new Integer[0]);
    }

    /**
     * Linear scan over the 11 ids; any other id returns false.
     */
    public static boolean isRequiredTask(int taskId) {
        for (int id : INIT_TASK_IDS) {
            if (id == taskId) {
                return true;
            }
        }
        return false;
    }
}
