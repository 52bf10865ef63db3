/*
 * Holds the raw body bytes and lowercase-keyed headers that HttpUtil reads. fromBytes returns null
 * for a null body, while headers may be null.
 */
package http;

import java.util.Map;

/**
 * 一次 HttpTask 应答: 未解压的响应体和响应头(键为小写)。
 */
public class HttpResponse {
    public byte[] data;
    public Map<String, String> headers;

    public HttpResponse(byte[] data, Map<String, String> headers) {
        this.data = data;
        this.headers = headers;
    }

    /**
     * 没有响应体时返回 null
     */
    public static HttpResponse fromBytes(byte[] data, Map<String, String> headers) {
        if (data == null) {
            return null;
        }
        return new HttpResponse(data, headers);
    }
}
