/*
 * Holds packed multi-chapter downloads keyed by their target path, the chapter directory plus
 * chapter id plus ".z", in insertion order. addTask only registers a ZipChapterDownload; nothing
 * runs until startTask or startNext calls start. ZipChapterDownload removes itself and calls
 * startNext when it ends, so the queue drains from the front.
 */
package app.download2;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 章节下载管理
 */
public final class ChapterDownloadQueue {
    public LinkedHashMap<String, ZipChapterDownload> tasks = new LinkedHashMap<>();

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built queue.
     */
    public static volatile ChapterDownloadQueue instance;


    public static ChapterDownloadQueue getInstance() {
        ChapterDownloadQueue localInstance = instance;
        if (localInstance == null) {
            synchronized (ChapterDownloadQueue.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ChapterDownloadQueue();
                }
            }
        }
        return localInstance;
    }

    /**
     * Empty URLs are ignored, and a second add for the same chapter id keeps the first task and
     * its URL.
     */
    public synchronized void addTask(int chapterId, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String path = PATH.getChapDir() + chapterId + ".z";
        if (tasks.containsKey(path)) {//已存在
            return;
        }
        ZipChapterDownload zipChapterDownload = new ZipChapterDownload();
        zipChapterDownload.init(url, path, 0, true);
        tasks.put(path, zipChapterDownload);
    }

    /**
     * Chapter id 0 is ignored. Any old file at the path is deleted before the lookup, even when no
     * task is registered for it.
     */
    public synchronized void startTask(int chapId) {
        if (chapId == 0) {
            return;
        }
        String path = PATH.getChapDir() + chapId + ".z";
        FILE.delete(path);
        if (!tasks.containsKey(path)) {
            return;
        }
        ZipChapterDownload task = tasks.get(path);
        task.start();
    }

    public synchronized void removeTask(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        tasks.remove(url);
    }

    /**
     * Cancels and forgets the task for this path, then starts whichever entry is now first.
     */
    public synchronized void cancelTask(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (tasks.containsKey(url)) {
            tasks.get(url).cancel();
        }
        tasks.remove(url);
        startNext();
    }

    /**
     * Starts the first entry only and leaves it in the map; it is removed when it completes or
     * fails.
     */
    public synchronized void startNext() {
        if (tasks.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<String, ZipChapterDownload>> iterator = tasks.entrySet().iterator();
        boolean toRemove = iterator.hasNext();
        if (toRemove) {
            iterator.next().getValue().start();
        }
    }

}
