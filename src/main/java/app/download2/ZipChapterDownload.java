/*
 * Downloads a zip of several chapter files, then unpacks each entry into its own chapter file.
 * Each task belongs to ChapterDownloadQueue. On completion it unzips, removes itself and starts
 * the next queued download on the calling thread. On error it removes itself and posts startNext
 * to the main handler.
 */
package app.download2;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.download.DownloadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 章节下载：
 * 支持打包多章节下载
 */
public final class ZipChapterDownload extends DownloadTask {

    /**
     * Copy buffer for unzipping, 8192 bytes.
     */
    public static final int BUFFER_SIZE = 8 * 1024;

    @Override
    public void onError() {
        super.onError();
        ChapterDownloadQueue.getInstance().removeTask(mDownloadInfo.filePathName);
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ChapterDownloadQueue.getInstance().startNext();
            }
        });
    }

    @Override
    public void onComplete() {
        super.onComplete();
        unzipChapters(mDownloadInfo.filePathName, PATH.getChapDir());
        ChapterDownloadQueue.getInstance().removeTask(mDownloadInfo.filePathName);
        ChapterDownloadQueue.getInstance().startNext();
    }

    @Override
    public void init(String url, String path, int taskType, boolean useTmpFilePath) {
        super.init(url, path, taskType, useTmpFilePath);
        FILE.delete(path);
    }

    // Unpacks the chapter archive into the single chapter files
    public boolean unzipChapters(String zipPath, String folder) {
        // Returns true only if no error occurred and at least one entry was written, so an empty
        // archive yields false.
        boolean succeed = true;
        boolean fileExists = false;
        ZipInputStream zin = null;
        try {
            File file = new File(zipPath);
            FileInputStream fileInputStream = new FileInputStream(file);
            zin = new ZipInputStream(fileInputStream);
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                String fileName = ze.getName();
                String aDirectory = folder;
                if (!aDirectory.endsWith("/")) {
                    aDirectory = aDirectory + File.separator;
                }

                // Entry names are read as id_index.cap, with a 1-based index: 4021_3.cap gives
                // chapter id 4021 and index 3, written to the chapter path for index 2.
                String[] results = fileName.split("_");
                String chapId = results[0];
                String chapIndex = results[1];
                String chapShortName = chapIndex.substring(0, chapIndex.indexOf(".cap"));
                int chapIdI = Integer.parseInt(chapId);
                int chapIndexI = Integer.parseInt(chapShortName);
                String chapPathName = PATH.getChapPathName(chapIdI, chapIndexI - 1);

                File fileTowrite = null;
                try {
                    fileTowrite = new File(chapPathName);
                    if (ze.isDirectory()) {
                        if (!fileTowrite.exists()) {
                            if (!fileTowrite.mkdirs())
                                LOG.E("LOG", "unzipFile mkDirs Fail");
                        }
                    } else {
                        // Missing parent folders and the file are created first; an existing
                        // chapter file is overwritten from the start.
                        if (!fileTowrite.exists()) {
                            File parent = fileTowrite.getParentFile();
                            parent.mkdirs();
                            fileTowrite.createNewFile();
                        }
                        FileOutputStream fout = new FileOutputStream(fileTowrite);
                        try {
                            int c = 0;
                            byte[] buffer = new byte[BUFFER_SIZE];
                            while ((c = zin.read(buffer, 0, BUFFER_SIZE)) != -1) {
                                fout.write(buffer, 0, c);
                            }
                        } finally {
                            fout.close();
                        }
                    }
                    fileExists = true;
                } catch (IOException e) {
                    LOG.E("log", e.getMessage());
                    succeed = false;
                    if (fileTowrite != null && fileTowrite.exists()) {
                        fileTowrite.delete();
                    }
                    break;
                }
            }
            zin.close();
            fileInputStream.close();
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            succeed = false;
        } finally {
            // Closes the stream again here so it is also released when an exception skipped the
            // close above.
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                    LOG.E("log", e.getMessage());
                }
            }
        }
        return succeed && fileExists;
    }
}
