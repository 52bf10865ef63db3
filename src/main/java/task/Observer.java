package task;

public interface Observer 
{
    /**
     * fail is true for failure; data is null from notifyDone and notifyFailed.
     */
    public abstract void onEvent(Observable2 observable, boolean fail, Object data);
}
