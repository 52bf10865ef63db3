/*
 * Callback contract that reports an action's success, failure or cancellation, each with a
 * payload.
 */
package app.callback;

/**
 * 操作回调接口
 */
public interface ActionCallback<T> {
    void onActionSuccess(T t);

    void onActionFailed(T t);

    void onActionCancel(T t);
}
