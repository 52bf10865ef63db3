/*
 * Downloads a range of a book's chapters as one zip, writes each entry to its own chapter file and
 * asks PackageDownloadManager to continue when the reply stops short of the range. initPack must
 * run before the task starts, as it sets the request range and clears the temporary file.
 * onComplete unzips, fetches the pack header file if missing, and passes the first chapter to the
 * manager through queueChapter. Cancel and error paths remove the task under the id built from
 * bookId and chapIndex.
 */
package app.download2;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.drm.DrmChecker;
import app.download.DownloadTask;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.event.EventType;
import app.event.EventTracker;
import app.bookshelf.ChapterUrlBuilder;

public class PackageDownloadTask extends DownloadTask {

    public static final int BUFFER_SIZE = 8192;
    private String packUrl; //打包下载url
    private String packPath; //压缩包地址

    private int bookId;//书籍id
    /**
     * Stays at the chapter the user started from across restarts, while startChapId moves forward
     * to each segment's first chapter.
     */
    private int chapIndex;//章节序号 网络下标 -1
    private int startChapId;//开始章节ID 网络下标 0
    private int endChapId;//结束章节ID 网络下标 0
    /**
     * Only grows while unzipping; onComplete compares it with endChapId to decide whether another
     * segment is needed.
     */
    private int downloadedChapId;//已经下载完的章节ID 网络下标 0
    /**
     * Non-null while a header download runs; onComplete checks it so it does not start a second
     * one.
     */
    private HttpRequest httpRequest;//包头请求文件句柄
    private boolean packExists = false;//压缩包是否存在
    private boolean unzipSuccess = false;//解压是否成功
    private boolean packDownloadEnd = false;//整包是否下载完毕
    private boolean canDownload = true; // 用户手动取消下载 不再下载源文件

    /**
     * Entry names are read as bookId_chapterNo.cap with a 1-based number, e.g. '12_5.cap' is
     * written to book 12, index 4, and the bookId argument is overwritten by each parsed name; an
     * entry named 'end' only marks the pack complete. An IOException while writing deletes the
     * partial chapter and stops; a malformed name lands in the outer catch. The result is true
     * only with no error and at least one chapter or directory entry, so a zip holding only 'end'
     * yields false.
     */
    public boolean unzipPack(String zipFile, String location, int bookId) {
        int size;
        byte[] buffer = new byte[BUFFER_SIZE];
        boolean hasChapter = false;
        boolean unzipResult = true;
        ZipInputStream zipStream = null;
        try {
            File f = new File(zipFile);
            InputStream stream = new FileInputStream(f);
            zipStream = new ZipInputStream(stream);
            ZipEntry zipEntry = null;
            String unzipChpaID;

            File chapFile;
            int chapID;
            String chapPathTmp;
            while ((zipEntry = zipStream.getNextEntry()) != null) {
                unzipChpaID = zipEntry.getName();
                if (unzipChpaID.equalsIgnoreCase("end")) {
                    packDownloadEnd = true;
                    continue;
                }
                if (!location.endsWith("/")) {
                    location += File.separator;
                }

                chapFile = null;
                try {
                    // 文件名格式: 书籍id_章节id.cap
                    String[] temp = unzipChpaID.split("_");
                    bookId = Integer.parseInt(temp[0]);

                    int index = temp[1].indexOf(".cap");
                    chapID = Integer.parseInt(temp[1].substring(0, index)) - 1;
                    // Keeps the highest index seen, so out-of-order entries never move it back.
                    if(chapID >= downloadedChapId){
                        downloadedChapId = chapID;
                    }
                    chapPathTmp = PATH.getChapPathName(bookId, chapID);
                    LOG.I("LOG", "UNZIP chapPathTmp:"+chapPathTmp+" isPackDownLoadEnd:"+packDownloadEnd);

                    chapFile = new File(chapPathTmp);
                    if (zipEntry.isDirectory()) {
                        if (!chapFile.exists() && !chapFile.mkdirs()) {
                            LOG.E("LOG", "unzipFile mkDirs Fail");
                        }
                        hasChapter = true;
                        continue;
                    }

                    if (!chapFile.exists()) {
                        chapFile.getParentFile().mkdirs();
                        chapFile.createNewFile();
                    }

                    FileOutputStream fout = new FileOutputStream(chapFile);
                    try {
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // copies exactly one chapter.
                        while ((size = zipStream.read(buffer, 0, buffer.length)) != -1) {
                            fout.write(buffer, 0, size);
                        }
                    } finally {
                        fout.close();
                    }

                    hasChapter = true;
                } catch (IOException e) {
                    LOG.E("log", e.getMessage());
                    unzipResult = false;
                    if (chapFile != null && chapFile.exists()) chapFile.delete();
                    break;
                }
            }
            zipStream.close();
            stream.close();
        } catch (Exception e) {
            unzipResult = false;
            LOG.E("log", e.getMessage());
        } finally {
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException e) {
                    LOG.E("log", e.getMessage());
                }
            }
        }

        return unzipResult && hasChapter;
    }

    /**
     * The temporary zip is unzipped before it is deleted. The first chapter is passed on here only
     * for the first segment (startChapId == chapIndex) when the pack already exists; otherwise the
     * header callback does it. Example: a range 0..9 whose zip holds chapters 0..3 without 'end'
     * leaves downloadedChapId at 3, so restartTask continues from 3. That segment has startChapId
     * 3 and skips the hand-over.
     */
    @Override
    public void onComplete() {
        PackageDownloadManager.getInstance().removeTask(mDownloadInfo.filePathName);

        //先解压 解压完毕检查pkg打包文件是否存在 如果存在就添加进度 否则 重新下载头文件构造新的PackDownLoadTask
        String packPathTmp = mDownloadInfo.filePathName;
        unzipSuccess = unzipPack(packPathTmp, PATH.getChapDir(), bookId);

        packExists = FILE.isExist(packPath);
        FILE.delete(packPathTmp);  //删除临时文件

        String chapPathName = PATH.getChapPathName(bookId, chapIndex);
        if (packExists && FILE.isExist(chapPathName) && startChapId == chapIndex) {
            queueChapter(chapPathName);
        }

        if(!packExists && httpRequest == null){//压缩包不存在 请求包头
            requestHeader();
        }

        // Stops on the end marker, a covered range or a failed unzip; removal then uses the id of
        // the original first chapter.
        if (!packDownloadEnd && downloadedChapId < endChapId && unzipSuccess) {
            PackageDownloadManager.getInstance().restartTask(this);
        } else {
            String taskId = PATH.getPACKPathName(bookId, chapIndex);
            PackageDownloadManager.getInstance().removeTask(taskId);
        }
    }

    /**
     * Also stops and deletes any header download, removes the task under the original-chapter id
     * and has the manager cancel its current task.
     */
    @Override
    public void cancel() {
        super.cancel();

        if (httpRequest != null) {
            httpRequest.cancel();
            httpRequest.deleteDownloadFile();
            httpRequest = null;
        }

        String taskId = PATH.getPACKPathName(bookId, chapIndex);
        PackageDownloadManager.getInstance().removeTask(taskId);
        PackageDownloadManager.getInstance().cancelCurrent();
    }

    /**
     * Nothing in this class checks the flag while downloading or unzipping; it only silences
     * queueChapter and the manager's finishTask and showCancelDialog.
     */
    public void disableDownload() {
        //停止下载源文件
        canDownload = false;
    }

    public String getPackPath() {
        return packPath;
    }

    /**
     * 返回书的ID
     */
    public int getBookId() {
        return bookId;
    }

    public String getPackUrl() {
        return packUrl;
    }

    public int getEndChapId() {
        return endChapId;
    }

    public int getDownloadedChapId(){
        return downloadedChapId;
    }
    public int getChapIndex(){
        return chapIndex;
    }

    public int getStartChapId(){return startChapId;}

    public boolean canDownload() {
        return canDownload;
    }

    @Override
    public void onError() {
        super.onError();
        String taskId = PATH.getPACKPathName(bookId, chapIndex);
        PackageDownloadManager.getInstance().removeTask(taskId);
        APP.sendEmptyMessage(119);
    }

    /**
     * 重新定制URL
     */
    @Override
    public void setURL(String url) {
        // Every URL given to the task is first rewritten by ChapterUrlBuilder with this book's id.
        super.setURL(ChapterUrlBuilder.getInstance().buildUrl(url, bookId));
    }

    /**
     * Downloads the book's header to packPath, overwriting any file there. Event 7 merges the
     * first chapter into the pack with core.appendChapFile and hands it on; event 0 clears the
     * manager and reports an error. Both events clear httpRequest so a later onComplete can ask
     * again, and other events are ignored.
     */
    private void requestHeader() {
        String downloadUrl = URL.appendURLParam(URL.URL_HEADER_DOWNLOAD + bookId);

        httpRequest = new HttpRequest();
        httpRequest.setTag(String.valueOf(startChapId));
        httpRequest.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest httpRequest, int event, Object obj) {
                switch (event) {
                    case 7: // 包头下载完成
                        String chapPathName = PATH.getChapPathName(bookId, chapIndex);
                        boolean chapExists = FILE.isExist(chapPathName);
                        packExists = FILE.isExist(packPath);
                        if (chapExists && packExists) {
                            ZLError err = new ZLError();
                            boolean result = core.appendChapFile(packPath, chapPathName, bookId, err);
                            // A failed append is tracked only for DRM books whose error code is
                            // not 205, naming the chapter's '.error' copy when one exists.
                            if (DrmChecker.isDrmBook(packPath) && !result && err.code != 205) {
                                ArrayMap<String, String> params = new ArrayMap<>();
                                params.put("book_id", bookId + "");
                                String chapFilePath = chapPathName;
                                if (FILE.isExist(chapFilePath + ".error")) {
                                    chapFilePath = chapFilePath + ".error";
                                }
                                params.put("bookPath", packPath);
                                params.put("chapPath", chapFilePath);
                                params.put("scene_reason_code", err.code + "");
                                params.put("error_msg", "on " + "PackageDownload" + ".headerDownload::" + err.toString());
                                params.put("scene_reason", "5");
                                EventTracker.track(EventType.OPEN_BOOK, params);
                            }
                            queueChapter(!chapExists ? "" : chapPathName);
                        }
                        PackageDownloadTask.this.httpRequest = null;
                        break;
                    case 0: // 包头请求失败
                        PackageDownloadTask.this.unzipSuccess = false;
                        PackageDownloadManager.getInstance().clear();
                        PackageDownloadTask.this.onError();
                        PackageDownloadTask.this.httpRequest = null;
                        break;
                }
            }
        });

        httpRequest.downloadFileOverwrite(downloadUrl, packPath);
    }

    /**
     * The argument only gates the call; finishTask always receives the path of the original first
     * chapter, and a disabled task skips it.
     */
    private synchronized void queueChapter(String chapPathName) {
        if (chapPathName != null && !chapPathName.equals("") && canDownload) {
            String chapPath = PATH.getChapPathName(bookId, chapIndex);
            PackageDownloadManager.getInstance().finishTask(packPath, chapPath, bookId, chapIndex);
        }
    }

    /**
     * Indices go back to 1-based numbers in the request, e.g. 3..9 gives
     * startChapID=4&endChapID=10. The base init receives packTmpPath as the download target, and
     * downloadedChapId starts at startChapId.
     */
    public void initPack(int bookId,int chapId, int startChapId, int endChapId, String pkgURL, String packPath, String packTmpPath) {
        StringBuffer sb = new StringBuffer();
        sb.append("bookId=" + bookId);
        sb.append("&startChapID=" + (startChapId + 1));
        sb.append("&endChapID=" + (endChapId + 1));
        String requestUrl;
        if (pkgURL.indexOf("?") > 0) {
            requestUrl = pkgURL + "&" + sb.toString();
        } else {
            requestUrl = pkgURL + "?" + sb.toString();
        }

        super.init(URL.appendURLParam(requestUrl), packTmpPath, 0, true);

        this.chapIndex = chapId;
        packDownloadEnd = false;
        this.packUrl = pkgURL;
        this.bookId = bookId;
        this.startChapId = startChapId;
        this.endChapId = endChapId;
        this.packPath = packPath;
        this.downloadedChapId = startChapId;
        LOG.I("LOG", "LOG PackPath startChapID:" + startChapId + " endChapID:" + endChapId + " " + packTmpPath);
        // Removes any leftover temporary file at that path before the download is started.
        FILE.delete(packTmpPath);
    }
}
