/*
 * Keeps one static thread pool, created on first use and recreated after shutdown. execute holds
 * the class lock across fetching and submitting, so a concurrent shutdown cannot land between
 * them.
 */
package thread;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/** 线程池配置类*/
public class ExecutorManager {
	public static volatile Executor executor;
	/**默认核心线程数*/
	public static final int MIN_THREADS = 3;
	/**默认最大线程数*/
	public static final int MAX_THREADS = 9;
	public static final int THREAD_PRIORITY = 4;

	public static void execute(Runnable runnable){
		synchronized (ExecutorManager.class) {
			Executor e = getExecutor();
			e.execute(runnable);
		}
	}
	
	public static Executor getExecutor() {
		// The ExecutorService casts hold while executor is set only by createExecutor, which
		// stores a ThreadPoolExecutor.
		if (executor == null || ((ExecutorService) executor).isShutdown()) {
			synchronized (ExecutorManager.class) {
				if (executor == null || ((ExecutorService) executor).isShutdown()) {
					executor = createExecutor();
				}
				return executor;
			}
		}
		return executor;
	}
	
	public static void shutdown() {
		synchronized (ExecutorManager.class) {
			if(executor!=null && !((ExecutorService) executor).isShutdown())
				((ExecutorService) executor).shutdown();
		}
	}

	public static Executor createExecutor() {
		int cpus = Runtime.getRuntime().availableProcessors();
		// Core size is the CPU count but at least 3, and the maximum is twice that: 2 CPUs give 3
		// and 6, and 8 give 8 and 16.
		int corePool = cpus;
		if (cpus < MIN_THREADS) {
			corePool = MIN_THREADS;
		}
		executor = ThreadPools.createThreadPool(corePool, corePool * 2,THREAD_PRIORITY);
		return executor;
	}

}
