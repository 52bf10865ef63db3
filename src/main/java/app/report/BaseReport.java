/*
 * Builds an upload package for a report. prepareReport fills the shared params map with account
 * and device fields, lets the subclass add data and files through collectExtra, and writes every
 * param to info.json in a report work directory. It then zips the queued files into one archive
 * named after the user and device. Files wait in pendingFiles with a flag saying whether to delete
 * them once zipped, and totalSize keeps the queue under MAX_SIZE. params and scene are either both
 * set or both null, and when they are null no params or info.json are produced.
 */
package app.report;

import android.os.Build;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.behavior.DeviceParams;

import report.ReportType;
import app.event.EventType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把上报数据文件放在 {@link PATH#getWorkDir()}/report 目录下
 * 写入info.json数据，然后把待上传的文件压缩到一个压缩包
 */
public abstract class BaseReport {

    /**
     * Cap on the summed size of queued files: 4 × 1024 × 1024 = 4,194,304 bytes.
     */
    public static final long MAX_SIZE = 4L * 1024 * 1024;


    public static final String EXTENSION = ".iz";

    public Map<String, String> params;

    public String zipPath;

    public String reportName;

    public EventType scene;

    /**
     * Maps each queued file to true when it is deleted after a successful zip, or to false when it
     * stays on disk.
     */
    public ArrayMap<File, Boolean> pendingFiles;

    //临时工作路径
    public String workDir;

    /**
     * Running total of queued file sizes, checked in addFileWithFlag.
     */
    public long totalSize;

    public static final String USER_ID_KEY = "user_id";
    public static final String DEVICE_ID_KEY = "device_id";
    public static final String APP_VERSION_KEY = "app_version";
    public static final String NETWORK_KEY = "network";
    public static final String CHANNEL_ID_KEY = "channel_id";
    public static final String APP_PLATFORM_KEY = "app_platform";
    public static final String SCENE_KEY = "scene";
    public static final String SCENE_REASON_KEY = "scene_reason";
    public static final String SCENE_REASON_CODE_KEY = "scene_reason_code";
    public static final String ERROR_MSG_KEY = "error_msg";
    public static final String BOOK_ID_KEY = "book_id";
    public static final String TS_KEY = "ts";
    public static final String MODEL_NUMBER_KEY = "model_number";
    public static final String ANDROID_RELEASE_KEY = "android_release";

    /**
     * @param scene 上报场景
     * @param params 上报时需要的参数 可以为null
     */
    public BaseReport(EventType scene, Map<String, String> params) {
        // Both fields are kept only when both arguments are non-null, so the code that reads scene
        // runs only when params exists.
        if (params != null && scene != null) {
            this.params = params;
            this.scene = scene;
        }
    }

    private void addCommonParams(Map<String, String> params) {
        // A null map means nothing is added; existing values for these keys are overwritten.
        if (params == null) return ;
        params.put(USER_ID_KEY, Account.getInstance().getUserName());
        params.put(DEVICE_ID_KEY, DeviceParams.getUserId(APP.getAppContext()));
        params.put(APP_VERSION_KEY, Device.APP_UPDATE_VERSION);
        params.put(NETWORK_KEY, DeviceInfor.getNetAndApnType(APP.getAppContext()) + "");
        params.put(CHANNEL_ID_KEY, Device.CHANNEL_ID);
        params.put(APP_PLATFORM_KEY, Device.APP_PLATFORM);
        params.put(SCENE_KEY, scene.getCode() + "");
        params.put(MODEL_NUMBER_KEY, DeviceInfor.mModelNumber + "");
        params.put(ANDROID_RELEASE_KEY, Build.VERSION.RELEASE + "");

        //先把book id置为空
        params.put(BOOK_ID_KEY, "");

        //预设TS
        params.put(TS_KEY, System.currentTimeMillis() + "");
    }

    /**
     * 写入上报数据到info.json
     */
    private void writeInfoFile(Map<String, String> reportData) {
        // Depends on workDir, so this runs only after prepareReport has set it.
        if (reportData == null) return ;
        try {
            // scene_message goes into the same map, so it also appears in the params returned by
            // prepareReport.
            reportData.put("scene_message", scene.getMessage());
            String READ_DATA_FILE_NAME = "info.json";
            String dataFile = workDir + File.separator + READ_DATA_FILE_NAME;
            File file = new File(dataFile);
            if (!file.exists()) {
                file.createNewFile();
            }
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, String> entry : reportData.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
            // The JSON text is encoded with the platform default charset via getBytes().
            FILE.writeFile(jsonObject.toString().getBytes(), file.getAbsolutePath());
            // info.json is queued with the delete flag and counts toward MAX_SIZE like any other
            // file.
            addFileWithFlag(file, true);
        } catch (JSONException e) {
            LOG.e("JSONException", e);
        } catch (IOException e) {
            LOG.e("IOException", e);
        }
    }

    public abstract ReportType getReportType();

    /**
     * 子类实现这个方法，可以添加其他需要上传的文件以及上报的数据
     */
    public abstract void collectExtra();

    /**
     * Removes only files queued with true, such as info.json; files added through addFile are left
     * on disk.
     */
    private void deletePendingFiles() {
        if (pendingFiles != null && !pendingFiles.isEmpty()) {
            for (Map.Entry<File, Boolean> entry : pendingFiles.entrySet()) {
                if (entry.getValue()) {
                    entry.getKey().delete();
                }
            }
        }
    }

    /**
     * 将待上传的文件压缩，放置到zipPath指定的路径
     * @return 压缩好的文件对象，失败时为null
     */
    public File buildZip (){
        // With no zip path or no queued files, no archive is attempted and null is returned.
        if (zipPath == null || pendingFiles == null || pendingFiles.isEmpty()){
            return null;
        }

        ZipOutputStream out = null;
        File outFile = null;
        try {
            File firstFile = new File(zipPath);
            outFile = firstFile;
            if (!firstFile.exists()){
                firstFile.createNewFile();
            }

            out = new ZipOutputStream(new FileOutputStream(firstFile));

            Set<Map.Entry<File, Boolean>> entries = pendingFiles.entrySet();
            // Missing files are skipped; a directory's children are stored under its own name,
            // e.g. directory logs holding a.txt becomes entry logs/a.txt.
            for (File file : pendingFiles.keySet()) {
                if (!file.exists()) {
                } else {
                    if (file.isDirectory()) {
                        File[] files = file.listFiles();
                        for (File fileSec : files) {
                            addToZip(out, fileSec, file.getName() + File.separator);
                        }
                    } else {
                        addToZip(out, file, "");
                    }
                }
            }
            // Flagged files are deleted only after finish succeeds, so a failed zip leaves them in
            // place.
            out.finish();
            deletePendingFiles();
        } catch (Exception e) {
            // On any failure the partial archive is deleted and null is returned; the stream is
            // closed in finally either way.
            if (outFile != null) {
                outFile.delete();
                outFile = null;
            }
            LOG.e("compressFile::" + e);
        } finally {
            Util.close(out);
        }
        return outFile;
    }

    public String getReportName() {
        return reportName;
    }

    public String getZipPath() {
        return zipPath;
    }


    /**
     * Recurses into directories, adding each level's name to basePath; files are copied in
     * 1024-byte chunks, and each entry is closed before the next one starts.
     */
    public static void addToZip(ZipOutputStream outputStream, File file, String basePath) throws Exception {

        if (!file.isDirectory()) {
            byte[] buffer = new byte[1024];
            FileInputStream fis = new FileInputStream(file);
            try {
                outputStream.putNextEntry(new ZipEntry(basePath + file.getName()));
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                outputStream.closeEntry();
            } finally {
                fis.close();
            }
        } else {
            File[] files = file.listFiles();
            for (File fileSec : files) {
                addToZip(outputStream, fileSec, basePath + file.getName() + File.separator);
            }
        }
    }

    /**
     * 收集参数和文件，写入info.json并打包
     */
    public final Map<String, String> prepareReport(){
        // workDir and zipPath must be set first, because writeInfoFile and buildZip read them.
        workDir = PATH.getWorkDir() + "report";
        FILE.createDir(workDir);
        // The name is user_deviceid.iz, so each report for the same user and device reuses the
        // same archive path.
        zipPath = workDir + File.separator +  Account.getInstance().getUserName()
                    + "_" + DeviceParams.getUserId(APP.getAppContext()) + EXTENSION;
        addCommonParams(params);
        // collectExtra runs after the common fields, so a subclass can overwrite them, e.g.
        // book_id or ts, and before writeInfoFile, so its params land in info.json.
        collectExtra();
        writeInfoFile(params);
        //构建压缩包
        buildZip();
        // The archive File from buildZip is not kept; the returned map is the same object passed
        // to the constructor, or null.
        return params;
    }

    /**
     * 添加额外的文件 该文件不会被删除
     */
    public void addFile(File file) {
        addFileWithFlag(file, false);
    }

    /**
     * Null or nonexistent files are ignored.
     */
    public void addFileWithFlag(File file, boolean shouldDelete) {
        if (file != null && file.exists()) {
            if (pendingFiles == null) {
                pendingFiles = new ArrayMap<>();
            }
            totalSize += FILE.getFileSize(file);
            // A file that would push the total past MAX_SIZE is not queued and only a debug line
            // is logged; passing a queued file again adds its size again and replaces its flag.
            if (totalSize <= MAX_SIZE) {
                pendingFiles.put(file, shouldDelete);
            } else {
                totalSize -= file.length();
                LOG.d("文件过大...");
            }
        }
    }

    /**
     * Ignored when params is null, which happens when the constructor got a null scene or null
     * params.
     */
    public void putParam(String key, String value) {
        if (params != null) {
            params.put(key, value);
        }
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }


}
