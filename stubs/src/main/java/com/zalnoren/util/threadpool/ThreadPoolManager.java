// Stands in for the platform: the ThreadPoolManager service interface.
package com.zalnoren.util.threadpool;

public interface ThreadPoolManager {

	/** Runs the task on a pooled thread that carries the given name while it runs. */
	public void execute(Runnable task, String name);
}
