package launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Objects;

/**
 * Test helper for the appliance drivers: an appliance stand-in (stubs.appliance.Appliance, taken
 * from the stubs bundle) that joins the running gateway, and the control unit a driver gives it,
 * reached through the ControlUnitAdmin as its users do.
 */
class Appliances {

	final Running running;
	final Object admin;

	Appliances(Running running) throws Exception {
		this.running = running;
		admin = running.gateway.service("org.mbs.services.cu.ControlUnitAdmin");
	}

	/** An appliance on the given loopback address with its descriptor and extended identification (table 0x24), connected. */
	Object connect(String address, int descriptor, String extId) throws Exception {
		Object appliance = running.appliance(address, descriptor,
				HoodTest.hex("0A1B2C3D4E" + address.substring(address.length() - 1) + "F000000000000"), HoodTest.hex("00000000000100"), HoodTest.hex(extId));
		Running.invoke(appliance, "connect");
		return appliance;
	}

	/** The id of the one control unit of that type, once the driver has registered it (within 10 s). */
	String unit(String type) throws Exception {
		for (int i = 0; i < 100; i++) {
			String[] ids = (String[]) Running.invoke(admin, "findControlUnits", type, null, null);
			if (ids.length > 0) {
				assertEquals(1, ids.length);
				return ids[0];
			}
			Thread.sleep(100);
		}
		fail("no control unit of type " + type);
		return null;
	}

	Object state(String type, String id, String var) throws Exception {
		return Running.invoke(admin, "queryStateVariable", type, id, var);
	}

	/** Waits until the state variable has the value (arrays compared by content). */
	void awaitState(String type, String id, String var, Object expected) throws Exception {
		Object value = null;
		for (int i = 0; i < 50 && !Objects.deepEquals(expected, value = state(type, id, var)); i++) {
			Thread.sleep(100);
		}
		assertTrue(Objects.deepEquals(expected, value), var + ": expected " + expected + " but was " + value);
	}

	Object invoke(String type, String id, String action, Object args) throws Exception {
		return Running.invoke(admin, "invokeAction", type, id, action, args);
	}

	static void send(Object appliance, int topic, int service, String hex) throws Exception {
		Running.invoke(appliance, "send", topic, service, HoodTest.hex(hex));
	}

	/** Service, length and data of the skip-th frame of that topic the appliance received, or null. */
	static byte[] frame(Object appliance, int topic, int skip) throws Exception {
		byte[] f = (byte[]) Running.invoke(appliance, "awaitFrame", topic, skip, 5000L);
		return f == null ? null : Arrays.copyOfRange(f, 8, f.length);
	}

	/** Answers a settings read: waits for the request of that block and sends the block's data on 704. */
	static void answerSettings(Object appliance, int skip, String request, String data) throws Exception {
		assertArrayEquals(HoodTest.hex(request), frame(appliance, 0x02C0, skip), "settings request " + skip);
		send(appliance, 0x02C0, 0x40, data);
	}
}
