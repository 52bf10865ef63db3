/*
 * Observable unit of work with a plain int state that begin, resume, cancel, finish and setState
 * overwrite without checks.
 */
package task;

public abstract class Task extends Observable2 {
    public static final int STATE_INIT = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_DONE = 2;
    public static final int STATE_CANCELLED = 3;

    int state = STATE_INIT;

    public void begin() {
        state = STATE_RUNNING;
    }

    public int getState() {
        return state;
    }

    public void resume() {
        state = STATE_RUNNING;
    }

    /**
     * Marks dispatching first so the notify actually reaches observers; the state is not changed
     * here.
     */
    public void completeSuccess() {
        markDispatching();
        notifyDone();
    }

    public void completeFailure() {
        markDispatching();
        notifyFailed();
    }


    public void cancel() {
        state = STATE_CANCELLED;
    }
    
    public void finish() {
    	state = STATE_DONE;
    }

    public void setState(int state) {
    	this.state = state;
    }
}
