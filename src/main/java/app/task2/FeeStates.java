/*
 * Numbered states for a fee lookup: idle, loading, done and error.
 */
package app.task2;

public interface FeeStates {
    public static final int STATE_IDLE = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_DONE = 3;
    public static final int STATE_ERROR = 4;
}
