/*
 * An HttpRequest that is its own listener. Every http event first goes raw to both callbacks; then
 * event 5 text is parsed as a code/msg/body envelope, and events 0 and 11 become failures with
 * CODE_NET_ERROR. Parsing and the onResult/onProcess hooks run on the thread that delivered the
 * event, while onSuccess, onError and onFail are posted to the main looper. Subclasses supply
 * parse() for the body, and a PluginInfoCallback (or RequestCallback) and a RequestListener can be
 * set together, each getting its own result object.
 */
package app.idea;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

/**
 * 请求服务端 json 接口。应答形如 {"code":0,"msg":"","body":...}：code 为 0 时 body 交给 parse，
 * 否则以 code/msg 回调失败。
 */
public abstract class JsonPostRequest<T> extends HttpRequest implements HttpEventListener {

    public static final int CODE_NET_ERROR = -1;
    public static final int CODE_PARSE_ERROR = -2;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public PluginInfoCallback<T> mCallback;
    public RequestListener<T> mRequestListener;

    public JsonPostRequest() {
        // Registers this object as the base request's listener, so that all events, including
        // those forwarded by a CacheWriter, arrive at onHttpEvent.
        super.setListener(this);
    }

    /**
     * 解析应答中的 body
     */
    public abstract T parse(String body) throws Exception;

    public void setCallback(PluginInfoCallback<T> callback) {
        mCallback = callback;
    }

    /**
     * Writes the same field as setCallback, so only one PluginInfoCallback is kept and the later
     * call wins.
     */
    public void setListener(RequestCallback<T> callback) {
        mCallback = callback;
    }

    public void setListener(RequestListener<T> listener) {
        mRequestListener = listener;
    }

    public void setRequestListener(RequestListener<T> listener) {
        mRequestListener = listener;
    }

    @Override
    public void onHttpEvent(AbstractHttpRequest request, int event, Object data) {
        if (mCallback != null) mCallback.onHttpEvent(request, event, data);
        if (mRequestListener != null) mRequestListener.onHttpEvent(request, event, data);
        // Network errors and non-2xx statuses both map to CODE_NET_ERROR, with the payload's
        // string form as the message.
        if (event == 0 || event == 11) {
            deliverError(CODE_NET_ERROR, data == null ? "" : String.valueOf(data));
        } else if (event == 5) {
            onResponse(String.valueOf(data));
        }
    }

    private void onResponse(String text) {
        int code;
        String msg;
        T data;
        try {
            JSONObject json = new JSONObject(text);
            // A missing code counts as CODE_PARSE_ERROR (-2), so {"msg":"x"} fails with -2 and
            // "x"; text that is not JSON goes to the catch instead.
            code = json.optInt("code", CODE_PARSE_ERROR);
            msg = json.optString("msg");
            if (code != 0) {
                deliverError(code, msg);
                return;
            }
            Object body = json.opt("body");
            // A missing or JSON null body gives null data without calling parse; otherwise the
            // body's JSON text, e.g. [1,2], is handed to parse.
            data = body == null || body == JSONObject.NULL ? null : parse(body.toString());
        } catch (Exception e) {
            LOG.e(e);
            deliverError(CODE_PARSE_ERROR, e.getMessage());
            return;
        }
        // The hooks run here on the delivering thread; when onResult or onProcess returns null, no
        // success call is posted to the main thread.
        if (mCallback != null) {
            PluginInfoResult<T> result = new PluginInfoResult<T>();
            result.code = code;
            result.msg = msg;
            result.data = data;
            // Held in finals, so the posted runnable uses the callback present at this moment even
            // if a setter replaces it later.
            final PluginInfoCallback<T> callback = mCallback;
            final PluginInfoResult<T> processed = callback.onResult(result);
            if (processed != null) MAIN.post(() -> callback.onSuccess(processed));
        }
        if (mRequestListener != null) {
            Response2<T> response = new Response2<T>();
            response.code = code;
            response.msg = msg;
            response.data = data;
            final RequestListener<T> listener = mRequestListener;
            final Response2<T> processed = listener.onProcess(response);
            if (processed != null) MAIN.post(() -> listener.onSuccess(processed));
        }
    }

    private void deliverError(final int code, final String msg) {
        // Read now rather than inside the runnable, so a later setter call cannot redirect this
        // failure.
        final PluginInfoCallback<T> callback = mCallback;
        final RequestListener<T> listener = mRequestListener;
        MAIN.post(() -> {
            if (callback != null) callback.onError(code, msg);
            if (listener != null) listener.onFail(code, msg);
        });
    }
}
