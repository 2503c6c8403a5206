// Stands in for the platform: the Timer service interface.
package com.zalnoren.util.timer;

public interface Timer {

	/**
	 * Calls listener.timer(event) after ms milliseconds, once (type 0) or every ms milliseconds
	 * (type 1). A notification already added for the same listener and event id is replaced.
	 */
	public void addNotifyListener(TimerListener listener, int priority, int type, long ms, int event);

	/** Cancels the notification added for this listener and event id. */
	public void removeListener(TimerListener listener, int event);
}
