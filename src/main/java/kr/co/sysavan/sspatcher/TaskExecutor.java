/*
 * Wraps a ThreadPoolExecutor with a queue that has no limit and threads numbered after the pool's
 * name. While the pool runs, execute never rejects a task; tasks beyond the thread count wait in
 * the queue. Because core threads may time out, an idle pool holds no threads at all. getDefault
 * builds one shared instance lazily and sizes it to four, and setPoolSize can resize any instance
 * later.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named thread pool for BackgroundTask.executeOnExecutor. Idle threads end after 30 seconds.
 */
public class TaskExecutor implements Executor {
	private static TaskExecutor defaultExecutor = null;

	private final ThreadPoolExecutor pool;

	public TaskExecutor(final String name) {
		// Core and maximum both start at 1; with a queue that has no limit the pool never grows
		// past its core size, so setPoolSize must raise the core to get more threads.
		pool = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				new ThreadFactory() {
					private final AtomicInteger count = new AtomicInteger(0);

					@Override
					public Thread newThread(Runnable r) {
						// Numbers count from 1 per executor, giving SSTaskExecutor-1,
						// SSTaskExecutor-2 and so on for the default one.
						return new Thread(r, name + "-" + count.incrementAndGet());
					}
				});
		// Lets even core threads end after the 30-second keep-alive.
		pool.allowCoreThreadTimeOut(true);
	}

	/** The shared executor, four threads. */
	public static synchronized TaskExecutor getDefault() {
		if (defaultExecutor == null) {
			defaultExecutor = new TaskExecutor("SSTaskExecutor");
			defaultExecutor.setPoolSize(4);
		}
		return defaultExecutor;
	}

	public void setPoolSize(int size) {
		// The core size may never exceed the maximum, so the order depends on the direction.
		if (size > pool.getMaximumPoolSize()) {
			pool.setMaximumPoolSize(size);
			pool.setCorePoolSize(size);
		} else {
			pool.setCorePoolSize(size);
			pool.setMaximumPoolSize(size);
		}
	}

	@Override
	public void execute(Runnable command) {
		pool.execute(command);
	}
}
