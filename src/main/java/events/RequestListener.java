package events;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Observes the requests a channel sends and the responses it gets (called from the client's interceptor).
 */
public interface RequestListener {
    void onRequest(Request request);

    void onResponse(Response response);
}
