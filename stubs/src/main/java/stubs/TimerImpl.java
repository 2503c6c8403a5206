// Stands in for the platform: the Timer service over a ScheduledExecutorService.
package stubs;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The priority argument is not used. A listener that throws is reported and stays scheduled. */
public class TimerImpl implements Timer {

	private final ScheduledThreadPoolExecutor scheduler =
			new ScheduledThreadPoolExecutor(4, ThreadPoolImpl.daemons("Timer"));
	/** The pending notifications, each its own key (listener and event id). */
	private final HashMap tasks = new HashMap();

	public void addNotifyListener(TimerListener listener, int priority, int type, long ms, int event) {
		Task task = new Task(listener, event, type == 1);
		synchronized (tasks) {
			cancel(task);
			task.future = task.repeat
					? scheduler.scheduleAtFixedRate(task, ms, ms, TimeUnit.MILLISECONDS)
					: scheduler.schedule(task, ms, TimeUnit.MILLISECONDS);
			tasks.put(task, task);
		}
	}

	public void removeListener(TimerListener listener, int event) {
		synchronized (tasks) {
			cancel(new Task(listener, event, false));
		}
	}

	void close() {
		scheduler.shutdownNow();
		synchronized (tasks) {
			tasks.clear();
		}
	}

	private void cancel(Task key) {
		Task old = (Task) tasks.remove(key);
		if (old != null) {
			old.future.cancel(false);
		}
	}

	private final class Task implements Runnable {
		final TimerListener listener;
		final int event;
		final boolean repeat;
		Future future;

		Task(TimerListener listener, int event, boolean repeat) {
			this.listener = listener;
			this.event = event;
			this.repeat = repeat;
		}

		public void run() {
			if (!repeat) {
				synchronized (tasks) {
					if (tasks.get(this) == this) {
						tasks.remove(this);
					}
				}
			}
			try {
				listener.timer(event);
			} catch (Throwable t) {
				System.out.println("[Timer] " + listener + " failed on event " + event);
				t.printStackTrace(System.out);
			}
		}

		public boolean equals(Object o) {
			return o instanceof Task && ((Task) o).listener == listener && ((Task) o).event == event;
		}

		public int hashCode() {
			return System.identityHashCode(listener) * 31 + event;
		}
	}
}
