package app.util;

import java.io.File;

/**
 * 文件拷贝（云书架数据库备份与恢复用）
 */
public class FileCopier {

    /**
     * Copies from into to, creating to's folder. Returns false when from is missing or the copy
     * fails.
     */
    public boolean copy(File from, File to) {
        if (from == null || to == null || !from.isFile()) {
            return false;
        }
        return FileUtils.copyFile(from.getAbsolutePath(), to.getAbsolutePath()) == 0;
    }
}
