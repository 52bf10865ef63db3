/*
 * Callback of a JsonPostRequest: onResult may change or drop (by returning null) the parsed result
 * before onSuccess, and onHttpEvent receives every raw event but does nothing by default.
 */
package app.idea;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;

/**
 * JsonPostRequest 的回调：onResult 在网络线程，解析完成后调用（可在此入库）；onSuccess/onError 在主线程
 */
public abstract class PluginInfoCallback<T> implements HttpEventListener {

    public PluginInfoResult onResult(PluginInfoResult<T> result) {
        return result;
    }

    public abstract void onSuccess(PluginInfoResult<T> result);

    public abstract void onError(int code, String message);

    @Override
    public void onHttpEvent(AbstractHttpRequest request, int event, Object data) {
    }
}
