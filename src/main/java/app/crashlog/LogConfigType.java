package app.crashlog;

/**
 * 服务端 master 配置里各条目的 typeCode
 */
public class LogConfigType {
    /** 崩溃日志上传配置 */
    public static final String TYPE_CRASH_LOG = "crashLog";
}
