package httpclient;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

/**
 * An HttpRequest whose listener is told about the channel itself.
 */
public class HttpChannel extends HttpRequest {

    public void setOnHttpEventListener(final OnHttpEventListener listener) {
        setListener(listener == null ? null : new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int event, Object data) {
                listener.onHttpEvent(HttpChannel.this, event, data);
            }
        });
    }

    /** GETs url; the body comes back as a String with event 5. */
    public void getUrlString(String url) {
        fetch(url);
    }
}
