package app.util;

import android.text.TextUtils;

import com.dalralia.ireadersdk.LOG;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    public static final void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            LOG.e(ioe);
        }
    }

    /**
     * Returns false when either path is empty. Any existing file at toPath is deleted first, so
     * the rename replaces it. Missing parent directories of the target are created. The result is
     * whatever renameTo reports.
     */
    public static boolean moveFile(String fromPath, String toPath) {
        if (TextUtils.isEmpty(fromPath)) {
            return false;
        }
        if (TextUtils.isEmpty(toPath)) {
            return false;
        }
        deleteFile(toPath);
        File fromFile = new File(fromPath);
        File toFile = new File(toPath);
        File dir = toFile.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return fromFile.renameTo(toFile);
    }

    public static void deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File lFile = new File(path);
        if ((!lFile.isFile()) || (!lFile.exists())) {//判断是否为文件和是否存在,如果通过则删除
            return;
        }
        lFile.delete();
    }

    public static void deleteDirectory(String path) {
        File f = new File(path);
        deleteDirectoryRecursive(f);
    }

    //先重命名再删除
    public static void removeFile(String path){
        File file = new File(path);
        removeFileSafely(file);
    }


    //file是否是目录
    public static boolean hasDirectory(String path) {
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        File file = new File(path);
        if (!file.isDirectory()) {
            return false;
        }
        return file.exists();
    }

    //file是否是文件
    public static boolean hasFile(String path) {
        if (TextUtils.isEmpty(path))
            return false;
        File file = new File(path);
        if (file.isDirectory()) {
            return false;
        }
        return file.exists();
    }

    /**
     * Catches any Throwable, while the Closeable overload catches only IOException.
     */
    public static void closeQuietly(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    //先重命名再删除
    public static void removeFileSafely(File file) {
        // The file is renamed to its own path plus the current milliseconds (for example, "a.txt"
        // becomes "a.txt123456"), and the renamed file is then deleted. The rename goes through
        // moveFile, which first removes any file already at that name.
        File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
        moveFile(file.getAbsolutePath(), to.getAbsolutePath());
        to.delete();
    }

    public static void ensureDirectory(String path) {
        File lFile = new File(path);
        if (!lFile.exists()) {
            lFile.mkdirs();
        }
    }

    /**
     * Works depth first, so every child is removed before its directory. A non-directory argument
     * does nothing.
     */
    public static void deleteDirectoryRecursive(File f) {
        if (!f.isDirectory()) {
            return;
        }
        File files[] = f.listFiles();
        for (int i = 0; i < files.length; i++) {
            File subFile = files[i];
            if (subFile.isDirectory()) {
                deleteDirectoryRecursive(subFile);
            } else {
                deleteFileNow(subFile);
            }
        }
        deleteFileNow(f);
    }

    //先重命名再删除
    public static void deleteFileNow(File f) {
        File to = new File(f.getAbsolutePath() + System.currentTimeMillis());
        f.renameTo(to);
        to.delete();
    }

    /**
     * A path ending in "/" is itself created as a directory. Otherwise its parent is created:
     * "a/b/c.txt" and "a/b/" both create "a/b".
     */
    public static void ensureParentDirectory(String pathOrFile) {
        File lFile = new File(pathOrFile);
        if (!pathOrFile.endsWith("/")) {
            lFile = lFile.getParentFile();
        }
        if (!lFile.exists()) {
            lFile.mkdirs();
        }
    }

    /**
     * Returns -1 when the source cannot be opened. Otherwise it returns the writeStreamToFile
     * result.
     */
    public static int copyFile(String from, String to) {
        try {
            File dir = new File(to).getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return writeStreamToFile(new FileInputStream(from), to);
        } catch (FileNotFoundException e) {
            return -1;
        }
    }

    /**
     * Returns 0 on success and -1 on any exception. Both streams are closed in every case,
     * including the caller's input stream. Any existing file at the target is deleted before
     * writing.
     */
    public static int writeStreamToFile(InputStream in, String to) {
        BufferedOutputStream outS = null;
        try {
            File dir = new File(to).getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            deleteFile(to);
            outS = new BufferedOutputStream(new FileOutputStream(to));
            int i;
            byte[] buf = new byte[1024];
            // Stops when read returns 0 or -1.
            while ((i = in.read(buf)) > 0) {
                outS.write(buf, 0, i);
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            closeQuietly(outS);
            closeQuietly(in);
        }
    }

}
