/*
 * Renames the PluginInfoCallback hooks: onResult delegates to onParsed and onError to onFailure,
 * so subclasses override the new names and keep the same threads and order.
 */
package app.idea;

/**
 * PluginInfoCallback 的另一种写法：onParsed 对应 onResult，onFailure 对应 onError
 */
public abstract class RequestCallback<T> extends PluginInfoCallback<T> {

    public PluginInfoResult<T> onParsed(PluginInfoResult<T> result) {
        return result;
    }

    public abstract void onFailure(int code, String message);

    @Override
    public PluginInfoResult onResult(PluginInfoResult<T> result) {
        return onParsed(result);
    }

    @Override
    public void onError(int code, String message) {
        onFailure(code, message);
    }
}
