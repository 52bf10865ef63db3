package app.http;

/**
 * Normalises a url before a connection is opened to it.
 */
public class HttpUrlHelper {
    public static String processUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        if (url.length() > 0 && !url.contains("://")) {
            url = "http://" + url;
        }
        return url;
    }
}
