// Stands in for the platform: a thread that hands queued events one by one to processEvent.
package com.zalnoren.mbs.framework.event;

import java.util.ArrayList;

/**
 * The thread takes the oldest event from the queue into element and calls processEvent, in
 * queue order. All fields are guarded by the queue's lock. Bit 1 of state means stopped (the
 * thread ends once its current event is done), bit 2 means waiting on the queue for events.
 * A watchdog asks every running dispatcher once a second, holding the queue's lock, whether
 * checkTime() reports a hung callback; if so it sets bit 1 and calls newEventDispatcher(), which
 * starts a replacement on the same queue, or clears bit 1 again to keep this one.
 */
public abstract class EventThread extends Thread {

	protected Queue queue;
	protected int state;
	protected Object element;
	/** What processEvent is calling now; set by the subclass. */
	protected Object bad;
	/** When that call began (Time.getTick()), 0 when none runs; set by the subclass. */
	protected long time;

	private static final ArrayList running = new ArrayList();
	private static Thread watchdog;

	/**
	 * @param group the thread group, or null for the current one
	 * @param name the thread name
	 * @param queue the events
	 */
	public EventThread(ThreadGroup group, String name, Queue queue) {
		super(group, name);
		this.queue = queue;
		setDaemon(true);
	}

	/** A replacement for old that goes on with old's queue. */
	public EventThread(EventThread old) {
		this(old.getThreadGroup(), old.getName(), old.queue);
	}

	/** Queues the event; with notify, a waiting dispatcher is woken. */
	public void addEvent(Object event, boolean notify) {
		synchronized (queue) {
			queue.put(event);
			if (notify) {
				queue.notifyAll();
			}
		}
	}

	/** Handles element. */
	public abstract void processEvent();

	/** @return true if the current callback has taken too long */
	public abstract boolean checkTime();

	/** Called by the watchdog after checkTime() returned true; bit 1 of state is set. */
	public abstract void newEventDispatcher();

	public abstract int getThreadPriority();

	public void run() {
		setPriority(getThreadPriority());
		watch(this, true);
		try {
			while (true) {
				synchronized (queue) {
					while ((state & 1) == 0 && queue.size() == 0) {
						state |= 2;
						try {
							queue.wait();
						} catch (InterruptedException e) {
						}
						state &= ~2;
					}
					if ((state & 1) != 0) {
						return;
					}
					element = queue.get();
				}
				processEvent();
			}
		} finally {
			watch(this, false);
		}
	}

	private static void watch(EventThread t, boolean add) {
		synchronized (running) {
			if (!add) {
				running.remove(t);
				return;
			}
			running.add(t);
			if (watchdog == null) {
				watchdog = new Thread("EventThread watchdog") {
					public void run() {
						while (check()) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
						}
					}
				};
				watchdog.setDaemon(true);
				watchdog.start();
			}
		}
	}

	/** One round of the watchdog; false when no dispatcher runs any more, ending the watchdog. */
	private static boolean check() {
		Object[] threads;
		synchronized (running) {
			if (running.isEmpty()) {
				watchdog = null;
				return false;
			}
			threads = running.toArray();
		}
		for (int i = 0; i < threads.length; i++) {
			EventThread t = (EventThread) threads[i];
			// Under the queue's lock, as the subclass changes the queue in newEventDispatcher.
			synchronized (t.queue) {
				if ((t.state & 1) == 0 && t.checkTime()) {
					t.state |= 1;
					try {
						t.newEventDispatcher();
					} catch (Throwable th) {
						th.printStackTrace();
					}
				}
			}
		}
		return true;
	}
}
