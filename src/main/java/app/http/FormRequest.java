package app.http;

import java.util.Map;

/**
 * A ChannelRequest that posts url-encoded forms; events go to its DownloadEventListener.
 */
public class FormRequest extends ChannelRequest {

    public FormRequest(DownloadEventListener resultListener) {
        super(resultListener);
    }

    public void post(String url, Map<String, String> params) {
        postForm(url, params);
    }

    public void postFormAsync(String url, Map<String, String> params) {
        postForm(url, params);
    }
}
