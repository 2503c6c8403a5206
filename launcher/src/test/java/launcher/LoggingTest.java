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

		// Other bundles log too (e.g. Config Admin delivering the presets), so the entry is looked up.
		assertTrue(running.logged().contains("disk almost full\n"));
		Object remote = running.gateway.service("com.zalnoren.mbs.services.log.RemoteLogReader");
		boolean remoteFound = false;
		for (Object e : (Object[])Running.invoke(remote, "getLogs")) {
			remoteFound |= "disk almost full".equals(Running.invoke(e, "getMessage"));
		}
		assertTrue(remoteFound);

		String warnings = running.type("log warning");
		assertTrue(warnings.contains("disk almost full"), warnings);
		assertFalse(running.type("log error").contains("disk almost full"));
		running.stop();

		running = new Running(work);
		Object branemexLog = running.gateway.service("com.branemex.xgw2000.services.common.logging.BranemexLogService");
		Object[] stored = (Object[])Running.invoke(branemexLog, "getAllLogEntries", 0);
		boolean found = false;
		for (Object e : stored) {
			found |= "disk almost full".equals(Running.invoke(e, "getMessage"));
		}
		assertTrue(found);
		running.stop();
	}
}
