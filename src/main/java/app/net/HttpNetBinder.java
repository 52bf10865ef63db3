/*
 * Adapts the app's HTTP request classes to INetBinder. Each request method builds a request and
 * wraps the caller's IHttpListener, so that payloads of message types 4, 11 and 7 reach it as
 * DATA_ON_RECV, DATA_ON_ERR_STATUS and DATA_ON_FILE beans. It then starts the request and returns
 * the request's hashCode as its id. The id goes into requestMap, where cancelHttpChannel can later
 * find and cancel the request. transactObject and transact return null.
 */
package app.net;

import android.os.Bundle;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.net.IHttpListener;
import com.torbedor.iReader.module.idriver.net.INetBinder;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_ERR_STATUS;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_FILE;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_RECV;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import account.login.BaseLoginRequest;

import app.http.AbstractHttpRequest;
import app.http.ChannelRequest;
import app.http.DownloadEventListener;
import app.http.DownloadInfo2;
import app.http.ErrorResult;
import app.http.FormRequest;
import app.http.HttpEventListener;
import app.http.HttpProgress;
import app.http.HttpRequest;

public class HttpNetBinder implements INetBinder {
    /**
     * Weak references let a request be collected once nothing else holds it, after which
     * cancelling its id finds nothing. In the code shown, entries are removed only by
     * cancelHttpChannel.
     */
    public ConcurrentHashMap<Integer, WeakReference<AbstractHttpRequest>> requestMap = new ConcurrentHashMap<>();

    @Override
    public Object transactObject(int what, Object vars, Callback ack) {
        return null;
    }

    @Override
    public Bundle transact(Bundle data, Callback ack) {
        return null;
    }

    @Override
    public void addSignParam(Map<String, String> params) {
        BaseLoginRequest.signParams(params);
    }

    @Override
    public String appendURLParamNoSign(String url) {
        return URL.appendURLParamNoSign(url);
    }

    @Override
    public void cancelHttpChannel(int threadId) {
        // Removing first drops the id whether or not the request is still alive; an unknown id or
        // a cleared reference does nothing.
        WeakReference<AbstractHttpRequest> reference = requestMap.remove(threadId);
        AbstractHttpRequest request = reference != null ? reference.get() : null;
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public String getPhpBaseUrl() {
        return URL.URL_BASE_PHP;
    }

    @Override
    public int getUrlByteArray(String url, byte[] postData, IHttpListener listener) {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setListener(wrapListener(listener));
        // The URL gets URL.appendURLParam parameters, then the bytes are posted with
        // postRawNoCompress.
        httpRequest.postRawNoCompress(URL.appendURLParam(url), postData);
        int id = httpRequest.hashCode();
        requestMap.put(id, new WeakReference<AbstractHttpRequest>(httpRequest));
        return id;
    }

    @Override
    public int getUrlFile(String url, String fileSavePath, IHttpListener listener) {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setListener(wrapListener(listener));
        httpRequest.downloadFileOverwrite(URL.appendURLParam(url), fileSavePath);
        int id = httpRequest.hashCode();
        requestMap.put(id, new WeakReference<AbstractHttpRequest>(httpRequest));
        return id;
    }

    @Override
    public int getUrlString(String url, byte[] postData, int cacheOption, IHttpListener listener) {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setListener(wrapListener(listener));
        // Null postData uses fetchString, otherwise the bytes are posted; both pass cacheOption
        // and 0.
        if (postData == null)
            httpRequest.fetchString(URL.appendURLParam(url), cacheOption, 0);
        else
            httpRequest.postString(URL.appendURLParam(url), postData, cacheOption, 0);
        int id = httpRequest.hashCode();
        requestMap.put(id, new WeakReference<AbstractHttpRequest>(httpRequest));
        return id;
    }

    @Override
    public int onPost(String url, Map<String, String> params, IHttpListener listener) {
        // Unlike the HttpRequest methods, this uses a FormRequest with the DownloadEventListener
        // wrapper and passes url without appendURLParam.
        ChannelRequest httpRequest = new FormRequest(wrapDownloadListener(listener));
        httpRequest.postFormWithHost(url, params);
        int id = httpRequest.hashCode();
        requestMap.put(id, new WeakReference<AbstractHttpRequest>(httpRequest));
        return id;
    }

    /**
     * A null listener gives a null wrapper, so the request gets no listener.
     */
    private HttpEventListener wrapListener(IHttpListener listener) {
        return listener != null ? new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest channel, int msgType, Object vars) {
                // Message types other than 4, 11 and 7 pass vars through unchanged.
                switch (msgType) {
                    case 4:
                        vars = convertRecv(vars);
                        break;
                    case 11:
                        vars = convertErrStatus(vars);
                        break;
                    case 7:
                        vars = convertFile(vars);
                        break;
                }
                listener.onHttpEvent(msgType, vars);
            }
        } : null;
    }

    /**
     * Same mapping as wrapListener, for DownloadEventListener callbacks, which do not carry the
     * request.
     */
    private DownloadEventListener wrapDownloadListener(IHttpListener listener) {
        return listener != null ? new DownloadEventListener() {
            @Override
            public void onHttpEvent(int msgType, Object vars) {
                switch (msgType) {
                    case 4:
                        vars = convertRecv(vars);
                        break;
                    case 11:
                        vars = convertErrStatus(vars);
                        break;
                    case 7:
                        vars = convertFile(vars);
                        break;
                }
                listener.onHttpEvent(msgType, vars);
            }
        } : null;
    }

    private DATA_ON_ERR_STATUS convertErrStatus(Object vars) {
        DATA_ON_ERR_STATUS status = new DATA_ON_ERR_STATUS();
        // For type 11, vars must be an ErrorResult or the cast throws ClassCastException.
        ErrorResult result = (ErrorResult) vars;
        status.statusCode = result.statusCode;
        status.data = result.data;
        return status;
    }

    private DATA_ON_RECV convertRecv(Object vars) {
        DATA_ON_RECV recv = new DATA_ON_RECV();
        HttpProgress httpProgress = (HttpProgress) vars;
        recv.contentLength = httpProgress.contentLength;
        recv.recvLength = httpProgress.recvLength;
        return recv;
    }

    private DATA_ON_FILE convertFile(Object vars) {
        DATA_ON_FILE file = new DATA_ON_FILE();
        // Maps filePath to filePathName, totalBytes to fileSize and downloadedBytes to
        // fileWriteLength.
        DownloadInfo2 downloadInfo2 = (DownloadInfo2) vars;
        file.lastModified = downloadInfo2.lastModified;
        file.filePathName = downloadInfo2.filePath;
        file.fileSize = downloadInfo2.totalBytes;
        file.fileWriteLength = downloadInfo2.downloadedBytes;
        return file;
    }

    @Override
    public int getUrlString(String url, Map map, IHttpListener listener) {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setListener(wrapListener(listener));
        // Posts the map to url as given, with no appendURLParam.
        httpRequest.postForm(url, map);
        int id = httpRequest.hashCode();
        requestMap.put(id, new WeakReference<AbstractHttpRequest>(httpRequest));
        return id;
    }
}
