package app.action;

/**
 * 一次异步操作(计费、下载、拉取列表)的结果。result 为该操作的数据, 失败或取消时可能为 null。
 */
public interface ActionCallback<T> {
    void onActionSuccess(T result);

    void onActionFailed(T result);

    void onActionCancel(T result);
}
