/*
 * Sends one HTTP GET or POST over HttpURLConnection and returns the status code with the full body
 * bytes. Callers choose the method in the constructor, set params or body through the setters,
 * then call execute. execute rewrites the URL through HttpUrlHelper, maps its host through
 * DnsManager, and opens a connection with 5-second timeouts. It then writes any POST body, reads
 * the whole response and disconnects in a finally block. For POST, a non-empty params map is
 * form-encoded and takes precedence over the raw body.
 */
package app.behavior;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import app.http.HttpUrlHelper;
import dns.DnsManager;

public class HttpRequest {

    public static final String ENCODING = "UTF-8";

    /**
     * Used for both the connect and read timeouts, in milliseconds.
     */
    public static final int TIMEOUT_MS = 5000;

    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;

    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    public int method = METHOD_GET;
    public ArrayMap<String, String> params;
    public byte[] body;
    /**
     * Only adds a content-encoding: gzip header; the body bytes are written exactly as given.
     */
    public boolean gzipEnabled = false;

    public HttpRequest(int method) {
        this.method = method;
    }

    /**
     * A non-empty params map is form-encoded in UTF-8 and body is then ignored; null means there
     * is nothing to send.
     */
    private byte[] buildBody() throws UnsupportedEncodingException {
        if (params != null && params.size() > 0) {
            return encodeParams(params, ENCODING);
        } else if (body != null) {
            return body;
        } else {
            return null;
        }
    }

    /**
     * Throws IOException on connection failure, a -1 response code or a missing input stream, so
     * callers must catch it. Status codes of 400 and above make getInputStream throw, so they also
     * surface as IOException instead of a response.
     */
    public HttpResponse execute(String url) throws IOException {
        HttpResponse response;
        HttpURLConnection connection = null;
        try {
            // 处理url
            url = HttpUrlHelper.processUrl(url);
            LOG.log2File(url);
            // The host is mapped after URL processing, so DnsManager sees the final URL string.
            connection = openConnection(new URL(DnsManager.getInstance().mapHost(url)));
            configureConnection(connection, method);

            int responseCode = connection.getResponseCode();
            // HttpURLConnection reports -1 when the reply is not valid HTTP.
            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            byte[] responseContents = readResponse(connection);
            response = new HttpResponse(responseCode, responseContents);
        } catch (IOException e) {
            // 这里抛出的 IOException 需要进行上一级调用进行异常捕获，否则会导致线程终止
            throw e;
        } finally {
            if (connection != null) {
                // Runs on success and on failure alike, so the connection is released either way.
                connection.disconnect();
            }
        }
        return response;
    }

    public void setParams(ArrayMap<String, String> params) {
        this.params = params;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setGzip(boolean gzip) {
        this.gzipEnabled = gzip;
    }

    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        return connection;
    }

    /**
     * Writing the POST body opens the output stream and sends the request data, so this has to run
     * before execute asks for the response code.
     */
    private void configureConnection(HttpURLConnection connection, int method) throws IOException {
        switch (method) {
            case METHOD_GET:
                connection.setRequestMethod("GET");
                break;
            case METHOD_POST:
                byte[] body = buildBody();
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.addRequestProperty(HEADER_CONTENT_TYPE, getContentType());
                    if (gzipEnabled) {
                        connection.addRequestProperty("content-encoding", "gzip");
                    }
                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    out.write(body);
                    out.close();
                }
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    /**
     * Copies the stream into memory in 1 KB chunks until end of stream; both streams are closed in
     * the finally block.
     */
    private byte[] readResponse(HttpURLConnection connection) throws IOException {
        InputStream inputStream = null;
        ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
        try {
            inputStream = connection.getInputStream();
            if (inputStream != null) {
                // 从流中读取response到buffer中
                byte[] buffer;
                byte[] byteBuffer = new byte[1024];
                int count;
                while ((count = inputStream.read(byteBuffer)) != -1) {
                    bytesOutputStream.write(byteBuffer, 0, count);
                }
                buffer = bytesOutputStream.toByteArray();
                return buffer;
            } else {
                throw new IOException("Could not retrieve inputStream from HttpUrlConnection.");
            }
        } finally {
            Util.close(inputStream);
            Util.close(bytesOutputStream);
        }
    }

    /**
     * Keys and values are both URL-encoded, joined as k=v with "&", then converted to bytes in the
     * given charset. For example, {data={"a":1}} becomes data=%7B%22a%22%3A1%7D.
     */
    private byte[] encodeParams(Map<String, String> params, String paramsEncoding) throws UnsupportedEncodingException {
        StringBuilder encodedParams = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (encodedParams.length() > 0) {
                encodedParams.append("&");
            }
            encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
            encodedParams.append('=');
            encodedParams.append(URLEncoder.encode(entry.getValue(),
                    paramsEncoding));
        }
        return encodedParams.toString().getBytes(paramsEncoding);
    }

    private String getContentType() {
        return "application/x-www-form-urlencoded; charset=" + ENCODING;
    }
}
