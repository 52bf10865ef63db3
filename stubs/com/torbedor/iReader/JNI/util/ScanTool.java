// Stand-in for the native engine's directory scanner (the .so is not rebuilt): plain java.io.
package com.torbedor.iReader.JNI.util;

import java.io.File;

public class ScanTool {
    /** Plain files directly in dir; 0 when dir is missing. */
    public static int getFileCountInDir(String dir) {
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            return 0;
        }
        int count = 0;
        for (File f : files) {
            if (f.isFile()) {
                count++;
            }
        }
        return count;
    }

    /** Deletes the plain files directly in dir; sub-directories stay. */
    public static void delFilesInDir(String dir) {
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile()) {
                f.delete();
            }
        }
    }
}
