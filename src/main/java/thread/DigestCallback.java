/*
 * Null runnables are dropped silently; all others go straight to ExecutorManager.
 */
package thread;

/**
 * 后台任务入口：交给 ExecutorManager 的共享线程池执行
 */
public class DigestCallback {

	public static void execute(Runnable runnable) {
		if (runnable != null) {
			ExecutorManager.execute(runnable);
		}
	}
}
