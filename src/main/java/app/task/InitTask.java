/*
 * Builds and posts the startup request that asks the server which synchronized tasks need new
 * data, then turns each returned entry into a SyncTask for TaskManager. execute calls
 * buildTaskIds, which reads the current user's stored task files through TaskStore, keeps the
 * records findStaleTask reports, adds DrmChecker's extra ids and joins the lists in
 * buildRequestBody. The HTTP listener parses the response with parseTaskObject, which either
 * refreshes a stored record whose version already matches or returns a new task. The listener also
 * records the offset between a reported server date and the device clock.
 */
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

/**
 * An InitTask is itself a SyncTask; its execute replaces the save-or-fetch logic with the startup
 * request, so run still executes it under the task lock when one is set.
 */
public class InitTask extends SyncTask {
    /**
     * Created in execute only when there is a body to send; it stays null otherwise, and the final
     * post is skipped in that case too.
     */
    public HttpRequest httpClient;
    /**
     * Appended after the built body in execute; string concatenation in getExtraParam turns a null
     * value into the text null.
     */
    public String extraParam;

    public InitTask(int taskId, String extraParam) {
        super(taskId);
        this.extraParam = extraParam;
        // Sets flagged, one of the two conditions isDue checks.
        flagged = true;
    }

    /**
     * Static bridge the response listener uses to reach the private parseTaskObject of this
     * instance; returns null when no new task is needed.
     */
    public static SyncTask parseTask(InitTask task, JSONObject object) {
        return task.parseTaskObject(object);
    }

    // Builds the request body listing the task ids and versions that need to be requested.
    private String buildTaskIds() {
        // Listing also deletes files left under other user keys, so only the current user's
        // records are counted; a missing backup directory yields null and a size of 0.
        List<File> backupFiles = TaskStore.getInstance().listBackupFiles();
        int size = backupFiles == null ? 0 : backupFiles.size();
        LOG.I("LOG", "FileList:" + size);
        String forcedTaskIds = getForcedTaskIds();
        // A non-empty forced list takes precedence over everything else and is returned as the
        // whole body.
        if (!StringUtil.isEmpty(forcedTaskIds)) {
            LOG.I("LOG", "force:" + forcedTaskIds);
            return forcedTaskIds;
        } else if (size == 0) {
            LOG.I("LOG", "initTaskIds");
            return DrmChecker.getInitTaskIds();
        } else {
            StringBuilder taskIds = new StringBuilder();
            StringBuilder versions = new StringBuilder();
            int i = 0;
            while (i < size) {
                // The task id is taken as the second underscore-separated part of the file name;
                // getFilePath names files prefix, user key, underscore, task id, so this holds
                // when the prefix and user key contain no underscore.
                String[] split = backupFiles.get(i).getName().split("_");
                if (!(split == null || split.length < 2)) {
                    String taskIdStr = split[1];
                    // findStaleTask receives the decoded file content and returns id and version
                    // only for records that need a server refresh; records it cannot parse are
                    // deleted there.
                    String[] staleTask = findStaleTask(TaskStore.getInstance().readTaskFile(taskIdStr), taskIdStr);
                    if (!(staleTask == null || staleTask.length <= 1)) {
                        taskIds.append(staleTask[0]).append(",");
                        // Each id gets exactly one version entry, so the two lists stay aligned by
                        // position; a null or empty version leaves an empty slot between commas.
                        versions.append(StringUtil.isEmpty(staleTask[1]) ? "" : staleTask[1]).append(",");
                    }
                }
                i++;
            }
            // Extra ids are always requested, each sent with version 0.
            Integer[] extraTaskIds = DrmChecker.getExtraTaskIds();
            int extraCount = extraTaskIds == null ? 0 : extraTaskIds.length;
            for (int j = 0; j < extraCount; j++) {
                taskIds.append(extraTaskIds[j]).append(",");
                versions.append("0").append(",");
            }
            int taskIdsLength = taskIds.length();
            int versionsLength = versions.length();
            // Both lists grow together, so they are either both empty or both non-empty; when
            // empty the method returns an empty string and execute sends nothing.
            if (taskIdsLength != 0) {
                if (versionsLength != 0) {
                    // Drops the trailing comma from each list, e.g. 3,5, becomes 3,5 and 2,0,
                    // becomes 2,0.
                    taskIds.deleteCharAt(taskIdsLength - 1);
                    versions.deleteCharAt(versionsLength - 1);
                    String pluginData = null;
                    try {
                        // Plugin version data is attached only when the joined id text contains
                        // 17; this is a text search over the comma-separated list.
                        if (taskIds.indexOf(String.valueOf(17)) >= 0) {
                            // Merges default and installed plugin versions, keeping the higher
                            // number per plugin id: default 1.0 with installed 1.5 gives 1.5,
                            // default 2.0 with installed 1.5 keeps 2.0.
                            HashMap<String, Double> versionMap = new HashMap<>();
                            ConcurrentHashMap<String, PluginConfig> installedPlugin = PluginManager.getInstalledPlugin();
                            HashMap<String, Double> defaultPlugin = PluginManager.getDefaultPlugin();
                            if (defaultPlugin != null) {
                                versionMap.putAll(defaultPlugin);
                            }
                            if (installedPlugin != null) {
                                for (String pluginId : installedPlugin.keySet()) {
                                    Double installedVersion = installedPlugin.get(pluginId).getVersionNumber();
                                    if (versionMap.containsKey(pluginId)) {
                                        if (versionMap.get(pluginId).doubleValue() < installedVersion.doubleValue()) {
                                            versionMap.put(pluginId, installedVersion);
                                        }
                                    } else {
                                        versionMap.put(pluginId, installedVersion);
                                    }
                                }
                            }
                            // Plugins in the force-update map are removed from the merged map, so
                            // no version is sent for them.
                            HashMap<String, Double> collectForceUpdateMap = PluginUpdater.getInstance().collectForceUpdateMap();
                            if (collectForceUpdateMap != null) {
                                for (String pluginId : collectForceUpdateMap.keySet()) {
                                    if (versionMap.containsKey(pluginId)) {
                                        versionMap.remove(pluginId);
                                    }
                                }
                            }
                            // Produces an object keyed by 17 whose value is an array with one
                            // object per plugin holding its id and version, serialized into
                            // pluginData.
                            JSONObject pluginVersions = new JSONObject();
                            JSONArray plugins = new JSONArray();
                            for (String pluginId : versionMap.keySet()) {
                                JSONObject plugin = new JSONObject();
                                try {
                                    plugin.put("", pluginId);
                                    plugin.put("version", versionMap.get(pluginId));
                                } catch (JSONException e) {
                                    LOG.e(e);
                                }
                                plugins.put(plugin);
                            }
                            pluginVersions.put(String.valueOf(17), plugins);
                            pluginData = pluginVersions.toString();
                        }
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                    return buildRequestBody(taskIds.toString(), versions.toString(), pluginData);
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
            // An empty result means there is nothing to request; bytes stays null and no HTTP call
            // is made.
            String taskIds = buildTaskIds();
            if (StringUtil.isEmpty(taskIds)) {
                bytes = null;
            } else {
                // The extra parameter text is appended directly to the form-style body built by
                // buildRequestBody.
                String body = taskIds + getExtraParam();
                LOG.I("LOG", "Execute:" + body);
                this.httpClient = new HttpRequest();
                // The listener is installed before the post at the end of execute, so every
                // callback of this request reaches it.
                this.httpClient.setListener(new HttpEventListener() {
                    @Override
                    public void onHttpEvent(AbstractHttpRequest httpRequest, int event, Object data) {
                        // Event 6 delivers the response bytes: TaskManager is marked initialized
                        // first, even if parsing then fails, and each entry of the data array is
                        // parsed and any new task queued.
                        if (event == 6) {
                            try {
                                TaskManager.getInstance().setInitialized(true);
                                String response = new String((byte[]) data, "UTF-8");
                                JSONObject json = new JSONObject(response);
                                LOG.I("LOG", "result:" + response);
                                JSONArray tasks = json.optJSONArray("data");
                                // A missing data array counts as zero entries, leaving TaskManager
                                // initialized with no tasks added.
                                int length = tasks == null ? 0 : tasks.length();
                                for (int i = 0; i < length; i++) {
                                    // Entries whose version matches the stored file return null,
                                    // having already been refreshed and passed to
                                    // TaskManager.updateTaskData inside parseTaskObject.
                                    SyncTask task = InitTask.parseTask(InitTask.this, tasks.getJSONObject(i));
                                    if (task != null) {
                                        TaskManager.getInstance().addTask(task);
                                    }
                                }
                            } catch (Exception e) {
                                LOG.e(e);
                            }
                        } else if (event == 10) {
                            Map map = (Map) data;
                            if (map != null && !map.isEmpty()) {
                                String date = (String) map.get("date");
                                if (!StringUtil.isEmpty(date)) {
                                    try {
                                        // The Date(String) parser throws on text it cannot read;
                                        // the Throwable catch then keeps the previous offset.
                                        long time = new Date(date).getTime();
                                        NetConfig.serverTimeOffset = time - System.currentTimeMillis();
                                        SPHelperTemp.getInstance().setLong("ServerDateLen", NetConfig.serverTimeOffset);
                                        LOG.I("LOG", "time:" + time);
                                    } catch (Throwable t) {
                                        LOG.e(t);
                                    }
                                }
                            }
                        } else if (event == 0) {
                            // For event 0 only the initialization check is triggered; its result
                            // is not used here.
                            TaskManager.getInstance().checkInitialized();
                        }
                    }
                });
                bytes = body.getBytes("UTF-8");
            }
        } catch (Exception e) {
            LOG.e(e);
            bytes = null;
        }
        // Posting is skipped when there is no body, which is also the case whenever httpClient was
        // not created.
        if (bytes != null && bytes.length != 0) {
            StringBuilder sb = new StringBuilder(URL.URL_INIT_MSG_TASK);
            String packageName = APP.getAppContext().getPackageName();
            if (packageName != null) {
                // The app package name is sent as a query parameter before URL.appendURLParam adds
                // its own parameters.
                sb.append("?package=" + packageName);
            } else {
                sb.append("?package=");
            }
            this.httpClient.postRawNoCompress(URL.appendURLParam(sb.toString()), bytes);
        }
    }

    /**
     * Returns null for a null entry, for an entry whose stored copy has the same version, or on
     * any parse error; otherwise a new SyncTask configured from the entry's fields.
     */
    private SyncTask parseTaskObject(JSONObject task) {
        int taskId;
        if (task == null) {
            return null;
        }
        try {
            // Missing fields fall back to defaults, so an entry without task or interval becomes
            // task 0 with interval 0.
            taskId = task.optInt("task", 0);
            long interval = task.optInt("interval", 0);
            String version = task.optString("version", "");
            boolean flagged = task.optString("flag", "").equalsIgnoreCase("");
            long lastTime = task.optLong("", 0);
            String data = task.optString("data", "");
            // The route field becomes the task state, choosing STATE_SAVE or STATE_FETCH in
            // SyncTask.execute; any other value makes execute do nothing.
            int state = task.optInt("route", 0);
            String savedJson = TaskStore.getInstance().readTaskFile(String.valueOf(taskId));
            if (!StringUtil.isBlank(savedJson)) {
                JSONObject saved = new JSONObject(savedJson);
                String savedVersion = saved.optString("version", "");
                String savedData = saved.optString("data", "");
                LOG.I("LOG", "TaskId:" + taskId + " Version:" + savedVersion + " equalsIgnoreCase:" + savedVersion.equalsIgnoreCase(version));
                // Versions are compared ignoring case, so 1.0A and 1.0a count as the same version.
                if (savedVersion.equalsIgnoreCase(version)) {
                    // On a match the stored record only gets a new timestamp, and TaskManager
                    // receives both the saved data and the data from the response.
                    TaskStore.getInstance().refreshTask(String.valueOf(taskId));
                    TaskManager.getInstance().updateTaskData(taskId, version, TaskStore.getInstance().getFilePath(String.valueOf(taskId)), savedData, data);
                    return null;
                }
            }
            // A differing or absent stored record yields a fresh task; its own saveState later
            // overwrites the file with the new version.
            SyncTask syncTask = new SyncTask(taskId);
            syncTask.configure(lastTime, interval, flagged, version, data, state);
            return syncTask;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /**
     * Returns id and version as a two-element array when the stored record needs requesting, or
     * null when it does not; records missing task, version, interval or flag, or failing to parse,
     * are deleted and count as not needed.
     */
    private String[] findStaleTask(String encodedJson, String taskIdStr) {
        String[] staleTask;
        try {
            JSONObject json = new JSONObject(encodedJson);
            int taskId = json.getInt("task");
            String version = json.getString("version");
            long interval = json.getLong("interval");
            // A record without a timestamp is treated as written just now, so the elapsed time is
            // near zero and it is not due by time.
            long lastTime = json.optLong("", System.currentTimeMillis());
            String flag = json.getString("flag");
            long currentTimeMillis = System.currentTimeMillis();
            // Reported when the interval is positive, more than interval seconds have passed and
            // the flag matches, or when DrmChecker marks the id as required and TaskManager is not
            // yet initialized; e.g. interval 60 with 100 s elapsed gives 100000 > 60000.
            if ((interval <= 0 || currentTimeMillis - lastTime <= interval * 1000 || !flag.equalsIgnoreCase("")) && (!DrmChecker.isRequiredTask(taskId) || TaskManager.getInstance().checkInitialized())) {
                staleTask = null;
            } else {
                staleTask = new String[2];
                staleTask[0] = String.valueOf(taskId);
                staleTask[1] = version;
            }
            return staleTask;
        } catch (Exception e) {
            TaskStore.getInstance().deleteTaskFile(taskIdStr);
            return null;
        }
    }

    /**
     * Returns empty when either list is empty; otherwise e.g. ids 3,5 and versions 2,0 give
     * tasks=3,5&versions=2,0, with &data= and the plugin JSON appended when present.
     */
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
