package com.torbedor.iReader.tools;

import com.torbedor.iReader.app.PATH;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 文件工具. Methods take paths as strings, never throw, and report failure by return value.
 */
public class FILE {

    public static boolean isExist(String path) {
        return path != null && path.length() > 0 && new File(path).exists();
    }

    public static boolean isDirExist(String path) {
        return path != null && path.length() > 0 && new File(path).isDirectory();
    }

    /** Makes the directory and its parents; true when it exists afterwards. */
    public static boolean createDir(String path) {
        if (path == null || path.length() == 0) return false;
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Makes the parent directory of the file path and returns it (null on failure). */
    public static File createDirWithFile(String filePath) {
        if (filePath == null) return null;
        File parent = new File(filePath).getParentFile();
        if (parent == null) return null;
        if (!parent.isDirectory() && !parent.mkdirs()) return null;
        return parent;
    }

    /** Creates an empty file (replacing any content) with its parent directories. */
    public static boolean createEmptyFile(String filePath) {
        if (filePath == null) return false;
        createDirWithFile(filePath);
        return writeFile(new byte[0], filePath);
    }

    public static boolean delete(String path) {
        return path != null && delete(new File(path));
    }

    /** Deletes a file, or a directory with everything in it. */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) return false;
        if (file.isDirectory()) {
            return deleteDirectory(file);
        }
        return file.delete();
    }

    /**
     * Renames before deleting, so a reader that has the old name open cannot see a file
     * that is being deleted under the same name.
     */
    public static boolean deleteFileSafe(String path) {
        return path != null && deleteFileSafe(new File(path));
    }

    public static boolean deleteFileSafe(File file) {
        if (file == null || !file.exists()) return false;
        File tmp = new File(file.getAbsolutePath() + "." + System.currentTimeMillis() + ".del");
        if (file.renameTo(tmp)) {
            return delete(tmp);
        }
        return delete(file);
    }

    public static boolean deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) return false;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        }
        return dir.delete();
    }

    public static boolean deleteDirectorySafe(File dir) {
        if (dir == null || !dir.exists()) return false;
        File tmp = new File(dir.getAbsolutePath() + "." + System.currentTimeMillis() + ".del");
        return deleteDirectory(dir.renameTo(tmp) ? tmp : dir);
    }

    /** Deletes the downloaded chapter files of the book from the chapter dir. */
    public static void clearChapCache(int bookId) {
        File[] files = new File(PATH.getChapDir()).listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isFile() && PATH.getBookIDByChapPathName(f.getAbsolutePath()) == bookId) {
                f.delete();
            }
        }
    }

    /** Moves the file, replacing the target. */
    public static boolean rename(String from, String to) {
        if (from == null || to == null) return false;
        File src = new File(from);
        if (!src.exists()) return false;
        if (from.equals(to)) return true;
        File dst = new File(to);
        createDirWithFile(to);
        if (dst.exists()) {
            dst.delete();
        }
        return src.renameTo(dst) || (copy(from, to) && src.delete());
    }

    public static boolean copy(String from, String to) {
        if (from == null || !new File(from).isFile()) return false;
        try {
            return copy(new FileInputStream(from), to);
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    /** Writes the stream to the path and closes the stream. */
    public static boolean copy(InputStream in, String to) {
        if (in == null || to == null) return false;
        createDirWithFile(to);
        OutputStream out = null;
        try {
            out = new FileOutputStream(to);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    public static boolean writeFile(byte[] data, String path) {
        if (data == null || path == null) return false;
        createDirWithFile(path);
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(data);
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            close(out);
        }
    }

    public static boolean writePathContent(String path, String content) {
        if (content == null) return false;
        try {
            return writeFile(content.getBytes("UTF-8"), path);
        } catch (Exception e) {
            return false;
        }
    }

    public static String readPathContent(String path) {
        return read(path);
    }

    /** The whole file as UTF-8 text; null when it cannot be read. */
    public static String read(String path) {
        byte[] data = readBytes(path);
        if (data == null) return null;
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readBytes(String path) {
        if (path == null || !new File(path).isFile()) return null;
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            close(in);
        }
    }

    /** Reads exactly size bytes at position pos of the file into buffer[offset..]. */
    public static boolean readData(String path, long pos, int size, byte[] buffer, int offset) {
        if (path == null || buffer == null || offset + size > buffer.length) return false;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(path, "r");
            raf.seek(pos);
            raf.readFully(buffer, offset, size);
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            close(raf);
        }
    }

    public static void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception e) {
            // ignore
        }
    }

    /** size in bytes, 0 when missing */
    public static long getSize(String path) {
        return path == null ? 0 : new File(path).length();
    }

    /** File size, or the total size of everything in a directory. */
    public static long getFileSize(File file) {
        if (file == null || !file.exists()) return 0;
        if (!file.isDirectory()) return file.length();
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFileSize(f);
            }
        }
        return size;
    }

    /** name after the last '/' */
    public static String getName(String path) {
        if (path == null) return "";
        int i = path.lastIndexOf('/');
        return i < 0 ? path : path.substring(i + 1);
    }

    /** name without directory and extension: "/a/b/book.txt" -> "book" */
    public static String getNameNoPostfix(String path) {
        String name = getName(path);
        int i = name.lastIndexOf('.');
        return i <= 0 ? name : name.substring(0, i);
    }

    /** extension without the dot, "" when none: "/a/b.Txt" -> "Txt" */
    public static String getExt(String path) {
        String name = getName(path);
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i + 1);
    }

    public static boolean isApk(String path) {
        return path != null && path.toLowerCase().endsWith(".apk");
    }

    /** The subdirectory with the largest numeric name (a version), or null when there is none. */
    public static String getMaxVersionDir(String dir) {
        if (dir == null) return null;
        File[] files = new File(dir).listFiles();
        if (files == null) return null;
        File best = null;
        long bestVersion = -1;
        for (File f : files) {
            if (!f.isDirectory()) continue;
            try {
                long v = Long.parseLong(f.getName());
                if (v > bestVersion) {
                    bestVersion = v;
                    best = f;
                }
            } catch (NumberFormatException e) {
                // not a version dir
            }
        }
        return best == null ? null : best.getAbsolutePath();
    }

    /** chmod mode path, e.g. chmod("777", path) */
    public static void chmod(String mode, String path) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(new String[]{"chmod", mode, path});
            p.waitFor();
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            if (p != null) {
                close(p.getOutputStream());
                close(p.getInputStream());
                close(p.getErrorStream());
                p.destroy();
            }
        }
    }
}
