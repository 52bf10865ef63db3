/*
 * Contract for a stoppable operation that reports whether it still runs.
 */
package account.login;

public interface Cancellable {
    /**
     * 取消方法
     */
    public void cancel();
    public boolean isRunning();
}
