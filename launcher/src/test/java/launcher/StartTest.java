/*
 * Starts one gateway for all its tests, then checks that every installed bundle other than a
 * fragment is ACTIVE and that the console answers help, unknown commands and exit.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class StartTest {

	static Running running;

	@BeforeAll
	static void start() throws Exception {
		running = new Running();
	}

	@AfterAll
	static void stop() throws Exception {
		running.stop();
	}

	@Test
	void everyBundleIsActive() {
		for (Bundle bundle : running.gateway.context().getBundles()) {
			// Fragments never reach ACTIVE in OSGi, so only bundles without a Fragment-Host header
			// are checked.
			if (bundle.getHeaders().get("Fragment-Host") == null) {
				assertEquals(Bundle.ACTIVE, bundle.getState(), bundle.getSymbolicName());
			}
		}
	}

	@Test
	void consoleAnswersHelpAndExit() throws Exception {
		String help = running.type("help");
		assertTrue(help.contains("log - "), help);
		assertTrue(help.contains("clear"), help);
		assertTrue(running.type("nosuch").startsWith("Unknown command"));
		assertFalse(running.gateway.execute("exit", System.out));
	}
}
