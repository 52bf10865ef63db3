/*
 * Stores each task's JSON record as an encoded file in the backup directory, named from an MD5 of
 * the package name, the current user key and the task id. Reads and writes go through
 * ArchiveExtractor.decode and encode, and the synchronized methods serialize file access on the
 * singleton. refreshTask and setTaskData read a record, rebuild it with one field changed and
 * write it back, while listBackupFiles also removes files left under another user key.
 */
package app.task;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util2.ArchiveExtractor;
import app.util2.PackageUtil;
import app.util2.StringUtil;

import org.json.JSONObject;

public class TaskStore {
    /**
     * Double-checked singleton: volatile makes the constructed instance visible to threads that
     * skip the lock.
     */
    public static volatile TaskStore instance;
    /**
     * Computed once when the class loads, so the app context must be available by then.
     */
    public static final String filePrefix = computeFilePrefix();

    public static String getFilePrefix() {
        return filePrefix;
    }

    public static TaskStore getInstance() {
        if (instance == null) {
            synchronized (TaskStore.class) {
                if (instance == null) {
                    instance = new TaskStore();
                }
            }
        }
        return instance;
    }

    // Returns the current user's task files; task files of other users are deleted.
    public synchronized List<File> listBackupFiles() {
        File bakDir = new File(PATH.getBackupDir());
        String userKey = getUserKey();
        List<File> list = new ArrayList<>();
        if (bakDir.exists()) {
            File[] result = bakDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (!StringUtil.isEmpty(name) && name.startsWith(getFilePrefix())) {
                        if (name.startsWith(getFilePrefix() + userKey)) {
                            return true;
                        }
                        File file = new File(dir.getAbsolutePath() + File.separator + name);
                        list.add(file);
                    }
                    return false;
                }
            });
            int size = list.size();
            for (int i = 0; i < size; i++) {
                File file = list.get(i);
                if (file.exists()) {
                    file.delete();
                }
            }
            list.clear();
            return result == null ? null : Arrays.asList(result);
        }
        return null;
    }

    // A task file that cannot be read or decoded is deleted.
    public synchronized String readTaskFile(String taskId) {
        String content = "";
        File file = new File(getFilePath(taskId));
        BufferedInputStream bufferedInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            if (file.exists()) {
                byte[] buffer = new byte[4096];
                bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                byteArrayOutputStream = new ByteArrayOutputStream();
                while (true) {
                    int read = bufferedInputStream.read(buffer, 0, buffer.length);
                    // Reads until end of stream; an empty file leaves content empty without
                    // decoding.
                    if (read <= 0) {
                        break;
                    }
                    byteArrayOutputStream.write(buffer, 0, read);
                }
                if (byteArrayOutputStream.size() > 0) {
                    // Stored bytes are decoded before being read as UTF-8 text; a decoding error
                    // goes to the catch, which removes the file.
                    byte[] decoded = ArchiveExtractor.decode(byteArrayOutputStream.toByteArray());
                    content = new String(decoded, "UTF-8");
                }
            }
        } catch (Exception e) {
            LOG.e(e);
            if (file.exists()) {
                file.delete();
            }
            content = "";
        } finally {
            FILE.close(bufferedInputStream);
            FILE.close(byteArrayOutputStream);
        }
        return content;
    }

    /**
     * Rewrites the record with the current time as its timestamp, keeping every other field; a
     * record missing task, version, interval, flag or data is left untouched because the exception
     * is swallowed.
     */
    public void refreshTask(String taskId) {
        String content = readTaskFile(taskId);
        if (StringUtil.isEmpty(content)) {
            return;
        }
        try {
            JSONObject saved = new JSONObject(content);
            int task = saved.getInt("task");
            String version = saved.getString("version");
            long interval = saved.getLong("interval");
            String flag = saved.getString("flag");
            String data = saved.getString("data");
            JSONObject refreshed = new JSONObject();
            refreshed.put("task", task);
            refreshed.put("interval", interval);
            refreshed.put("version", version);
            refreshed.put("", System.currentTimeMillis());
            refreshed.put("flag", flag);
            refreshed.put("data", data);
            writeTaskFile(taskId, refreshed.toString());
        } catch (Exception e) {
        }
    }

    public String getTaskData(String taskId) {
        String readTaskFile = readTaskFile(taskId);
        if (StringUtil.isEmpty(readTaskFile)) {
            return "";
        }
        try {
            return new JSONObject(readTaskFile).optString("data", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Replaces only the data field, keeping the stored timestamp or using the current time when
     * there is none; nothing is written if no record exists yet.
     */
    public void setTaskData(String taskId, String data) {
        String content = readTaskFile(taskId);
        if (StringUtil.isEmpty(content)) {
            return;
        }
        try {
            JSONObject saved = new JSONObject(content);
            int task = saved.getInt("task");
            String version = saved.getString("version");
            long interval = saved.getLong("interval");
            long lastTime = saved.optLong("", System.currentTimeMillis());
            String flag = saved.getString("flag");
            JSONObject updated = new JSONObject();
            updated.put("task", task);
            updated.put("interval", interval);
            updated.put("version", version);
            updated.put("", lastTime);
            updated.put("flag", flag);
            updated.put("data", data);
            writeTaskFile(taskId, updated.toString());
        } catch (Exception e) {
        }
    }

    public String getFilePath(String taskId) {
        // Path pieces are joined as text, e.g. backup dir, prefix, user key, then _ and the id;
        // the same id under another user key gives a different file.
        return PATH.getBackupDir() + getFilePrefix() + getUserKey() + "_" + taskId;
    }

    public static final String getUserKey() {
        String userName = Account.getInstance().getUserName();
        // Combines the user name with the device key; with no signed-in name the key is just &
        // followed by the device key.
        return (StringUtil.isEmpty(userName) ? "" : userName) + "&" + Device.deviceKey;
    }

    public synchronized void writeTaskFile(String taskId, String content) {
        // Empty content is never written, so a failed toJson leaves the previous file in place.
        if (StringUtil.isEmpty(content)) {
            return;
        }
        File file = new File(getFilePath(taskId));
        BufferedOutputStream bufferedOutputStream = null;
        try {
            // Content is encoded before the old file is removed, but any failure, including one in
            // encoding, ends in the catch, which deletes the file.
            byte[] bytes = ArchiveExtractor.encode(content.getBytes("UTF-8"));
            if (file.exists()) {
                file.delete();
            }
            // The file is written only if createNewFile succeeds; otherwise nothing is written and
            // nothing is logged.
            if (file.createNewFile()) {
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                bufferedOutputStream.write(bytes);
            }
        } catch (Exception e) {
            LOG.e(e);
            if (file.exists()) {
                file.delete();
            }
        } finally {
            FILE.close(bufferedOutputStream);
        }
    }

    public static final String computeFilePrefix() {
        return MD5.getMD5(PackageUtil.getPackageName(APP.getAppContext()));
    }

    /**
     * Returns true when the file is gone afterwards, either already absent or deleted now.
     */
    public boolean deleteTaskFile(String taskId) {
        File file = new File(getInstance().getFilePath(taskId));
        if (!file.exists() || file.delete()) {
            return true;
        }
        return false;
    }
}
