/*
 * Uploads behavior log files from the log directory to the behavior upload URL. run first loads
 * the persisted names of files that could not be deleted, then scans the directory once, deleting
 * expired, empty or unreadable files and sorting the rest into fresh .sjbd logs and leftover .iz
 * archives. Leftover archives are sent first and end the run; only when none exist are fresh logs
 * gathered up to a size limit, zipped into a new .iz archive and sent. Each upload wraps the
 * archive in a length-prefixed body carrying its topic and MD5.
 */
package app.behavior;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.util2.StringUtil;

import behavior.BehaviorTopics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件文件上传器
 */
public class EventUploader2 implements Runnable {

    /**
     * Archives (.iz) from earlier runs that are still on disk and not in the ignore list; uploaded
     * before any new packing.
     */
    public List<File> leftoverFiles;
    /**
     * Fresh .sjbd logs that meet the size rule and are not ignored; created for any .sjbd found,
     * so it can be empty.
     */
    public List<File> uploadFiles;
    /**
     * The leading part of uploadFiles packed into the current archive and deleted once packing
     * succeeds.
     */
    public List<File> tempUploadFiles;
    public EventConfig config;

    /**
     * Comma-joined names of files whose deletion failed, loaded in run and extended by
     * deleteFileOrRecord.
     */
    public String failFileList;
    public String failFilesKey = "deleteFailfiles";
    public List<String> ignoredFileNames;
    /**
     * Default lower bound of 5 * 1024 = 5120 bytes; smaller .sjbd logs are neither uploaded nor
     * deleted.
     */
    public long minFileSize = 5 * 1024;

    public EventUploader2() {
    }

    public EventUploader2(EventConfig config) {
        this.config = config;
        // With a null config the default key and the 5120-byte bound stay in force.
        if (config != null) {
            // A positive scene gives each scene its own failure list, e.g. scene 3 stores under
            // "deleteFailfiles3".
            if (config.getScene() > 0) {
                failFilesKey = failFilesKey + this.config.getScene();
            }
            minFileSize = this.config.getMinFileSize();
        }
    }

    @Override
    public void run() {
        // Must run before collectLogFiles, whose filter consults ignoredFileNames.
        failFileList = SPHelperTemp.getInstance().getString(failFilesKey, "");
        if (!StringUtil.isEmpty(failFileList)) {
            String[] ignoredFiles = failFileList.split(",");
            if (ignoredFiles != null && ignoredFiles.length > 0)
                ignoredFileNames = Arrays.asList(ignoredFiles);
        }
        File logPathFile;
        // zipTempFiles picks its directory by the same rule, so new archives land where the next
        // scan finds them.
        if (config != null && !TextUtils.isEmpty(config.getLogPath())) {
            logPathFile = new File(config.getLogPath());
        } else {
            logPathFile = new File(BEvent.sLogPath);
        }
        LOG.dRealtime(config,"realtime2 EventUploader run mConfig: " + config + " logPath: " + logPathFile);
        if (!logPathFile.exists() || !logPathFile.isDirectory()) {
            LOG.dRealtime(config,"realtime2 EventUploader run dir invalid, so return");
            return;
        }
        collectLogFiles(logPathFile);
        boolean hasLeaveFile = leftoverFiles != null && !leftoverFiles.isEmpty();
        LOG.dRealtime(config,"realtime2 EventUploader run hasLeaveFile: " + hasLeaveFile);
        // Leftover archives take priority: each is uploaded in turn and the run returns, so fresh
        // logs wait until no archive is left.
        if (hasLeaveFile) {
            for (File leftoverFile : leftoverFiles) {
                LOG.d("have leveFile::" + leftoverFile.getName());
                uploadZipFile(leftoverFile, false);
            }
            return;
        }
        boolean hasUploadFile = uploadFiles != null && !uploadFiles.isEmpty();
        LOG.dRealtime(config,"realtime2 EventUploader run hasUploadFile: " + hasUploadFile);
        if (hasUploadFile) {
            prepareUploadFiles();
        }
    }

    private void collectLogFiles(File logPath) {
        // listFiles is called only for the filter's side effects; its result is discarded while
        // the filter fills uploadFiles and leftoverFiles.
        logPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // A file is deleted once its day index plus MAX_KEEP_DAYS reaches today's; with a
                // keep period of 7, a file from day 10 goes from day 17 on.
                int fileCreateTime = DeviceParams.getDayIndex(pathname.lastModified());
                int systemCurrentTime = DeviceParams.getDayIndex(-1);
                // 超过保留天数的文件抛弃
                if (fileCreateTime + BackupTask.MAX_KEEP_DAYS <= systemCurrentTime
                        || pathname.length() <= 0
                        || !pathname.canRead()) {
                    pathname.delete();
                    return false;
                }
                String fileName = pathname.getName();
                if (fileName.endsWith(".sjbd") && !fileName.endsWith(".iz")) {
                    // The list is created even when nothing is added, so run still needs its
                    // isEmpty check.
                    if (uploadFiles == null) {
                        uploadFiles = new ArrayList<File>();
                    }
                    if (pathname.length() < minFileSize
                            || (ignoredFileNames != null && ignoredFileNames.contains(fileName))) {
                        //不符合上传条件的普通日志文件 不上传也不删除
                    }else{
                        uploadFiles.add(pathname);
                    }
                    return true;
                }

                // Archives named in the ignore list are neither queued nor deleted here.
                if (fileName.endsWith(".iz")
                        && (ignoredFileNames == null || !ignoredFileNames.contains(fileName))) {
                    if (leftoverFiles == null) {
                        leftoverFiles = new ArrayList<File>();
                    }
                    leftoverFiles.add(pathname);
                }
                return false;
            }
        });
    }


    private void prepareUploadFiles() {
        LOG.d("prepareUploadFile...");
        LOG.dRealtime(config,"prepareUploadFile...");
        long currentFilesSize = 0;
        if (tempUploadFiles == null) {
            tempUploadFiles = new ArrayList<File>();
        }
        for (File uploadFile : uploadFiles) {
            currentFilesSize += uploadFile.length();
            // The running total is checked before adding, but an empty batch always takes its
            // first file. With a limit of 100 and files of 60, 30 and 20 bytes, totals run 60, 90,
            // 110, so only the first two are packed.
            if (currentFilesSize > BackupTask.MAX_UPLOAD_SIZE && !tempUploadFiles.isEmpty()) {
                break;
            }
            LOG.d("mUploadTempFiles add::" + uploadFile.getName());
            tempUploadFiles.add(uploadFile);
        }
        // zipTempFiles returns null on failure, which uploadZipFile treats as nothing to send.
        uploadZipFile(zipTempFiles(), true);
    }

    private byte[] buildRequestBody(String scence, byte[] logsByte) throws IOException {
        // The identifier pairs the topic with the MD5 of the raw archive bytes, as
        // "topic=T&messageMD5=H".
        String identify = "topic=" + scence + "&messageMD5=" + MD5.getMD5(logsByte);
        return packPayload(identify, logsByte);
    }

    private void uploadZipFile(final File outFile, boolean isCurrentFile) {
        LOG.dRealtime(config,"realtime2 uploadZipFile");
        if (outFile == null || !outFile.exists() || outFile.length() <= 0) {
            return;
        }

        BufferedInputStream bufferedInputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            // When Device.getNetType returns -1 no request is made; the listener hears of failure
            // and the file stays for a later scan.
            if (Device.getNetType() == -1) {
                if (config != null && config.getUploadListener() != null) {
                    config.getUploadListener().onUploadFail();
                }
                return;
            }
            HttpRequest httpRequest = new HttpRequest(1);
            outputStream = new ByteArrayOutputStream();
            bufferedInputStream = new BufferedInputStream(new FileInputStream(outFile));
            int len = 0;
            byte[] buffer = new byte[4096];
            // The whole archive is buffered in memory before the request body is built.
            while ((len = bufferedInputStream.read(buffer, 0, 4096)) > 0) {
                outputStream.write(buffer, 0, len);
            }
            String topic = (config == null || TextUtils.isEmpty(config.getTopic())) ? BehaviorTopics.DEFAULT_TOPIC : config.getTopic();
            LOG.dRealtime(config,"realtime2 uploadZipFile mConfig: " + config + " scene: " + (config != null ? config.getScene() : 0) + " topic: " + topic);
            byte[] payload = buildRequestBody(topic, outputStream.toByteArray());
            httpRequest.setBody(payload);
            HttpResponse httpResponse = httpRequest.execute(URL.URL_BEHAVIOR_UPLOAD);
            // Success needs both HTTP 200 and a JSON code of 0; a body without "code" reads as -1
            // and counts as failure.
            if (httpResponse != null && httpResponse.statusCode == HttpURLConnection.HTTP_OK) {
                JSONObject callBack = new JSONObject(httpResponse.body);
                int code = callBack.optInt("code", -1);
                LOG.dRealtime(config,"realtime2 uploadZipFile code： " + code + " zipFile: " + outFile);
                if (code == 0) {
                    LOG.d("uploadZipFile success");
                    deleteFileOrRecord(outFile);
                    // After a successful upload BEvent.trigUploadTimer is called unless a
                    // listener's onUploadSuccess returns true.
                    if (config == null || config.getUploadListener() == null || !config.getUploadListener().onUploadSuccess()) {
                        BEvent.trigUploadTimer(BackupTask.UPLOAD_DELAY, 2, config);
                    }
                } else {
                    // A non-zero code keeps the file, so it is picked up again as a leftover
                    // archive.
                    LOG.e("uploadZipFile fail because of return code is not zero");
                    if (config != null && config.getUploadListener() != null) {
                        config.getUploadListener().onUploadFail();
                    }
                }

            } else {
                LOG.dRealtime(config,"realtime2 uploadZipFile fail because of HTTP code is not 200");
                if (config != null && config.getUploadListener() != null) {
                    config.getUploadListener().onUploadFail();
                }
            }


        } catch (JSONException e) {
            // A 200 reply whose body is not valid JSON still deletes the file, and the timer is
            // triggered unless onUploadFail returns true.
            deleteFileOrRecord(outFile);
            LOG.e("uploadZipFile fail because of JSONException");
            if (config == null || config.getUploadListener() == null || !config.getUploadListener().onUploadFail()) {
                BEvent.trigUploadTimer(BackupTask.UPLOAD_DELAY, 2, config);
            }
        } catch (FileNotFoundException e) {
            deleteFileOrRecord(outFile);
            LOG.e("uploadZipFile fail because of FileNotFoundException");
            if (config != null && config.getUploadListener() != null) {
                config.getUploadListener().onUploadFail();
            }
        } catch (IOException e) {
            // An IOException from reading the file or from the request deletes the file rather
            // than keeping it for retry.
            deleteFileOrRecord(outFile);
            LOG.e("uploadZipFile fail because of IOException");
            LOG.E("http", e.getMessage());
            if (config != null && config.getUploadListener() != null) {
                config.getUploadListener().onUploadFail();
            }
        } catch (Exception e) {
            // Any other exception keeps the file on disk.
            LOG.e("uploadZipFile fail because of Exception", e);
            if (config != null && config.getUploadListener() != null) {
                config.getUploadListener().onUploadFail();
            }
        } finally {
            FILE.close(outputStream);
            FILE.close(bufferedInputStream);
        }
    }

    private void deleteFileOrRecord(File uploadingFile) {
        if (uploadingFile == null || !uploadingFile.exists()) {
            return;
        }
        boolean deleteFileSuccess = uploadingFile.delete();
        // Names that cannot be deleted are recorded so the next run skips them, e.g. "a.sjbd" plus
        // a failing "b.iz" becomes "a.sjbd,b.iz"; the name "mob_analysis.sjbd" is never recorded.
        if (!deleteFileSuccess && !uploadingFile.getName().equals("mob_analysis.sjbd")) {
            failFileList = StringUtil.isEmpty(failFileList) ? uploadingFile.getName() : (failFileList + "," + uploadingFile.getName());
            SPHelperTemp.getInstance().setString(failFilesKey, failFileList);
        }
    }

    private void cleanupTempFiles() {
        if (tempUploadFiles == null || tempUploadFiles.isEmpty()) {
            return;
        }
        for (File uploadTempFile : tempUploadFiles) {
            // Each packed log is deleted or, failing that, recorded in the ignore list.
            deleteFileOrRecord(uploadTempFile);
        }
    }

    private File zipTempFiles() {
        ZipOutputStream out = null;
        File zipFile = null;
        FileInputStream fis = null;
        try {
            String zipFileName;
            if (config != null && !TextUtils.isEmpty(config.getLogPath())) {
                // The .iz suffix makes an archive that is not deleted after upload reappear as a
                // leftover on the next scan; the random UUID keeps names distinct.
                zipFileName = config.getLogPath() + File.separator + "mob_analysis_" + UUID.randomUUID() + ".iz";
            } else {
                zipFileName = BEvent.sLogPath + File.separator + "mob_analysis_" + UUID.randomUUID() + ".iz";
            }
            zipFile = new File(zipFileName);
            zipFile.createNewFile();
            out = new ZipOutputStream(new FileOutputStream(zipFile));
            for (int i = 0; i < tempUploadFiles.size(); i++) {
                File file = tempUploadFiles.get(i);
                // Files removed since the scan are skipped and get no entry.
                if (!file.exists()) {
                    continue;
                }
                ZipEntry zipEntry = new ZipEntry(file.getName());
                fis = new FileInputStream(file);
                LogInputStream lis = new LogInputStream(fis);
                out.putNextEntry(zipEntry);
                int len;
                byte[] buffer = new byte[4096];
                // READ_RAW_LOG copies the stored bytes directly; otherwise each entry is read
                // through LogInputStream.
                if (BackupTask.READ_RAW_LOG) {
                    while ((len = fis.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } else {
                    while ((len = lis.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
                out.closeEntry();
                if (BackupTask.READ_RAW_LOG) {
                    fis.close();
                } else {
                    lis.close();
                }
            }
            out.finish();
        } catch (Exception e) {
            // On any error the partial archive is removed and null is returned, leaving the source
            // logs untouched.
            if (zipFile != null)
                zipFile.delete();
            zipFile = null;
            LOG.e("compressFile::" + e);
        } finally {
            Util.close(out);
            FILE.close(fis);
            // The source logs are deleted only once they are packed. When packing fails this
            // method returns null, uploadZipFile returns at once, and the logs wait for a later run.
            if (zipFile != null) cleanupTempFiles();
        }
        return zipFile;
    }

    /**
     * 压缩包标识组装流
     **/
    private byte[] packPayload(String messageNumber, byte[] zipContent) throws IOException {
        // Body layout: 4-byte length of the identifier bytes, the identifier, 4-byte length of the
        // archive, the archive. The identifier is encoded with the platform default charset.
        byte[] messageMdBytes = messageNumber.getBytes();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(intToBytes(messageMdBytes.length));
        outputStream.write(messageMdBytes);
        outputStream.write(intToBytes(zipContent.length));
        outputStream.write(zipContent);

        return outputStream.toByteArray();
    }

    /**
     * 封装4字节流
     **/
    private byte[] intToBytes(int len) {
        byte[] bytes = new byte[4];
        // Big-endian order, most significant byte first; 300 becomes 0x00, 0x00, 0x01, 0x2C.
        bytes[0] = (byte) (0xff & (len >>> 24));
        bytes[1] = (byte) (0xff & (len >>> 16));
        bytes[2] = (byte) (0xff & (len >>> 8));
        bytes[3] = (byte) (0xff & len);

        return bytes;
    }
}
