package app.logupload;

/**
 * 一类日志的上传设置, 交给 LogUploadTask 执行
 */
public interface LogUploader {

    /**
     * @param topic       上报 topic
     * @param url         上传地址
     * @param maxSize     一次上传的最大长度(KB), 0 不限
     * @param uploadTime  启动后延迟多久上传(秒)
     * @param logDir      日志目录
     * @param reserveDays 日志保留天数, 0 不限
     */
    void init(String topic, String url, int maxSize, int uploadTime, String logDir, int reserveDays);

    String getTopic();

    String getUrl();

    int getMaxSize();

    int getUploadTime();

    String getLogDir();

    int getReserveDays();
}
