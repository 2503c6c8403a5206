// Stands in for the platform: millisecond tick.
package com.zalnoren.util.time;

public class Time {

	private static final long ORIGIN = System.nanoTime();

	/** Monotonic milliseconds, always greater than zero. */
	public static long getTick() {
		return (System.nanoTime() - ORIGIN) / 1000000L + 1;
	}
}
