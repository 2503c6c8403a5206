// Stands in for the platform: the ThreadPoolManager service over an ExecutorService.
package stubs;

import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolImpl implements ThreadPoolManager {

	private final ExecutorService pool = Executors.newCachedThreadPool(daemons("ThreadPool"));

	public void execute(final Runnable task, final String name) {
		pool.execute(new Runnable() {
			public void run() {
				Thread t = Thread.currentThread();
				String idle = t.getName();
				t.setName(name);
				try {
					task.run();
				} finally {
					t.setName(idle);
				}
			}
		});
	}

	void close() {
		pool.shutdownNow();
	}

	/** Daemon threads named prefix-1, prefix-2, ... */
	public static ThreadFactory daemons(final String prefix) {
		final AtomicInteger n = new AtomicInteger();
		return new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, prefix + "-" + n.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		};
	}
}
