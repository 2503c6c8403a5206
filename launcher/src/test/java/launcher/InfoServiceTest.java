/*
 * Starts the gateway and checks the info service by reflection. The first test checks that its
 * mail settings and registration URL match the shipped configuration. The second checks that
 * technical type and fabrication values written under a key can be read back, and is skipped when
 * no DBManager service is registered.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.Dictionary;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InfoServiceTest {

	static Running running;
	static Object info;

	@BeforeAll
	static void start() throws Exception {
		running = new Running();
		info = running.gateway.service("com.branemex.xgw2000.services.gateway.infoservice.InfoService");
	}

	@AfterAll
	static void stop() throws Exception {
		running.stop();
	}

	@Test
	void theShippedSettingsTakeEffect() throws Exception {
		// Config Admin delivers the shipped settings asynchronously after 021 starts.
		Dictionary config = (Dictionary) Running.invoke(info, "getEmailConfiguration");
		// Polls up to 50 times, 100 ms apart, until the dictionary exists and holds smtp_host.
		for (int i = 0; i < 50 && (config == null || config.get("smtp_host") == null); i++, Thread.sleep(100)) {
			config = (Dictionary) Running.invoke(info, "getEmailConfiguration");
		}
		assertEquals("127.0.0.1", config.get("smtp_host"));
		// The port is held as the string "3025", not a number.
		assertEquals("3025", config.get("smtp_port"));
		assertEquals("gateway@127.0.0.1", config.get("display_name"));
		assertEquals("infoservice@127.0.0.1", config.get("recipient"));
		assertEquals("http://127.0.0.1/registration", Running.invoke(info, "getRegistrationURL"));
	}

	@Test
	void technicalTypeAndFabricationAreStoredAndReadBack() throws Exception {
		assumeTrue(running.gateway.service("com.zalnoren.mbs.services.db.DBManager") != null, "the database stand-in");
		// "DW-1" is only a key; both values are read back under that same key.
		Running.invoke(info, "setTechnicalType", "DW-1", "DW G1000");
		Running.invoke(info, "setFabrication", "DW-1", "4711");
		assertEquals("DW G1000", Running.invoke(info, "getTechnicalType", "DW-1"));
		assertEquals("4711", Running.invoke(info, "getFabrication", "DW-1"));
	}
}
