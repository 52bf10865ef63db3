/*
 * Wraps one OkHttp request: each public entry point stores its inputs in fields, then calls
 * performRequest with a method code (0 GET, 1 POST, 2 HEAD) and a body type (0 string, 1 bytes, 2
 * file, 3 head). performRequest builds headers and a body from headers, body, formParams and
 * filePath, takes a client from ReportUtils keyed by requestState, and then either executes the
 * call on the calling thread or enqueues it. handleResponse records the status and the lower-cased
 * response headers. It then passes results to the HttpEventListener as event codes with payloads:
 * 5 string, 6 bytes, 7 and 8 file progress, 9 not modified, 10 headers, 0 error text. Headers,
 * form params and file settings must be set before the entry point is called, and they stay on the
 * instance for later calls.
 */
package app.http;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import events.RequestListener;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;
import okhttp3.internal.http.RealResponseBody;

public abstract class AbstractHttpRequest  extends RequestBase{
	
	/**
	 * 32 * 1024 = 32768 bytes; this is the starting value of bufferSize, which sizes the read
	 * buffer in saveToFile.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 32 * 1024;
	/**
	 * buildRequestBody uses this for a raw body when the headers map has no "Content-Type" entry.
	 */
	public static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded");
	/**
	 * 0代表get,1代表post, 2代表head
	 */
	public int httpMethod = 0;
	/**
	 * 0代表String，1代表bytes，2代表file，3代表head
	 */
	public int bodyType = 0;
	public String url;
	/**
	 * When non-null, buildRequestBody sends these bytes no matter what bodyType is; no method here
	 * resets it, so a later post on the same instance resends it.
	 */
	public byte[] body;
	/**
	 * Copied into requestState on every performRequest; setMaxRetries keeps it at 1 or more.
	 */
	public int maxRetries = 3;
	public int bufferSize = DEFAULT_BUFFER_SIZE;
	/**
	 * Set by saveToFile from the body length cast to int, so an unknown length shows up as -1; it
	 * is reported as totalBytes in progress events.
	 */
	public int contentLength;
	/**
	 * Added to on every chunk saveToFile writes and not reset between requests on the same
	 * instance.
	 */
	public int downloadedBytes;
	/**
	 * Set by uploadFile; it sends a POST with bodyType 2 down the download path (delete first,
	 * save response to filePath) instead of the multipart path.
	 */
	public boolean bodyIsBinary = false;
	public Map<String, String> formParams;
	public Map<String, String> headers;
	public int statusCode;

    /**
     * Source file for multipart uploads and destination for downloads; notifyError and
     * performRequest delete it whenever keepFile is false.
     */
    public String filePath;
    public boolean keepFile;
    /**
     * When true, handleHeaders copies the last-modified response header into lastModified, which
     * notifyProgress passes on.
     */
    public boolean useLastModified;
    public String lastModified;

    /**
     * Keys are lower-cased by storeHeaders; entries pile up across requests on the same instance.
     */
    public Map<String, String> responseHeaders = new LinkedHashMap<>();
	public Object tag;
	public Call call;

	/**
	 * Shared by all instances and incremented under the class lock, so each request gets a
	 * distinct id; the value 0 marks the first request in the process.
	 */
	public static long requestCounter = 0L;
	public HttpEventListener listener;
	public ErrorHandler errorHandler;
    /**
     * Per-request record that is attached as the OkHttp tag, handed to ReportUtils.getClient, and
     * reported after completion or failure.
     */
    public RequestState requestState;
    /**
     * host and path are taken from the parsed URL in performRequest so that error reports can name
     * them.
     */
    public String host;
    public String path;
	
	public AbstractHttpRequest() {
		headers = new LinkedHashMap<>();
		formParams = new HashMap<>();
		initState(createNetworkState());
	}

	public AbstractHttpRequest(NetworkState ns) {
		headers = new LinkedHashMap<>();
		formParams = new HashMap<>();
		initState(ns);
	}

	/**
	 * Registers the channel id and assigns a new id; the counter read and increment happen inside
	 * one lock so two threads cannot get the same id.
	 */
	private void initState(NetworkState ns) {
		ReportUtils.registerChannel(channelId = getChannelId());
		networkState = ns;
		synchronized (AbstractHttpRequest.class) {
			if (requestState == null) {
				requestState = new RequestState();
			}
			if (requestCounter == 0L) {
				ReportUtils.log(1, false, "===ApplicationFirstChannel===");
			}
			requestState.id = ++requestCounter;
		}
		
	}
	
	/**
	 * Creates requestState lazily so data can be attached even if initState has not created it.
	 */
	public void setStateData(Object data)
	{
		if (requestState == null)
		{
			requestState = new RequestState();
		}
		requestState.data = data;
	}


	public void setTag(Object tag){
		this.tag = tag;
	}

	public Object getTag(){
		return tag;
	}
	
	public String getUrl(){
		return url;
	}

	public void setListener(HttpEventListener listener) {
		this.listener = listener;
	}

	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	/**
	 * Headers.Builder.add rejects null or malformed names and values; the exception becomes an
	 * error event, and the headers added before it are still returned.
	 */
	private Headers buildHeaders() {
		Headers.Builder builder = new Headers.Builder();
		try {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				builder.add(header.getKey(), header.getValue());
			}
		} catch (Exception e) {
			notifyError("getHeaders error:" + e);
		}

		return builder.build();
	}

    /**
     * Three cases, checked in order: raw bytes, multipart form upload, URL-encoded form.
     */
    private RequestBody buildRequestBody() {
		if (body != null) {
			// The map lookup is case-sensitive, so a header stored as "content-type" is not seen
			// and the form media type is used.
			String ct = headers.get("Content-Type");
			if (NetUtils2.isEmpty(ct))
				return RequestBody.create(FORM_MEDIA_TYPE, body);
			else
				return RequestBody.create(MediaType.parse(ct), body);
		}

		// Multipart only for a plain POST with bodyType 2; uploadFile sets bodyIsBinary and so
		// skips this branch.
		if (!bodyIsBinary && httpMethod == 1 && bodyType == 2) {
			MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (formParams != null && formParams.size() > 0) {
                Iterator<Map.Entry<String, String>> iterator = formParams.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    // The local headers and body shadow the fields of the same names; each form
                    // param becomes its own form-data part.
                    Headers headers = Headers.of("Content-Disposition", "form-data; name=\"" + entry.getKey() + "\"");
                    RequestBody body = RequestBody.create(null, entry.getValue());
                    multipartBodyBuilder.addPart(headers,body);
                }
            }
            // A missing file is skipped without error, leaving a multipart body made only of the
            // params.
            File file = new File(this.filePath);
            if (file.exists()) {
                RequestBody fileBody = RequestBody.create(MediaType.parse(NetUtils2.getMimeType(this.filePath)), file);
                multipartBodyBuilder.addFormDataPart("pic", this.filePath , fileBody);
            }
            return multipartBodyBuilder.build();
        }
        // Entries with a null key or value are dropped, so {"a":"1","b":null} encodes as a=1.
        FormBody.Builder formbuilder = new FormBody.Builder();
        try {
            for (Map.Entry<String, String> entry : formParams.entrySet()) {
                if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                formbuilder.add(entry.getKey(), entry.getValue());
            }
            return formbuilder.build();
        } catch (Exception e) {
            notifyError("getRequestBody error:" + e);
            return null;
        }
    }
	
	public void addHeader(String key, String value){
		headers.put(key, value);
	}
	
	/**
	 * Entries overwrite existing headers with the same key; a null map is ignored.
	 */
	public void addHeaders(Map<String, String> headers) {
		if (headers == null){
			return;
		}
		for (Map.Entry<String, String> requestHeader : headers.entrySet()) {
			this.headers.put(requestHeader.getKey(), requestHeader.getValue());
		}
	}

    /**
     * GET whose response body reaches the listener as byte[] in event 6.
     */
    public void getBytes(String url) {
        this.performRequest(false, url, 0, 1);
    }

	/**
	 * The identity Accept-Encoding header stays in headers, so it also applies to later requests
	 * on this instance.
	 */
	@Deprecated
	public void getNoCompress(String url) {
        this.headers.put("Accept-Encoding", "identity");
        this.performRequest(false, url, 0, 1);
    }
	
	/**
	 * GET whose response body reaches the listener as a String in event 5.
	 */
	public void doGet(String url){		
		this.performRequest(false, url, 0, 0);
	}

	/**
	 * Runs the call and handleResponse on the calling thread, so listener events fire before this
	 * returns.
	 */
	public void doGetSync(String url) {
		this.performRequest(true, url, 0, 0);
	}
	
	/**
	 * bodyType 3 has no case in handleResponse, so a HEAD result reaches the listener only as
	 * event 10 or an error.
	 */
	public void doHead(String url){
		this.performRequest(false, url, 2, 3);
	}

    public boolean isValidUrl(String url)
    {
        return ReportUtils.isValidUrl(url);
    }

    /**
     * bodyType 0, so the response comes back as a String in event 5.
     */
    public void postBytes(String url, byte[] body) {
        this.body = body;
        this.performRequest(false, url, 1, 0);
    }
    
    public void postBytesSync(String url, byte[] body) {
        this.body = body;
        this.performRequest(true, url, 1, 0);
    }
    
    /**
     * The caller's map becomes formParams itself, so later addFormParam calls write into it.
     */
    public void postForm(String url, Map<String, String> params) {
        this.formParams = params;
        this.performRequest(false, url, 1, 0);
    }

    public void postFormSync(String url, Map<String, String> params) {
        this.formParams = params;
        this.performRequest(true, url, 1, 0);
    }

    /**
     * Same raw POST as postBytes, but the response comes back as byte[] in event 6.
     */
    public void postRawAsync(String url, byte[] body) {
        this.body = body;
        this.performRequest(false, url, 1, 1);
    }

    @Deprecated
    public void postRawNoCompress(String url, byte[] body) {
        this.body = body;
        this.headers.put("Accept-Encoding", "identity");
        this.performRequest(false, url, 1, 1);
    }
    
    /**
     * With keep false, notifyError deletes the file at pathName on any error, including the file
     * being uploaded.
     */
    public void uploadFormFile(String url, Map<String, String> params,String pathName,boolean keep){
		this.formParams = params;       
        this.filePath = pathName;
        this.keepFile = keep;
        this.performRequest(false, url, 1, 2);		
	}
    
    /**
     * Send post data asynchronously.
     * @param url The request url.
     * @param body The request body bytes to be uploaded.
     * @param pathName The local file path to be uploaded.
     */
    public void uploadFile(String url, byte[] body, String pathName){                
        // With bodyIsBinary set and keepFile false, performRequest deletes pathName before sending
        // and handleResponse writes the response body into it; the bytes sent come from body.
        this.body = body;
        this.filePath = pathName;
        this.keepFile = false;
        this.bodyIsBinary = true;
        this.performRequest(false, url, 1, 2);
    }
    
    /**
     * Asynchronously download data into the disk.
     * @param url The request url.
     * @param pathName The local file path to be saved.
     */
    public void downloadToFile(String url, String pathName){
        // keepFile true: the file is not deleted first, and saveToFile opens it in append mode, so
        // new data goes after any existing content.
        this.filePath = pathName;
        this.keepFile = true;
        this.performRequest(false, url, 0, 2);
    }
    
    /**
     * The file is deleted before the request, so it ends up holding only this response.
     */
    public void downloadFileOverwrite(String url, String pathName) {
        this.filePath = pathName;
        this.keepFile = false;
        this.performRequest(false, url, 0, 2);
    }

	/**
	 * Without a modify time no conditional header is sent; a 304 reply produces event 9 instead of
	 * a file write.
	 */
	public void downloadIfModified(String url, String pathName, String modifyTime) {
		this.filePath = pathName;
		this.keepFile = false;
		this.useLastModified = true;
		if (modifyTime != null && modifyTime.length() > 0)
			addHeader("If-Modified-Since", modifyTime);
		this.performRequest(false, url, 0, 2);
	}
    
    public void deleteDownloadFile(){
        if(filePath!=null && filePath.length()!=0){
            NetUtils2.deleteFile(filePath);
        }        
    }

	/**
	 * Values of 0 or less are ignored; the new size takes effect at the next saveToFile.
	 */
	public void setBufferSize(int bufferSize) {
		if (bufferSize <= 0)
			return;
		this.bufferSize = bufferSize;
	}

	/**
	 * For example, 0 or -5 becomes 1.
	 */
	public void setMaxRetries(int maxRetries) {
		this.maxRetries = Math.max(maxRetries, 1);
	}
	
	/**
	 * Reads the stored lower-case header, so it returns 0 until handleHeaders has stored headers,
	 * and 0 for text such as "abc" or values beyond int range.
	 */
	public int getContentLength() {
		String clString = responseHeaders.get("content-length");
		try {
			if (!TextUtils.isEmpty(clString))
				return Integer.parseInt(clString);
		} catch (Exception e) {
			ReportUtils.log(requestState.id, true, "parse content-length err:" + e.getMessage());
		}
		return 0;
	}

	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	/**
	 * Lower-cases the name to match the keys storeHeaders writes.
	 */
	public String getResponseHeader(String name) {
		return responseHeaders.get(name.toLowerCase());
	}
	
	/**
	 * Only 301, 302 and 303 count; 307 and 308 do not.
	 */
	public boolean isRedirect(){
		return statusCode == 301 ||  statusCode == 302 || statusCode== 303;
	}

    public void addFormParam(String key, String value)
    {
        formParams.put(key, value);
    }

    public void addFormParams(HashMap<String, String> params) {
        if (params == null)
            return;
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
            formParams.put(entry.getKey(), entry.getValue());
        }
    }

	/**
	 * Central path for every entry point: validate, resolve the URL, set the method and body
	 * codes, build the request, pick a client, then run it synchronously or enqueue it.
	 */
	private void performRequest(boolean syncFlag, String url, int httpMethod, int bodyType) {

		try {
			// The listener is called here without a null check, so it must be set before a request
			// starts.
			if (networkState != null && networkState.getType() == -1)
			{
				listener.onHttpEvent(this, 0, "net invalid");
				return;
			}
			if (NetUtils2.isEmpty(url))
			{
				listener.onHttpEvent(this, 0, "url is null");
				return;
			}

			// requestState.url below keeps the unresolved URL, while the request uses the result
			// of resolveUrl.
			this.url = resolveUrl(url);
			this.httpMethod = httpMethod;
			this.bodyType = bodyType;
            // Covers downloads and binary uploads with bodyType 2; multipart uploads are excluded
            // so the file about to be sent is not deleted.
            if ((this.httpMethod != 1 || this.bodyIsBinary)
                    && this.bodyType == 2){
                if (!this.keepFile){
                    deleteDownloadFile();
                }                
            }
            Request.Builder requestBuilder = new Request.Builder().url(this.url).tag(requestState);
			requestState.maxRetries = maxRetries;
			requestState.url = url;
			if (networkState != null && networkState.getType() == 3)
                requestState.flags |= 1;
			Headers hds = buildHeaders();
			if (hds != null)
			{
				requestBuilder.headers(hds);
			}

			// A method code outside 0 to 2 leaves the builder on its default GET.
			switch (this.httpMethod) {
				case 0:
					requestBuilder = requestBuilder.get();
					break;
				case 1:
					requestBuilder = requestBuilder.post(buildRequestBody());
					break;
				case 2:
					requestBuilder = requestBuilder.head();
					break;
			}

            // Stored in requestState; both of its callbacks do nothing.
            MyRequestListener listener = new MyRequestListener();
			requestState.requestListener = listener;

			Request request = requestBuilder.build();
			// host and path are captured before the call runs, so failure reports below can
			// include them.
			HttpUrl httpUrl = request.url();
			host = httpUrl.host();
			path = httpUrl.encodedPath();
			OkHttpClient cli = ReportUtils.getClient(requestState);
            // For HTTPS hosts that isValidUrl rejects, a derived client is built with the hostname
            // verifier and socket factory from ReportUtils.
            if (httpUrl.isHttps() && !isValidUrl(httpUrl.host())){
                ReportUtils.SslConfig s = ReportUtils.createSslConfig(null, null, null, null);
                cli = cli.newBuilder()
                        .hostnameVerifier(ReportUtils.hostnameVerifier)
                        .sslSocketFactory(s.socketFactory, s.trustManager)
                        .build();
            }
            call = cli.newCall(request);

			// On the synchronous path, an IOException from execute lands in the catch blocks below
			// rather than in a callback.
			if (syncFlag)
			{
				Response r = call.execute();
				handleResponse(r);
				return;
			}

			// Both callbacks run on OkHttp's dispatcher thread, not the caller's.
			call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // The error handler gets the first chance; if it returns true, or the call was
                    // cancelled, nothing is reported or delivered.
                    if ((errorHandler == null || !errorHandler.handleError(AbstractHttpRequest.this, e))
                            && !isCanceled()) {
                        notifyError("call error:" + e);
                        ReportUtils.report(999, requestState.reportInfo, e.toString(), host, path, e);
                        requestState.flags |= 2;//f_request_fail_flag
                        ReportUtils.reportRequest(requestState);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    deliverResponse(AbstractHttpRequest.this, response);
                }
            });
		} catch (SocketTimeoutException e) {
			// Timeouts are reported with code 2 and the message; every other Throwable below is
			// reported with code 999.
			if ((errorHandler == null || !errorHandler.handleError(AbstractHttpRequest.this, e))
                            && !isCanceled()) {
				notifyError("performRequest error:" + e);
				ReportUtils.report(2, host, requestState.reportInfo, path, e.getMessage());
                requestState.flags |= 2;//f_request_fail_flag
                ReportUtils.reportRequest(requestState);
            }
			
		} catch (Throwable e) {
			if ((errorHandler == null || !errorHandler.handleError(AbstractHttpRequest.this, e))
                            && !isCanceled()) {
				notifyError("performRequest error:" + e);
				ReportUtils.report(999, requestState.reportInfo, e.toString(), host, path, e);
                requestState.flags |= 2;//f_request_fail_flag
                ReportUtils.reportRequest(requestState);
            }

        }
    }

    /**
     * Static bridge used by the anonymous Callback to reach handleResponse.
     */
    private static void deliverResponse(AbstractHttpRequest request, Response response) {
        request.handleResponse(response);
    }

	/**
	 * A null call counts as cancelled, so before a call exists and after cancel() nulls it, every
	 * notification guarded by this check is suppressed.
	 */
	private boolean isCanceled()
    {
        boolean rc = true;
        try
        {
            rc = (call == null || call.isCanceled());
        }
        catch (Throwable tt)
        {
            rc = true;
        }
        return rc;
    }

	private void handleHeaders(Response resp) {
		if (resp != null) {
			statusCode = resp.code();
			// For 301 to 303, reads the location header through the private "headers" field of
			// RealResponseBody and stores it in url; any other body class makes the cast throw,
			// and that exception is ignored.
			if (isRedirect() && resp.body() != null)
			{
				try
				{
					Headers hds = (Headers)getField((RealResponseBody)resp.body(), "headers");
					String loca = hds.get("location");
					if (!TextUtils.isEmpty(loca))
						url = loca;
				}
				catch (Exception e)
				{

				}
			}
			// Response headers are stored, and event 10 fires, only when a listener is set;
			// without one, responseHeaders stays empty.
			if (listener != null) { // Headers received
				Headers associatedHeaders = resp.headers();
				storeHeaders(associatedHeaders);
				if (useLastModified) {
					lastModified = responseHeaders.get("last-modified");
				}
				listener.onHttpEvent(this, 10, responseHeaders);

			}
		}

	}
    /**
     * The finally block closes the response and reports requestState on every path, including the
     * early cancelled return and the form-upload return.
     */
    private void handleResponse(Response resp) {
        try {
            // notifyError itself suppresses the event when cancelled, so here it only deletes the
            // file when keepFile is false.
            if(isCanceled()){
                notifyError("call is canceled");
                return;
            }
            handleHeaders(resp);
            statusCode = resp.code();
            requestState.statusCode = statusCode;
            if (resp.isSuccessful()) {
                // bodyType 3 (HEAD) has no case, so nothing beyond the headers event is delivered.
                switch (bodyType) {
                    case 0: {
                        if(!isCanceled() && listener!=null){
                            // string() reads the whole body into memory; contentLength then counts
                            // chars, not bytes, so a single "é" records 1 although UTF-8 sends 2
                            // bytes.
                            String data = resp.body().string();
                            if (data != null)
                                requestState.contentLength = data.length();
                            listener.onHttpEvent(this, 5, data); // String data
                        }
                    }
                    break;
                    case 1: {
                        if(!isCanceled() && listener!=null){
                            byte[] data = resp.body().bytes();
                            if (data != null)
                                requestState.contentLength = data.length;
                            listener.onHttpEvent(this, 6, data); // raw data
                        }
                    }
                    break;
                    case 2: {
                        // Same condition as the multipart branch in buildRequestBody; the upload
                        // reply is delivered as a String in event 5 and nothing is saved.
                        if (!bodyIsBinary && httpMethod == 1 && bodyType== 2) { // Form upload
                            if (!isCanceled() && listener != null) {
                                String data = resp.body().string();
                                listener.onHttpEvent(this, 5, data);
                            }
                            return;
                        }
                        try {
                            if(!isCanceled()){
                                // OkHttp reports -1 when the length is unknown.
                                requestState.contentLength = resp.body().contentLength();
                                // Blocks until the stream ends or the call is cancelled.
                                saveToFile(resp); // Blocking operation
                                // Event 7 signals a finished file; a cancel during the write skips
                                // it.
                                if (!isCanceled())
                                    notifyProgress(7);
                            }

                        } catch (IOException e) {
                            // A partially written file is removed unless keepFile is set.
                            if (!keepFile){
                                deleteDownloadFile();
                            }                            
                            if((errorHandler == null || !errorHandler.handleError(AbstractHttpRequest.this, e))
                                    && !isCanceled()){
                                notifyError("file write error");
                                if(!isCanceled())
                                    ReportUtils.report(999, requestState.reportInfo, e.toString(), host, path, e);
                            }
                        }
                    }
                    break;
                }
            }else{
                // 304 answers a conditional request; it is below 400, so no error follows, and the
                // file is not rewritten.
                if(statusCode==304 && !isCanceled() && listener != null) {
                    listener.onHttpEvent(this, 9, null);
                }
                if(statusCode >=400){
                    // 699 still produces the error event but is left out of the status report.
                    if (statusCode != 699)
                        ReportUtils.report(4, statusCode, path, requestState.reportInfo, host);
                    notifyError("status error:"+ statusCode);
                }
            }
        } catch (Exception e) {
            // Marks the failure bit in flags before the finally block reports requestState.
            requestState.flags |= 2;//f_request_fail_flag
            if( (errorHandler == null || !errorHandler.handleError(AbstractHttpRequest.this, e))
                    && !isCanceled()) {
                notifyError("handleResponse error:" + e);
                if(!isCanceled())
                    ReportUtils.report(999, requestState.reportInfo, e.toString(), host, path, e);
            }
        } finally {
            Util.closeQuietly(resp);
            ReportUtils.reportRequest(requestState);
        }
	}

	/**
	 * Takes a snapshot of the current fields; totalBytes is the int contentLength, so it can be -1
	 * when the length is unknown.
	 */
	private void notifyProgress(int stage) {
		if (listener != null) {
			DownloadInfo2 df = new DownloadInfo2();
			df.filePath = this.filePath;
			df.totalBytes = this.contentLength;
			df.downloadedBytes = this.downloadedBytes;
			df.lastModified = this.lastModified;
			listener.onHttpEvent(this, stage, df);
		}
	}

	/**
	 * The log entry and the event are skipped when cancelled, but the file deletion for keepFile
	 * false happens regardless.
	 */
	private void notifyError(String errMsg) {
		if (!isCanceled()) {
			ReportUtils.log(requestState.id, true, errMsg);
		}
		if (!this.keepFile) {
			deleteDownloadFile();
		}
		if (!isCanceled()&&listener!=null) {
			listener.onHttpEvent(this, 0, errMsg);
		}
	}

	/**
	 * Header names are lower-cased, and a repeated name keeps only its last value, so two
	 * Set-Cookie lines leave the second.
	 */
	private void storeHeaders(Headers associatedHeaders) {
		for (int i = 0; i < associatedHeaders.size(); i++) {
			String key = associatedHeaders.name(i).toLowerCase();
			String value = associatedHeaders.value(i);

			responseHeaders.put(key, value);
		}
	}

	/**
	 * The body is wrapped in ProgressResponseBody, which is also given the listener and this
	 * request, and then streamed into filePath.
	 */
	private void saveToFile(Response response) throws IOException {
		Response newRes = response.newBuilder()
				.body(new ProgressResponseBody(response.body(), listener, this))
				.build();

		byte[] buffer = new byte[bufferSize];
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = newRes.body().byteStream();

			// The long length is cast to int, so 3,000,000,000 bytes becomes -1,294,967,296.
			contentLength = (int) newRes.body().contentLength();
			if (!NetUtils2.fileExists(this.filePath)) {
				NetUtils2.createFile(filePath);
			}

			// Append mode keeps existing content; that is how downloadToFile adds to a kept file.
			fos = new FileOutputStream(this.filePath, true);
			int len;
			// Cancellation is checked after each read, so the chunk just read is dropped and a
			// partial file is left behind.
			while ((len = is.read(buffer)) != -1 && !isCanceled()) {
				downloadedBytes += len;
				fos.write(buffer, 0, len);
				notifyProgress(8);
			}
			fos.flush();

		} finally {
			Util.closeQuietly(is);
			Util.closeQuietly(fos);
			Util.closeQuietly(newRes);
		}
	}

	/**
	 * Send cancel message to cancel the async task.
	 */
	public void cancel() {
	    // Does nothing when no call exists or the call is already cancelled; nulling call
	    // afterwards makes isCanceled true for any late callbacks.
	    if (isCanceled())
	        return;
	    call.cancel();
	    call = null;
	    ReportUtils.log(requestState.id, false, "cancel ");
	}

	@Deprecated
	public void onProgress(long current, long total) {

	}

	@Deprecated
	public void onDone() {

	}
	/**
	 * Hook for subclasses to rewrite the URL before it is used; the base version returns it
	 * unchanged.
	 */
	public String resolveUrl(String url) {
		return url;
	}


    private class MyRequestListener implements RequestListener {

        @Override
        public void onRequest(Request request) {
        }

        @Override
        public void onResponse(Response response) {
        }
    }

	/**
	 * Searches the runtime class and then its superclasses for the named field, makes it
	 * accessible and reads it; returns null for a null target, a missing field or a failed read.
	 */
	public static Object getField(Object target,String fieldName)
	{
		if (target == null)
		{
			return null;
		}

		Object obj = null;
		Class<?> c = target.getClass();
		Field field = null;
		// For example, a field declared only in the parent class is found on the second pass of
		// this loop.
		while (field == null && c != null)
		{
			try
			{
				field = c.getDeclaredField(fieldName);
				if (field != null)
				{
					field.setAccessible(true);
				}
			}
			catch (Exception e)
			{
			}
			if (field == null)
			{
				c = c.getSuperclass();
			}
		}
		if (field != null)
		{
			try
			{
				obj = field.get(target);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}
		return obj;
	}
}
