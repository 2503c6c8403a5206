package com.branemex.xgw2000.impl.common.logging;

import com.zalnoren.mbs.framework.event.Queue;
import com.zalnoren.mbs.services.log.LogFilter;

import java.util.Enumeration;
import java.util.Vector;

/**
 * LogFilter. The current implementation introduces only a minimal implementation for convenience
 */
public class LogFilterImpl implements LogFilter {

	private BasicLogQueue logQueue;

	public LogFilterImpl(BasicLogQueue logQueue) {
		this.logQueue = logQueue;
	}
	/**
	* Provides the log entries with the given id.
	* @return collection of log entries as described in <code>BranemexLogEntry</code>
	*/

	public Enumeration getLogsById(long id) {
		return logQueue.getLogElements(id);
	}

	/**
	* Provides a list of log entries by time range.
	* @param t1 time stamp of the beginning of the time range
	* @param t2 time stamp of the end of the time range
	* @return collection of log entries as described in <code>BranemexLogEntry</code> within
	* the given time range; empty if there are none
	*/
	public Enumeration getLogsByTime(long t1, long t2) {
		// Holding LogQueue.synch keeps the queue from changing during the scan.
		synchronized (LogQueue.synch) {
			// logQueue must also be a Queue and a LogQueue, or these casts throw
			// ClassCastException.
			final Vector vToReturn = new Vector(((Queue) logQueue).size());
			Enumeration e= ((LogQueue) logQueue).getLog();
			while (e.hasMoreElements()) {
				LogEntryImpl le = (LogEntryImpl)e.nextElement();
				// The scan stops at the first entry older than t1, which relies on getLog yielding
				// newest entries first. Both bounds are inclusive; entries newer than t2 are
				// skipped.
				if (t1 > le.getTime()) {
					break;
				}
				if (le.getTime()<=t2) {
					 vToReturn.addElement(le);
				}
			}
			return vToReturn.elements();
		}
	}
}
