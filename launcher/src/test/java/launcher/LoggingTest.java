package launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * 001: an entry logged through the OSGi LogService is kept, read back through the log readers
 * and the console, and still there after a restart.
 */
class LoggingTest {

	@Test
	void loggedEntryIsReadBackShownAndKeptAcrossRestart() throws Exception {
		File work = Files.createTempDirectory("gateway").toFile();
		Running running = new Running(work);
		Object log = running.gateway.service("org.osgi.service.log.LogService");
		Running.invoke(log, "log", 2, "disk almost full");

		Object reader = running.gateway.service("org.osgi.service.log.LogReaderService");
		// other bundles log too, also after this entry
		assertTrue(hasDiskFull(java.util.Collections.list((java.util.Enumeration)Running.invoke(reader, "getLog")).toArray()));
		Object remote = running.gateway.service("com.zalnoren.mbs.services.log.RemoteLogReader");
		assertTrue(hasDiskFull((Object[])Running.invoke(remote, "getLogs")));

		String warnings = running.type("log warning");
		assertTrue(warnings.contains("disk almost full"), warnings);
		assertFalse(running.type("log error").contains("disk almost full"));
		running.stop();

		running = new Running(work);
		Object branemexLog = running.gateway.service("com.branemex.xgw2000.services.common.logging.BranemexLogService");
		assertTrue(hasDiskFull((Object[])Running.invoke(branemexLog, "getAllLogEntries", 0)));
		running.stop();
	}

	static boolean hasDiskFull(Object[] entries) throws Exception {
		boolean found = false;
		for (Object e : entries) {
			found |= "disk almost full".equals(Running.invoke(e, "getMessage"));
		}
		return found;
	}
}
