/*
 * Builds the thread pools used by ExecutorManager: a ThreadPoolExecutor with an unbounded queue,
 * whose threads come from PoolThreadFactory, which names them and sets their priority.
 */
package thread;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {
	public static Executor createThreadPool(int coreSize, int maxSize, int priority) {
		// A keep-alive of 0 ms means threads above the core size exit as soon as they go idle.
		Executor executor = new ThreadPoolExecutor(coreSize, maxSize, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), createThreadFactory(priority));
		return executor;
	}

	public static ThreadFactory createThreadFactory(int priority) {
		return new PoolThreadFactory(priority);
	}

	public static class PoolThreadFactory implements ThreadFactory {
		public static final AtomicInteger poolNumber = new AtomicInteger(1);
		public final ThreadGroup group;
		public final AtomicInteger threadNumber = new AtomicInteger(1);
		public final String namePrefix;
		public final int priority;

		public PoolThreadFactory(int priority) {
			this.priority = priority;
			SecurityManager s = System.getSecurityManager();
			group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
			// poolNumber is shared by all factories and threadNumber is per factory, giving names
			// like Default-pool-2-thread-5.
			namePrefix = "Default-pool-" + poolNumber.getAndIncrement() + "-thread-";
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
			// Threads inherit daemon status from their creator, so it is cleared here; setPriority
			// is also capped by the thread group's maximum.
			if (t.isDaemon()) {
				t.setDaemon(false);
			}
			t.setPriority(priority);
			return t;
		}

	}

}
