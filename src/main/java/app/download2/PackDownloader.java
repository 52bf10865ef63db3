/*
 * Downloads a book's chapters as zipped packs. requestPackDownload asks the server for pack
 * details, parseResponse fills a DownloadProgress, and startPackDownload fetches a .pack file
 * starting at the chapter held in priority. When a pack completes, PackDownloadTask unzips its
 * entries into chapter files, moves priority forward and launches the next pack, until an end
 * marker or the total is reached, reporting through progressListener. pendingPacks, keyed by the
 * requested url, blocks duplicate requests and is cleared by cancelPack. Only one HttpRequest and
 * one currentTask are held at a time, and a new request cancels both before replacing them.
 */
package app.download2;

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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

import app.book.Ebk3ChapterPatch;
import app.core.TipStrings;
import app.download.DownloadTask;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

public class PackDownloader {
    /**
     * Volatile so that getInstance's unlocked read sees a fully constructed object.
     */
    public static volatile PackDownloader instance;
    public HttpRequest httpRequest;
    public PackDownloadTask currentTask;
    /**
     * Keyed by the url given to requestPackDownload. While an entry is present, a repeated request
     * for that url only shows the DOWNLOADING toast.
     */
    public LinkedHashMap<String, DownloadProgress> pendingPacks = new LinkedHashMap();
    /**
     * Gains one url each time a pack task completes, even when unzipping failed or the url was
     * added before. Nothing in this class removes entries.
     */
    public ArrayList<String> completedPaths = new ArrayList();
    public ProgressListener progressListener;

    public boolean isPackPending(String packPath) {
        return this.pendingPacks.containsKey(packPath);
    }

    public boolean isCompleted(String path) {
        return this.completedPaths.contains(path);
    }

    /**
     * Uses double-checked locking. The lock is taken only while instance is still null, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static PackDownloader getInstance() {
        PackDownloader current = instance;
        if (current == null) {
            synchronized (PackDownloader.class) {
                if (instance == null) {
                    instance = new PackDownloader();
                }
                return instance;
            }
        }
        return current;
    }

    /**
     * chapId becomes both the starting priority and the initial downloaded count. status is
     * appended to the key URL and later names the cache file.
     */
    public synchronized void requestPackDownload(int status, int chapId, String url, int errorCode) {
        if (this.pendingPacks.containsKey(url)) {
            APP.showToast(TipStrings.DOWNLOADING);
        } else {
            // cancelPack runs before createPackInfo registers the url, so any previous request or
            // task is stopped without removing the new entry.
            this.cancelPack(url);
            final DownloadProgress info = this.createPackInfo(status, url, chapId, 0, 0, "");
            this.httpRequest = new HttpRequest();
            this.httpRequest.setListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(AbstractHttpRequest request, int eventId, Object data) {
                    // Event 0 cancels the pack, hides the dialog and shows a network error. Event
                    // 5 passes the response text to parseResponse. Every other event is ignored.
                    switch (eventId) {
                        case 0:
                            PackDownloader.this.cancelPack(info.url);
                            APP.hideProgressDialog();
                            APP.showToast(TipStrings.NET_ERROR);
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        default:
                            break;
                        case 5:
                            PackDownloader.handleResponse(PackDownloader.this, (String) data, info);
                    }

                }
            });
            // Cancelling the progress dialog cancels this pack by its url.
            APP.showProgressDialog(TipStrings.DOWNLOAD_FEE_INFO, new APP.ProgressCallback() {
                @Override
                public void onCancel(Object o) {
                    PackDownloader.this.cancelPack(info.url);
                }
            }, url);
            this.httpRequest.doGet(URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + info.status));
        }
    }

    public synchronized void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Stops the shared request and current task whichever pack they belong to, then removes
     * packPath from pendingPacks. With nothing running, removing packPath is all it does.
     * Cancelling the task sets its packCancelled flag.
     */
    public synchronized void cancelPack(String packPath) {
        if (this.httpRequest != null) {
            this.httpRequest.cancel();
        }

        if (this.currentTask != null) {
            this.currentTask.cancel();
        }

        this.pendingPacks.remove(packPath);
        if (this.currentTask != null) {
            this.currentTask.cancel();
        }

    }

    private void parseResponse(String data, DownloadProgress progress) {
        // The progress dialog is hidden before parsing, whatever the outcome.
        APP.hideProgressDialog();

        try {
            JSONObject json = new JSONObject(data);
            int code = json.getInt("code");
            json.optString("msg", "");
            JSONObject body = json.optJSONObject("body");
            int maxChapId = body.optInt("maxChapId", 0);
            int type = body.getInt("type");
            String downUrl = body.getString("downUrl");
            // assetInfo and fileName are read and not used, but getString throws if either is
            // missing, and that sends the call down the failure path.
            body.getString("assetInfo");
            body.getString("fileName");
            int downloadCount = body.optInt("downloadCount", 0);
            // Response fields are stored in fields whose names do not match them: maxChapId goes
            // into total, downUrl into savePath and downloadCount into errorCode.
            progress.total = maxChapId;
            progress.savePath = downUrl;
            progress.errorCode = downloadCount;
            // A pack download starts only when code is 0, type is nonzero and the start chapter is
            // below maxChapId; a start at 12 with maxChapId 12 fails. Any failure, including a
            // missing body, removes the pending entry and shows BUY_FAILED.
            if (code == 0 && progress.downloaded < maxChapId && type != 0) {
                this.startPackDownload(progress);
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            this.pendingPacks.remove(progress.url);
            APP.showToast(TipStrings.BUY_FAILED);
        }

    }

    /**
     * Replaces currentTask. The pack is saved to the cache directory as status followed by .pack,
     * with any old file deleted first.
     */
    private void startPackDownload(DownloadProgress info) {
        this.currentTask = new PackDownloadTask(info);
        String filePath = PATH.getCacheDir() + info.status + ".pack";
        FILE.delete(filePath);
        // The server URL kept in savePath gets the start chapter added, so priority 12 appends
        // &startChapID=12.
        String url = info.savePath + "&startChapID=" + info.priority;
        this.currentTask.init(URL.appendURLParam(url), filePath, 0, true);
        this.currentTask.start();
    }

    /**
     * Registers the new progress in pendingPacks under url as a side effect. priority also sets
     * the initial downloaded value.
     */
    private DownloadProgress createPackInfo(int status, String url, int priority, int total, int errorCode, String savePath) {
        DownloadProgress info = new DownloadProgress();
        info.status = status;
        info.url = url;
        info.errorCode = errorCode;
        info.savePath = savePath;
        info.total = total;
        info.downloaded = priority;
        info.priority = priority;
        this.pendingPacks.put(url, info);
        return info;
    }

    public static void handleResponse(PackDownloader inst, String data, DownloadProgress info) {
        inst.parseResponse(data, info);
    }

    public static void launchPackDownload(PackDownloader inst, DownloadProgress info) {
        inst.startPackDownload(info);
    }

    public static ProgressListener getProgressListener(PackDownloader inst) {
        return inst.progressListener;
    }

    public static ArrayList<String> getCompletedPaths(PackDownloader inst) {
        return inst.completedPaths;
    }

    /**
     * finished turns true when a pack holds an end entry or a chapter at or past total.
     * packCancelled is set by cancel, and onComplete then stops launching further packs.
     */
    public class PackDownloadTask extends DownloadTask {
        public DownloadProgress packInfo;
        public boolean finished;
        public boolean packCancelled;

        public PackDownloadTask(DownloadProgress info) {
            this.finished = false;
            this.packInfo = info;
            this.packCancelled = false;
        }

        @Override
        public void onError() {
            // After the base handling, the whole pack is cancelled, which also removes its url
            // from pendingPacks.
            super.onError();
            PackDownloader.getInstance().cancelPack(this.packInfo.url);
            APP.showToast(TipStrings.DOWNLOAD_FAILED);
        }

        @Override
        public void onComplete() {
            String localPath = this.mDownloadInfo.filePathName;
            String chapDir = PATH.getChapDir();
            boolean success = this.unzipChapters(localPath, chapDir, this.packInfo.status);
            // The url is recorded as completed even when unzipping failed. On failure, only the
            // downloaded pack file is deleted.
            PackDownloader.getCompletedPaths(PackDownloader.this).add(this.packInfo.url);
            if (!success) {
                FILE.delete(localPath);
            }

            if (this.packCancelled) {
                PackDownloader.this.cancelPack(this.packInfo.url);
            } else {
                // Moves priority past chapters that Ebk3ChapterPatch reports as present, checking
                // index priority - 1 at each step, so the next pack starts at the first absent
                // chapter.
                while (!Ebk3ChapterPatch.isChapAbsent(this.packInfo.url, this.packInfo.priority - 1)) {
                    ++this.packInfo.priority;
                }

                // While no end marker was seen and priority is still below total, the listener is
                // told of progress (false) and the same progress object launches the next pack.
                // Otherwise the pack is cancelled and the listener is told it is done (true).
                if (!this.finished && this.packInfo.priority < this.packInfo.total) {
                    if (PackDownloader.getProgressListener(PackDownloader.this) != null) {
                        PackDownloader.getProgressListener(PackDownloader.this).onEventProgress(this.packInfo, false);
                    }

                    PackDownloader.launchPackDownload(PackDownloader.this, this.packInfo);
                } else {
                    PackDownloader.this.cancelPack(this.packInfo.url);
                    if (PackDownloader.getProgressListener(PackDownloader.this) != null) {
                        PackDownloader.getProgressListener(PackDownloader.this).onEventProgress(this.packInfo, true);
                    }
                }
            }

        }

        @Override
        public void cancel() {
            this.packCancelled = true;
            super.cancel();
        }

        /**
         * Returns true only when every entry was read without error and at least one file was
         * written. A pack holding only an end entry returns false.
         */
        private boolean unzipChapters(String zipFile, String destDir, int status) {
            int bufferSize = 4096;
            byte[] buffer = new byte[4096];
            // Starts at priority and ends as the highest chapter number read from any entry name.
            int chapId = this.packInfo.priority;
            boolean written = false;
            boolean success;
            InputStream fis = null;
            ZipInputStream zipIn = null;

            try {
                File file = new File(zipFile);
                fis = new FileInputStream(file);
                zipIn = new ZipInputStream(fis);

                while (true) {
                    ZipEntry entry = zipIn.getNextEntry();
                    if (entry == null) {
                        success = true;
                        break;
                    }

                    String entryName = entry.getName();
                    // An entry named end, in any letter case, marks the final pack and is not
                    // extracted.
                    if (entryName.equalsIgnoreCase("end")) {
                        this.finished = true;
                        continue;
                    }

                    if (!destDir.endsWith("/")) {
                        destDir = destDir + File.separator;
                    }

                    // entry names have the form <bookId>_<chapter>.cap
                    String[] info = entryName.split("_");
                    int bookId = Integer.parseInt(info[0]);
                    // A name without an underscore, a number or .cap makes parsing throw. The
                    // outer handler catches that, and the method then returns false.
                    int id = Integer.parseInt(info[1].substring(0, info[1].indexOf(".cap")));
                    if (!this.finished) {
                        // Once finished is true it stays true. Otherwise a chapter number at or
                        // above total sets it.
                        this.finished = id >= this.packInfo.total;
                    }

                    if (id > chapId) {
                        chapId = id;
                    }
                    // Incremented once per extracted entry, across every pack that shares this
                    // progress object.
                    this.packInfo.retryCount++;
                    // Entry numbers are one-based while chapter files are zero-based, so 7_12.cap
                    // is written to PATH.getChapPathName(7, 11).
                    String zipEntryName = PATH.getChapPathName(bookId, id - 1);
                    File newFile = null;

                    try {
                        newFile = new File(zipEntryName);
                        if (entry.isDirectory()) {
                            if (!newFile.exists()) {
                                newFile.mkdirs();
                            }
                        } else {
                            if (!newFile.exists()) {
                                newFile.getParentFile().mkdirs();
                            }

                            newFile.createNewFile();
                            FileOutputStream fos = new FileOutputStream(newFile);

                            try {
                                int len;
                                // ZipInputStream.read returns -1 at the end of the current entry,
                                // so this loop copies exactly one entry.
                                while ((len = zipIn.read(buffer, 0, bufferSize)) != -1) {
                                    fos.write(buffer, 0, len);
                                }
                            } finally {
                                fos.close();
                            }
                        }

                        written = true;
                    } catch (IOException e) {
                        // An IO failure deletes the partly written file and ends the whole
                        // extraction with false.
                        LOG.e(e);
                        if (newFile != null && newFile.exists()) {
                            newFile.delete();
                        }
                        success = false;
                        break;
                    }
                }

                zipIn.close();
                fis.close();
            } catch (Exception e) {
                LOG.e(e);
                success = false;
            } finally {
                try {
                    if (zipIn != null) {
                        zipIn.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException ignored) {
                }
            }

            // If no entry raised chapId above priority, total is lowered to priority, which ends
            // the chain in onComplete. Otherwise priority moves to the highest chapter seen; for
            // example, priority 12 with entries up to 20 becomes 20.
            if (this.packInfo.priority == chapId) {
                this.packInfo.total = chapId;
            } else {
                this.packInfo.priority = chapId;
            }
            return success && written;
        }
    }
}
