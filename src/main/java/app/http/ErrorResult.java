package app.http;

/**
 * Payload of event 11: an answer whose status is not 2xx.
 */
public class ErrorResult {
    public int statusCode;
    public String data;
}
