package launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * 009: with isOffline set, a time group frame from an appliance on the bus sets the gateway clock
 * through TIME_MANAGER setTime (on the modem, ehs.sipro.modem, with no internet connection); the
 * native time library stand-in records the time it is asked to set.
 */
class GwConfTest {

	@Test
	void offlineGatewayTakesItsTimeFromTheBus() throws Exception {
		System.setProperty("ehs.sipro.modem", "true");
		Running running = new Running();
		Object appliance = HoodTest.appliance(running);
		try {
			Running.invoke(appliance, "connect");
			HoodTest.await(running, "org.mbs.services.ehs.EHSDevice", null, true);
			Object cm = running.gateway.service("org.osgi.service.cm.ConfigurationAdmin");
			Hashtable<String, Object> offline = new Hashtable<>();
			offline.put("isOffline", Boolean.TRUE);
			Running.invoke(Running.invoke(cm, "getConfiguration", "branemex.gateway.conf.pid", null), "update", offline);
			for (int i = 0; i < 100 && !"true".equals(System.getProperty("branemex.isoffline")); i++) {
				Thread.sleep(50);
			}

			Running.invoke(appliance, "send", 0x11C0, 0, new byte[] { 30, 20, 10 });
			long offset = 0;
			for (org.osgi.framework.Bundle b : running.gateway.context().getBundles()) {
				if (b.getSymbolicName().endsWith("033_common")) {
					offset = (Long) b.loadClass("com.branemex.xgw2000.services.common.utils.CommonUtils").getMethod("getOffset").invoke(null);
				}
			}
			File record = new File(running.workDir, "time-set.log");
			String expected = "time " + (10 + 24 - offset / 3600000) % 24 + " 20 30";
			for (int i = 0; i < 100 && !(record.exists() && new String(Files.readAllBytes(record.toPath())).contains(expected)); i++) {
				Thread.sleep(50);
			}
			assertTrue(new String(Files.readAllBytes(record.toPath())).contains(expected), expected);

			// UTC-10: 22:20:30 local is 08:20:30 UTC the next day
			Object admin = running.gateway.service("org.mbs.services.cu.ControlUnitAdmin");
			Running.invoke(admin, "invokeAction", "TIME_MANAGER", GwAdminTest.TM, "setGMTOffset", -36000000);
			Running.invoke(appliance, "send", 0x11C0, 0, new byte[] { 30, 20, 22 });
			LocaleTest.waitFor(() -> new String(Files.readAllBytes(record.toPath())).contains("time 8 20 30"));
		} finally {
			running.stop();
			System.clearProperty("ehs.sipro.modem");
			System.clearProperty("branemex.isoffline");
		}
	}
}
