/*
 * Listener of a JsonPostRequest built from default chains: onProcess forwards to onResponse,
 * onSuccess to onComplete and onFail to onError, so a subclass overrides whichever name it uses.
 */
package app.idea;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;

/**
 * JsonPostRequest 的回调（Response2 形式）。网络线程先调 onProcess（默认转 onResponse），
 * 主线程再调 onSuccess（默认转 onComplete）；失败调 onFail（默认转 onError）。
 */
public abstract class RequestListener<T> implements HttpEventListener {

    public Response2<T> onProcess(Response2<T> response) {
        return onResponse(response);
    }

    public Response2<T> onResponse(Response2<T> response) {
        // Returning null from an override stops onSuccess from being posted.
        return response;
    }

    public void onSuccess(Response2<T> response) {
        onComplete(response);
    }

    public void onComplete(Response2<T> response) {
    }

    public void onFail(int code, String message) {
        onError(code, message);
    }

    public void onError(int code, String message) {
    }

    @Override
    public void onHttpEvent(AbstractHttpRequest request, int event, Object data) {
    }
}
