package launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

/**
 * Test helper for the appliance jobs: reaches a driver's control unit through ControlUnitAdmin
 * (by reflection) and reads the frames an appliance stand-in received.
 */
class Units {

	static Object admin(Running running) throws Exception {
		return running.gateway.service("org.mbs.services.cu.ControlUnitAdmin");
	}

	/** Waits for the control unit of the type and returns its id, found through ControlUnitAdmin. */
	static String id(Running running, String type) throws Exception {
		HoodTest.await(running, "org.mbs.services.cu.spi.ManagedControlUnit", "(mbs.control.type=" + type + ")", true);
		String[] ids = (String[]) Running.invoke(admin(running), "findControlUnits", type, null, null);
		assertEquals(1, ids.length, type);
		assertNotNull(Running.invoke(admin(running), "getControlUnit", type, ids[0]));
		return ids[0];
	}

	static Object state(Running running, String type, String id, String var) throws Exception {
		return Running.invoke(admin(running), "queryStateVariable", type, id, var);
	}

	/** Waits up to 5 s until the state variable holds the value, and asserts it. */
	static void awaitState(Running running, String type, String id, String var, Object expected) throws Exception {
		for (int i = 0; i < 50 && !expected.equals(state(running, type, id, var)); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, state(running, type, id, var), type + " " + var);
	}

	/** Invokes the action through ControlUnitAdmin; what the action throws is thrown on. */
	static Object act(Running running, String type, String id, String action, Object... args) throws Exception {
		try {
			return Running.invoke(admin(running), "invokeAction", type, id, action, args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	/** The data bytes (hex) of the appliance's received frame of the topic after skip such frames. */
	static String frame(Object appliance, int topic, int skip) throws Exception {
		byte[] f = (byte[]) Running.invoke(appliance, "awaitFrame", topic, skip, 5000L);
		assertNotNull(f, "frame " + Integer.toHexString(topic) + " #" + skip);
		StringBuilder s = new StringBuilder();
		for (byte b : Arrays.copyOfRange(f, 10, f.length)) {
			s.append(s.length() == 0 ? "" : " ").append(String.format("%02X", b));
		}
		return s.toString();
	}
}
