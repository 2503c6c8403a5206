// Stands in for the platform: a bundle's logging helper over the OSGi LogService.
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Logs through the LogService as the bundle of the given context. Without a LogService the
 * message is printed to System.out, and only when print-on-console is on. Debug messages are
 * logged only while debug is on.
 */
public class Log {

	private final ServiceTracker tracker;
	private final String bundle;
	private volatile boolean debug = Boolean.getBoolean("mbs.log.debug");
	private volatile boolean printOnConsole;

	/** Debug and print-on-console start from the system properties mbs.log.debug and mbs.log.console. */
	public Log(BundleContext bc) {
		this(bc, Boolean.getBoolean("mbs.log.console"));
	}

	public Log(BundleContext bc, boolean printOnConsole) {
		this.printOnConsole = printOnConsole;
		this.bundle = bc.getBundle().getSymbolicName();
		tracker = new ServiceTracker(bc, LogService.class.getName(), null);
		tracker.open();
	}

	public void error(String msg, Throwable t) {
		log(LogService.LOG_ERROR, msg, t);
	}

	public void warning(String msg, Throwable t) {
		log(LogService.LOG_WARNING, msg, t);
	}

	public void info(String msg) {
		log(LogService.LOG_INFO, msg, null);
	}

	public void debug(String msg, Throwable t) {
		if (debug) {
			log(LogService.LOG_DEBUG, msg, t);
		}
	}

	public boolean getDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setPrintOnConsole(boolean printOnConsole) {
		this.printOnConsole = printOnConsole;
	}

	/** Releases the LogService. */
	public void close() {
		tracker.close();
	}

	private void log(int level, String msg, Throwable t) {
		LogService service = (LogService) tracker.getService();
		if (service != null) {
			service.log(level, msg, t);
		} else if (printOnConsole) {
			System.out.println("[" + bundle + "] " + LEVELS[level] + " " + msg);
			if (t != null) {
				t.printStackTrace(System.out);
			}
		}
	}

	private static final String[] LEVELS = {"", "ERROR", "WARNING", "INFO", "DEBUG"};
}
