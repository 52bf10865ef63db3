package app.behavior;

/**
 * 行为日志打包上传的参数. netTypeFilter 与 MAX_KEEP_DAYS 随服务端配置更新 (BEvent.updateConfig).
 */
public class BackupTask {
    /** 允许上传的网络类型, 逗号分隔; "-1" 表示不限 */
    public static volatile String netTypeFilter = "-1";
    /** 日志文件保留天数 */
    public static volatile int MAX_KEEP_DAYS = 7;
    /** 一次打包的日志总大小上限 */
    public static final long MAX_UPLOAD_SIZE = 1024 * 1024;
    /** 一次上传成功后, 下一批的延时(ms) */
    public static final long UPLOAD_DELAY = 10 * 1000;
    /** 日志按明文行写入 (BEvent), 打包时直接读原文件 */
    public static final boolean READ_RAW_LOG = true;
}
