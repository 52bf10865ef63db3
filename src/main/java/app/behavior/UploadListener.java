package app.behavior;

/**
 * 上传结果回调. 返回 true 表示已自行处理, 上传器不再安排下一次上传/重试.
 */
public interface UploadListener {
    boolean onUploadSuccess();

    boolean onUploadFail();
}
