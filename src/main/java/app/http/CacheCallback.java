package app.http;

/**
 * Asked by HttpRequest whether the cached answer stored under cacheKey may still be used.
 */
public interface CacheCallback {
    boolean isCacheAvailable(String cacheKey);
}
