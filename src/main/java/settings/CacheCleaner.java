/*
 * Deletes every entry inside a cache directory on a new background thread, keeping the directory
 * itself. When done, it notifies the given handler.
 */
package settings;

import android.os.Handler;

import com.torbedor.iReader.tools.FILE;

import java.io.File;

/**
 * 在后台线程里清空缓存目录（目录本身保留），完成后向 handler 发消息 900
 */
public class CacheCleaner implements Runnable {
    public static final int MSG_CLEAN_FINISH = 900;

    public Handler handler;
    public String cacheDir;

    public CacheCleaner(Handler handler, String cacheDir) {
        this.handler = handler;
        this.cacheDir = cacheDir;
    }

    /**
     * Each call starts a separate thread, so two calls can clean the same directory at once.
     */
    public void clean() {
        new Thread(this, "CacheCleaner").start();
    }

    @Override
    public void run() {
        File dir = new File(cacheDir);
        // listFiles returns null when the path is missing or is not a directory. Nothing is
        // deleted then, but the finish message is still sent.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subdirectories are removed with FILE.deleteDirectory and plain files with
                    // FILE.delete.
                    FILE.deleteDirectory(file);
                } else {
                    FILE.delete(file);
                }
            }
        }
        // A null handler simply gets no notification. The message is sent from the worker thread,
        // and the handler delivers it on its own looper.
        if (handler != null) {
            handler.sendEmptyMessage(MSG_CLEAN_FINISH);
        }
    }
}
