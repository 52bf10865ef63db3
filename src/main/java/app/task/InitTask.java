package app.task;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.http.NetConfig;
import app.plugin2.PluginUpdater;
import app.plugin3.PluginConfig;
import app.util2.StringUtil;
import task.TaskManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitTask extends SyncTask {
    public HttpRequest httpClient;
    public String extraParam;

    public InitTask(int taskId, String extraParam) {
        super(taskId);
        this.extraParam = extraParam;
        flagged = true;
    }

    public static SyncTask parseTask(InitTask task, JSONObject object) {
        return task.parseTaskObject(object);
    }

    // Builds the request body listing the task ids and versions that need to be requested.
    private String buildTaskIds() {
        List<File> listBackupFiles = TaskStore.getInstance().listBackupFiles();
        int size = listBackupFiles == null ? 0 : listBackupFiles.size();
        LOG.I("LOG", "FileList:" + size);
        String forcedTaskIds = getForcedTaskIds();
        if (!StringUtil.isEmpty(forcedTaskIds)) {
            LOG.I("LOG", "force:" + forcedTaskIds);
            return forcedTaskIds;
        } else if (size == 0) {
            LOG.I("LOG", "initTaskIds");
            return DrmChecker.getInitTaskIds();
        } else {
            StringBuilder sb = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            int i = 0;
            while (i < size) {
                String[] split = listBackupFiles.get(i).getName().split("_");
                if (!(split == null || split.length < 2)) {
                    TaskStore instance = TaskStore.getInstance();
                    String str = split[1];
                    String[] findStaleTask = findStaleTask(instance.readTaskFile(str), str);
                    if (!(findStaleTask == null || findStaleTask.length <= 1)) {
                        sb.append(findStaleTask[0]).append(",");
                        sb2.append(StringUtil.isEmpty(findStaleTask[1]) ? "" : findStaleTask[1]).append(",");
                    }
                }
                i++;
            }
            Integer[] e = DrmChecker.getExtraTaskIds();
            int length = e == null ? 0 : e.length;
            for (int i2 = 0; i2 < length; i2++) {
                sb.append(e[i2]).append(",");
                sb2.append("0").append(",");
            }
            int length2 = sb.length();
            int length3 = sb2.length();
            if (length2 != 0) {
                if (length3 != 0) {
                    sb.deleteCharAt(length2 - 1);
                    sb2.deleteCharAt(length3 - 1);
                    String str2 = null;
                    try {
                        if (sb.indexOf(String.valueOf(17)) >= 0) {
                            HashMap<String, Double> hashMap = new HashMap<>();
                            ConcurrentHashMap<String, PluginConfig> installedPlugin = PluginManager.getInstalledPlugin();
                            HashMap<String, Double> defaultPlugin = PluginManager.getDefaultPlugin();
                            if (defaultPlugin != null) {
                                hashMap.putAll(defaultPlugin);
                            }
                            if (installedPlugin != null) {
                                for (String str3 : installedPlugin.keySet()) {
                                    Double b = installedPlugin.get(str3).getVersionNumber();
                                    if (hashMap.containsKey(str3)) {
                                        if (hashMap.get(str3).doubleValue() < b.doubleValue()) {
                                            hashMap.put(str3, b);
                                        }
                                    } else {
                                        hashMap.put(str3, b);
                                    }
                                }
                            }
                            HashMap<String, Double> collectForceUpdateMap = PluginUpdater.getInstance().collectForceUpdateMap();
                            if (collectForceUpdateMap != null) {
                                for (String str4 : collectForceUpdateMap.keySet()) {
                                    if (hashMap.containsKey(str4)) {
                                        hashMap.remove(str4);
                                    }
                                }
                            }
                            JSONObject jSONObject = new JSONObject();
                            JSONArray jSONArray = new JSONArray();
                            for (String str5 : hashMap.keySet()) {
                                JSONObject jSONObject2 = new JSONObject();
                                try {
                                    jSONObject2.put("", str5);
                                    jSONObject2.put("version", hashMap.get(str5));
                                } catch (JSONException e2) {
                                    LOG.e(e2);
                                }
                                jSONArray.put(jSONObject2);
                            }
                            jSONObject.put(String.valueOf(17), jSONArray);
                            str2 = jSONObject.toString();
                        }
                    } catch (Exception e3) {
                        LOG.e(e3);
                    }
                    return buildRequestBody(sb.toString(), sb2.toString(), str2);
                }
            }
            return "";
        }
    }

    private String getExtraParam() {
        return "" + extraParam;
    }

    @Override
    public void execute() {
        byte[] bytes;
        try {
            String buildTaskIds = buildTaskIds();
            if (StringUtil.isEmpty(buildTaskIds)) {
                bytes = null;
            } else {
                String str2 = buildTaskIds + getExtraParam();
                LOG.I("LOG", "Execute:" + str2);
                this.httpClient = new HttpRequest();
                this.httpClient.setListener(new HttpEventListener() {
                    @Override
                    public void onHttpEvent(AbstractHttpRequest httpRequest, int i, Object obj) {
                        if (i == 6) {
                            try {
                                TaskManager.getInstance().setInitialized(true);
                                String str = new String((byte[]) obj, "UTF-8");
                                JSONObject jSONObject = new JSONObject(str);
                                LOG.I("LOG", "result:" + str);
                                JSONArray optJSONArray = jSONObject.optJSONArray("data");
                                int length = optJSONArray == null ? 0 : optJSONArray.length();
                                for (int i2 = 0; i2 < length; i2++) {
                                    SyncTask parseTask = InitTask.parseTask(InitTask.this, optJSONArray.getJSONObject(i2));
                                    if (parseTask != null) {
                                        TaskManager.getInstance().addTask(parseTask);
                                    }
                                }
                            } catch (Exception e) {
                                LOG.e(e);
                            }
                        } else if (i == 10) {
                            Map map = (Map) obj;
                            if (map != null && !map.isEmpty()) {
                                String str2 = (String) map.get("date");
                                if (!StringUtil.isEmpty(str2)) {
                                    try {
                                        long time = new Date(str2).getTime();
                                        NetConfig.serverTimeOffset = time - System.currentTimeMillis();
                                        SPHelperTemp.getInstance().setLong("ServerDateLen", NetConfig.serverTimeOffset);
                                        LOG.I("LOG", "time:" + time);
                                    } catch (Throwable th) {
                                        LOG.e(th);
                                    }
                                }
                            }
                        } else if (i == 0) {
                            TaskManager.getInstance().checkInitialized();
                        }
                    }
                });
                bytes = str2.getBytes("UTF-8");
            }
        } catch (Exception e) {
            LOG.e(e);
            bytes = null;
        }
        if (bytes != null && bytes.length != 0) {
            StringBuilder sb = new StringBuilder(URL.URL_INIT_MSG_TASK);
            String packageName = APP.getAppContext().getPackageName();
            if (packageName != null) {
                sb.append("?package=" + packageName);
            } else {
                sb.append("?package=");
            }
            this.httpClient.postRawNoCompress(URL.appendURLParam(sb.toString()), bytes);
        }
    }

    private SyncTask parseTaskObject(JSONObject task) {
        int taskId;
        if (task == null) {
            return null;
        }
        try {
            taskId = task.optInt("task", 0);
            long optInt = (long) task.optInt("interval", 0);
            String optString = task.optString("version", "");
            boolean equalsIgnoreCase = task.optString("flag", "").equalsIgnoreCase("");
            long optLong = task.optLong("", 0);
            String optString2 = task.optString("data", "");
            int optInt2 = task.optInt("route", 0);
            String readTaskFile = TaskStore.getInstance().readTaskFile(String.valueOf(taskId));
            if (!StringUtil.isBlank(readTaskFile)) {
                JSONObject jSONObject = new JSONObject(readTaskFile);
                String optString3 = jSONObject.optString("version", "");
                String optString4 = jSONObject.optString("data", "");
                LOG.I("LOG", "TaskId:" + taskId + " Version:" + optString3 + " equalsIgnoreCase:" + optString3.equalsIgnoreCase(optString));
                if (optString3.equalsIgnoreCase(optString)) {
                    TaskStore.getInstance().refreshTask(String.valueOf(taskId));
                    TaskManager.getInstance().updateTaskData(taskId, optString, TaskStore.getInstance().getFilePath(String.valueOf(taskId)), optString4, optString2);
                    return null;
                }
            }
            SyncTask syncTask = new SyncTask(taskId);
            syncTask.configure(optLong, optInt, equalsIgnoreCase, optString, optString2, optInt2);
            return syncTask;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    private String[] findStaleTask(String encodedJson, String taskIdStr) {
        String[] strArr;
        try {
            JSONObject jSONObject = new JSONObject(encodedJson);
            int i = jSONObject.getInt("task");
            String string = jSONObject.getString("version");
            long j = jSONObject.getLong("interval");
            long optLong = jSONObject.optLong("", System.currentTimeMillis());
            String string2 = jSONObject.getString("flag");
            long currentTimeMillis = System.currentTimeMillis();
            if ((j <= 0 || currentTimeMillis - optLong <= j * 1000 || !string2.equalsIgnoreCase("")) && (!DrmChecker.isRequiredTask(i) || TaskManager.getInstance().checkInitialized())) {
                strArr = null;
            } else {
                strArr = new String[2];
                strArr[0] = String.valueOf(i);
                strArr[1] = string;
            }
            return strArr;
        } catch (Exception e) {
            TaskStore.getInstance().deleteTaskFile(taskIdStr);
            return null;
        }
    }

    private String buildRequestBody(String taskIds, String versions, String extra) {
        if (StringUtil.isEmpty(taskIds) || StringUtil.isEmpty(versions)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("tasks=" + taskIds);
        sb.append("&versions=" + versions);
        if (!TextUtils.isEmpty(extra)) {
            sb.append("&data=" + extra);
        }
        return sb.toString();
    }

    private String getForcedTaskIds() {
        return "";
    }
}
