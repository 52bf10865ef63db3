/*
 * Enumerates report scenarios, each carrying a fixed numeric code and message read through the
 * getters; OPEN_BOOK uses code 1.
 */
package app.event;

/**
 * 上报场景: code 与说明随事件一起记下
 */
public enum EventType {
    OPEN_BOOK(1, "open book failed");

    private final int mCode;
    private final String mMessage;

    EventType(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
