/*
 * Checks logging on a started gateway, reached through reflection: entries go in through the log
 * service and are read back through the log reader, the console's log commands and the remote
 * reader's stored log file. Each test starts and stops its own gateway.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * 001: an entry logged through the OSGi LogService is kept and read back through the log reader
 * and the console (the remote log reader and the log files kept across a restart: RemoteTest).
 */
class LoggingTest {

	@Test
	void loggedEntryIsReadBackAndShown() throws Exception {
		Running running = new Running();
		Object log = running.gateway.service("org.osgi.service.log.LogService");
		// Level 2 is the OSGi warning level and 1 is the error level.
		Running.invoke(log, "log", 2, "disk almost full");

		Object reader = running.gateway.service("org.osgi.service.log.LogReaderService");
		// getLog answers an Enumeration, which is listed into an array for the search.
		assertTrue(contains(java.util.Collections.list((java.util.Enumeration)Running.invoke(reader, "getLog")).toArray()));

		String warnings = running.type("log warning");
		assertTrue(warnings.contains("disk almost full"), warnings);
		assertFalse(running.type("log error").contains("disk almost full"));
		running.stop();
	}

	static boolean contains(Object[] entries) throws Exception {
		for (Object e : entries) {
			if ("disk almost full".equals(Running.invoke(e, "getMessage"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	void configuredThresholdAndClearTakeEffect() throws Exception {
		Running running = new Running();
		Object cm = running.gateway.service("org.osgi.service.cm.ConfigurationAdmin");
		Object config = Running.invoke(cm, "getConfiguration", "mbs.log.fpid", null);
		java.util.Dictionary values = (java.util.Dictionary)Running.invoke(config, "getProperties");
		// With threshold 1, only error entries are kept.
		values.put("thresholdlevel", 1);
		Running.invoke(config, "update", values);
		Object log = running.gateway.service("org.osgi.service.log.LogService");
		long deadline = System.currentTimeMillis() + 5000;
		// The threshold applies some time after update returns, so both entries are logged again
		// every 100 ms until the warning is gone or 5 s pass.
		do {
			Thread.sleep(100);
			Running.invoke(log, "log", 2, "warning below the threshold");
			Running.invoke(log, "log", 1, "error within the threshold");
		} while (running.type("log all").contains("warning below the threshold") && System.currentTimeMillis() < deadline);
		String all = running.type("log all");
		assertFalse(all.contains("warning below the threshold"), all);
		assertTrue(all.contains("error within the threshold"), all);

		// Clearing empties the kept log.
		running.type("log clear");
		assertFalse(running.type("log all").contains("error within the threshold"));
		running.stop();
	}

	@Test
	void pendingEntriesAreStoredWhenTheStoreTimeoutPasses() throws Exception {
		Running running = new Running();
		// A store timeout of 1 moves pending entries into the log file soon after they are logged.
		running.configure("mbs.log.fpid", "storetimeout", 1);
		Running.invoke(running.gateway.service("org.osgi.service.log.LogService"), "log", 2, "disk almost full");
		Object remote = running.gateway.service("com.zalnoren.mbs.services.log.RemoteLogReader");
		// Polls until the remote reader's system.log file holds the message, reading the whole
		// file as UTF-8 each time.
		LocaleTest.waitFor(() -> {
			try (java.io.InputStream file = (java.io.InputStream)Running.invoke(remote, "getLogFile", "system.log")) {
				return new String(file.readAllBytes(), "UTF-8").contains("disk almost full");
			}
		});
		running.stop();
	}

	/**
	 * Same test as contains, but it runs over every entry without an early return.
	 */
	static boolean hasDiskFull(Object[] entries) throws Exception {
		boolean found = false;
		for (Object e : entries) {
			found |= "disk almost full".equals(Running.invoke(e, "getMessage"));
		}
		return found;
	}
}
