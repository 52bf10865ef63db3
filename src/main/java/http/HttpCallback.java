/*
 * Receives an HttpTask's finished result, its type and data source.
 */
package http;

import http.HttpListener.DataSource;

public interface HttpCallback {

    void onResult(HttpTask task, ResponseType responseType, Object data, DataSource source);

}
