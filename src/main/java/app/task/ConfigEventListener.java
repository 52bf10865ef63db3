package app.task;

/**
 * 收听服务端下发的配置任务(见 task.TaskManager), 在主线程回调。what 为任务 id。
 */
public interface ConfigEventListener {

    /**
     * 任务版本未变: 本地已存数据 oldVal 与服务端这次带回的 newVal
     */
    void onConfigEvent(int what, String tag, String cid, String oldVal, String newVal);

    /**
     * 任务到期执行: interval 为间隔(秒), version 为版本, filePath 为任务文件路径, data 为任务数据
     */
    void onMessageEvent(int what, int interval, String version, String filePath, String data);
}
