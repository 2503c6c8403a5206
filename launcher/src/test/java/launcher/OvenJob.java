package launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.osgi.framework.ServiceReference;

/**
 * Shared steps of the oven jobs (015-018 over the 034 oven base): the program, oven appliance
 * stand-ins on 127.0.0.x with the oven's descriptor and extended identification (table 0x24:
 * appliance type at bytes 1-2, software version at bytes 3-4, both little-endian), and the
 * control units the drivers register.
 */
abstract class OvenJob {

	static Running running;
	/** What the drivers log (java.util.logging "drivers.<pid>"); the logger is held here so that it keeps the handler. */
	static final Logger DRIVERS = Logger.getLogger("drivers");
	static final List<LogRecord> logged = new ArrayList<>();
	static final Handler LOG = new Handler() {
		public void publish(LogRecord r) {
			synchronized (logged) {
				logged.add(r);
			}
		}

		public void flush() {
		}

		public void close() {
		}
	};

	@BeforeAll
	static void start() throws Exception {
		DRIVERS.addHandler(LOG);
		running = new Running();
		HomebusTest.setting(running, "login_required", Boolean.FALSE);
	}

	@AfterAll
	static void stop() throws Exception {
		running.stop();
		DRIVERS.removeHandler(LOG);
	}

	/** An oven stand-in on the given address that has connected: appliance type and software version as in table 0x24. */
	static Object oven(String address, int descriptor, int applianceType, int software) throws Exception {
		String last = address.substring(address.lastIndexOf('.') + 1);
		Object oven = running.appliance(address, descriptor,
				HoodTest.hex(String.format("0A1B2C3D4E%02X000000000000", Integer.parseInt(last))),
				HoodTest.hex(String.format("0000%04X000100", descriptor)),
				new byte[] {0, (byte) applianceType, (byte) (applianceType >> 8), (byte) software, (byte) (software >> 8)});
		Running.invoke(oven, "connect");
		return oven;
	}

	/** The registered control unit of that type (and id prefix), within 10 s. */
	static Object unit(String type, String id) throws Exception {
		String filter = "(&(mbs.control.type=" + type + ")(mbs.control.id=" + id + "*))";
		for (int i = 0; i < 100; i++) {
			ServiceReference[] refs = running.gateway.context().getServiceReferences("org.mbs.services.cu.spi.ManagedControlUnit", filter);
			if (refs != null) {
				return running.gateway.context().getService(refs[0]);
			}
			Thread.sleep(100);
		}
		fail("no control unit " + filter);
		return null;
	}

	/** Waits until the unit's state variable has the value. */
	static void until(Object unit, String variable, Object value) throws Exception {
		Object now = null;
		for (int i = 0; i < 50 && !value.equals(now = Running.invoke(unit, "queryStateVariable", variable)); i++) {
			Thread.sleep(100);
		}
		assertEquals(value, now, variable);
	}

	static void send(Object oven, int topic, String hex) throws Exception {
		Running.invoke(oven, "send", topic, 0x40, HoodTest.hex(hex));
	}

	/** Waits until the oven got a frame on the topic with this service, length and data (hex). */
	static void sent(Object oven, int topic, String hex) throws Exception {
		String seen = "";
		for (int skip = 0; !hex.equals(seen); skip++) {
			byte[] f = (byte[]) Running.invoke(oven, "awaitFrame", topic, skip, 5000L);
			assertNotNull(f, "no frame " + hex + " on " + Integer.toHexString(topic));
			StringBuilder s = new StringBuilder();
			for (int i = 8; i < f.length; i++) {
				s.append(String.format(i == 8 ? "%02X" : " %02X", f[i]));
			}
			seen = s.toString();
		}
	}

	/** The /homebus/device page of the unit, or its answer to the action in the query ("&action=…&p1=…"). */
	static String homebus(Object unit, String... query) throws Exception {
		return HomebusTest.get(running, "/homebus/device?type=" + Running.invoke(unit, "getType") + "&id=" + Running.invoke(unit, "getId") + String.join("", query)).body();
	}

	/** The message of the last error the drivers logged with this text. */
	static String loggedError(String text) throws Exception {
		for (int i = 0; i < 50; i++) {
			synchronized (logged) {
				for (LogRecord r : logged) {
					String m = r.getMessage() + (r.getThrown() == null ? "" : ": " + r.getThrown().getMessage());
					if (m.contains(text)) {
						return m;
					}
				}
			}
			Thread.sleep(100);
		}
		fail("not logged: " + text);
		return null;
	}
}
