/*
 * Lifecycle contract for a reading timer: start, pause, stop with a crash flag, and reset.
 */
package readtime;

public interface ReadTimer {

    void start();

    void pause();

    void stop(boolean crash);

    void reset();
}
