// Stands in for the platform: callback of the Timer service.
package com.zalnoren.util.timer;

public interface TimerListener {

	/** Called when the timer added with this event id fires. */
	public void timer(int event);
}
