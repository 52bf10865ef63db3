/*
 * Delivers a request's result together with its cache key and data source.
 */
package http;

public interface HttpListener {
    enum DataSource {
        Cache, Net
    }

    void onUIHttpEvent(String cacheKey, String url, ResponseType responseType,
                       Object result, DataSource source);

}
