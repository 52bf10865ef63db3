/*
 * Runs a background thread that takes clean tasks from a priority queue. For each ordinary task,
 * it trims the cartoon cache directory to its 2000 most recently modified files. shutdown sets the
 * stopped flag and enqueues a poison task, and run returns when it takes that task.
 */
package app.cartoon;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

public class CartoonDiskCache extends Thread {
    public final PriorityBlockingQueue<CleanTask> taskQueue = new PriorityBlockingQueue<CleanTask>();
    public boolean stopped = false;

    /**
     * Sorts newest first by lastModified and deletes everything from position 2000 on; e.g. 2005
     * files lose the 5 oldest, while 2000 or fewer are left alone. Exceptions are swallowed so
     * that one failed trim does not end the thread.
     */
    private void trimCache() {
        try {
            File dir = new File(PATH.getCartoonCacheDir());
            if (dir.exists() && dir.isDirectory()) {
                File[] listFiles = dir.listFiles();
                if (listFiles != null && listFiles.length > 2000) {
                    List<File> fileList = Arrays.asList(listFiles);
                    Collections.sort(fileList, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            long l = lhs.lastModified();
                            long r = rhs.lastModified();
                            return l > r ? -1 : (l < r ? 1 : 0);
                        }
                    });
                    int end = fileList.size();
                    for (int i = 2000; i < end; i++) {
                        FILE.deleteFileSafe(fileList.get(i));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public CartoonDiskCache() {
        super("---Cartoon DiskCache Thread---");
    }

    public void enqueue(CleanTask command) {
        taskQueue.add(command);
    }

    @Override
    public void run() {
        while (true) {
            try {
                CleanTask task = taskQueue.take();
                if (task == null) {
                    continue;
                }

                // a poison task ends the thread
                if (task.poison) {
                    return;
                }
                trimCache();
            } catch (InterruptedException e) {
                if (stopped) {
                    return;
                }
                continue;
            }
        }

    }

    public static class CleanTask implements Comparable<CleanTask> {

        public boolean poison;
        public long createdAt = System.currentTimeMillis();

        @Override
        public int compareTo(CleanTask other) {
            return other.createdAt > this.createdAt ? 1 : 0;
        }
    }

    /**
     * Because stopped is set before the poison task is queued, an interrupt arriving in between
     * also ends the loop.
     */
    public void shutdown() {
        stopped = true;
        CleanTask quitTask = new CleanTask();
        quitTask.poison = true;
        enqueue(quitTask);
    }

}
