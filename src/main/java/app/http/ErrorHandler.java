package app.http;

/**
 * Gets a request's failure first; returns true when it took care of it (then no error event is sent).
 */
public interface ErrorHandler {
    boolean handleError(AbstractHttpRequest request, Throwable error);
}
