// Stands in for the platform: static one-shot timer calls, handed on to the Timer service.
package com.zalnoren.util.ref;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import stubs.TimerImpl;

/** Uses the registered Timer service, or a timer of its own when none is registered. */
public class TimerRef {

	private static Timer own;

	/** Calls listener.timer(event) once after ms milliseconds. */
	public static void notifyAfter(TimerListener listener, long ms, int event) {
		call(listener, ms, event, true);
	}

	public static void removeListener(TimerListener listener, int event) {
		call(listener, 0, event, false);
	}

	private static void call(TimerListener listener, long ms, int event, boolean add) {
		Bundle b = FrameworkUtil.getBundle(TimerRef.class);
		BundleContext bc = b == null ? null : b.getBundleContext();
		ServiceReference ref = bc == null ? null : bc.getServiceReference(Timer.class.getName());
		Timer timer = ref == null ? null : (Timer) bc.getService(ref);
		try {
			Timer t = timer != null ? timer : own();
			if (add) {
				t.addNotifyListener(listener, 5, 0, ms, event);
			} else {
				t.removeListener(listener, event);
			}
		} finally {
			if (timer != null) {
				bc.ungetService(ref);
			}
		}
	}

	private static synchronized Timer own() {
		if (own == null) {
			own = new TimerImpl();
		}
		return own;
	}
}
