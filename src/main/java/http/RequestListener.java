/*
 * A lazily created singleton that owns the HTTP cache folder under PATH's cache directory.
 * getCacheDir builds the path and creates the folder on every call, and release trims the folder
 * after writes.
 */
package http;

import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * HttpTask 缓存目录的管理: 给出目录, 每次写入后 release 把目录限制在 MAX_CACHE_SIZE 以内(先删最旧的文件)。
 */
public class RequestListener {
    public static final String CACHE_DIR_NAME = "http/";
    public static final long MAX_CACHE_SIZE = 20L * 1024 * 1024;

    public static volatile RequestListener instance;

    /**
     * Double-checked locking; it relies on the instance field being volatile.
     */
    public static RequestListener getInstance() {
        if (instance == null) {
            synchronized (RequestListener.class) {
                if (instance == null) {
                    instance = new RequestListener();
                }
            }
        }
        return instance;
    }

    /**
     * 以 "/" 结尾, 目录不存在时创建
     */
    public String getCacheDir() {
        String dir = PATH.getCacheDir();
        if (!dir.endsWith("/")) {
            dir += "/";
        }
        dir += CACHE_DIR_NAME;
        File file = new File(dir);
        if (!file.exists()) {
            // The result of mkdirs is ignored.
            file.mkdirs();
        }
        return dir;
    }

    /**
     * synchronized, so concurrent releases don't delete the same files or miscount the total.
     */
    public synchronized void release() {
        File[] files = new File(getCacheDir()).listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (total <= MAX_CACHE_SIZE) {
            return;
        }
        // The oldest files by last-modified time come first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File f : files) {
            if (total <= MAX_CACHE_SIZE) {
                break;
            }
            long len = f.length();
            // The total drops only when a delete succeeds. For example, at 25 MiB with oldest
            // files of 3 and 4 MiB, it reaches 22 MiB after the first delete and 18 MiB after the
            // second, then stops.
            if (f.delete()) {
                total -= len;
            }
        }
    }
}
