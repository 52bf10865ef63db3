/*
 * Deletes the oldest files with a given suffix in one directory once their count reaches
 * keepCount. deleteCount files are removed, chosen by last-modified time.
 */
package app.storage;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class OldFileCleaner {
    public File dir;
    public String suffix;
    public int keepCount;
    public int deleteCount;

    /**
     * @param dir          文件目录
     * @param suffix       后缀过滤条件
     * @param keepCount    文件数达到该数量则开启删除
     * @param deleteCount  删除数量，不能大于keepCount
     */
    public OldFileCleaner(File dir, String suffix, int keepCount, int deleteCount) {
        this.dir = dir;
        this.suffix = suffix;
        this.keepCount = keepCount;
        this.deleteCount = deleteCount;
        // deleteCount may not exceed keepCount, so the delete loop never reads past the sorted
        // array.
        if (deleteCount > keepCount) {
            throw new IllegalArgumentException("清理长度大于总长度");
        }
    }

    public void deleteOldFiles() {
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(suffix);
            }
        });
        // Example: keepCount 10 and deleteCount 3. Nine matching files leave everything as is; ten
        // remove the three oldest. A directory that cannot be listed gives null and is skipped.
        if (files == null || files.length < keepCount) {
            return;
        }
        // 按修改时间从旧到新排序，删除最旧的文件
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
        for (int i = 0; i < deleteCount; i++) {
            files[i].delete();
        }
    }
}
