package com.branemex.xgw2000.impl.common.logging;

import com.branemex.xgw2000.services.common.logging.BranemexLogEntry;
import com.branemex.xgw2000.services.common.logging.BranemexLogListener;
import com.zalnoren.mbs.framework.event.EventThread;
import com.zalnoren.util.time.Time;

import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;

/**
 * LogEntryDispatcher holds the queue of log events, waiting to be dispatched to
 * the registered LogListeners.
 */
public class LogEntryDispatcher extends EventThread
{
	private LogReaderServiceImpl logReader;
	private int timeLimit = 10;
	/**
	 * Capacity of the event queue: 100 unless the system property mbs.events.queue.size holds an
	 * integer. A non-numeric value is printed and the default stays.
	 */
	private static int queuesize = 100;

	static {
		String ssize = System.getProperty("mbs.events.queue.size");
		if(ssize != null)
		{
			try {
				queuesize = Integer.parseInt(ssize);
			}
			catch (NumberFormatException nfe) {
				System.out.println(nfe);
			}
		}
	}

	/**
	 * Constructor method
	 * @param logReader the log reader service
	 */
	public LogEntryDispatcher(LogReaderServiceImpl logReader) {
		super(null, "Log Entry Dispatcher ", new EventQueue(queuesize));
		this.logReader = logReader;
		// Integer.getInteger reads mbs.log.callback.timeout; when it is unset or not an integer
		// the limit stays 10.
		Integer temp = Integer.getInteger("mbs.log.callback.timeout");
		if(temp != null) {
			timeLimit = temp.intValue();
		}
	}

	/** Constructor method
	 * @param old event dispatcher to copy
	 */
	public LogEntryDispatcher(LogEntryDispatcher old) {
		// Keeps the old dispatcher's log reader; timeLimit is not copied and starts at 10 again.
		super(old);
		this.logReader = old.logReader;
	}

	/**
	 * Add a new LogEvent to the queue, before the clients have been notified.
	 **/
	public void addEvent(Object event) {
		// Events are dropped without notice once stopIt has set bit 1.
		synchronized(queue) {
			// bit 1: the dispatcher is stopped
			if((state & 1) != 0) {
				return;
			}
			super.addEvent(event, true);
		}
	}

	/**
	 * Notifies listeners about one event.
	 **/
	@Override
	public void processEvent() {
		LogEntry logEntry = null;
		synchronized(queue) {
			if((state & 1) != 0) {
				return;
			}
			Object[] event = (Object[])element;
			logEntry = (LogEntry)event[0];
			// bad and time mark the listener being called, so checkTime can see a callback that
			// does not return.
			bad = event[1];
			time = Time.getTick();
		}
		try {
			try {
				if (bad instanceof BranemexLogListener) {
					((BranemexLogListener)bad).logged((BranemexLogEntry)logEntry);
				}
				else {
					((LogListener)bad).logged(logEntry);
				}
			} catch (Throwable th) {
				// A throwing listener is only reported, and dispatching goes on with the next
				// event.
				print(th);
			}
		} finally{
			synchronized(queue) {
				if((state & 1) == 0) {
					time = 0;
					bad = null;
				}
			}
		}
	}

	@Override
	public boolean checkTime() {
		// True only while a callback runs (time > 0) and the tick difference divided by 1000
		// exceeds timeLimit. With a limit of 10, a difference of 11000 gives 11 and counts as
		// hung; 10999 gives 10 and does not.
		return (time > 0 && ((Time.getTick() - time)/1000) > timeLimit);
	}

	@Override
	public void newEventDispatcher() {
		// No listener was in progress, so bit 1 is cleared and this dispatcher keeps running.
		if(bad == null) {
			state &= 0xFE;
			return;
		}

		try {
			// The listener that did not return is removed so it is never called again.
			LogActivator.logReader.removeListener(bad);
			System.out.println("[LogService] Log Entry Dispatcher did not return from calling " +
								"LogListener " + bad + ". Listener will not be called any more" +
								". A new thread is created." );
		// With LogReaderServiceImpl.counter at 0 every queued event is discarded; otherwise
		// removeBadListener is given the hung listener.
		if(LogReaderServiceImpl.counter == 0) {
			queue.clear();
		}
		else {
			((EventQueue) queue).removeBadListener(bad);
		}
		LogEntryDispatcher le = new LogEntryDispatcher(this);
		le.start();
		LogReaderServiceImpl.eventDispatcher = le;
		} catch (Throwable th) {
				print(th);
				// If no replacement could be set up, bit 1 is cleared so this dispatcher keeps its
				// role.
				state &= 0xFE;
		}
	}

	/**
	 * Stops the thread which dispatches the events to the listeners.
	 */
	public void stopIt() {
		boolean isWaiting;
		synchronized(queue) {
			// bit 2: the dispatcher is waiting on the queue
			isWaiting = (this.state & 2) != 0;
			// Bit 1 makes addEvent and processEvent return at once; the thread is woken only if
			// bit 2 shows it waiting.
			state |= 1;
			element = null;
			queue.clear();
			if (isWaiting) {
				queue.notify();
			}
		}
		logReader = null;
	}

	/**
	 * Use this method for printing caught exceptions
	 * @param th Throwable the exception
	 */
	public void print(Throwable th) {
		System.out.println("[LogService] An error while calling back a log listener " +
			 "from thread: " + this.getName());
		th.printStackTrace();
	}

	@Override
	public int getThreadPriority() {
		return Thread.NORM_PRIORITY;
	}
}
