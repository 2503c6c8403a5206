package launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

/**
 * Test helper for the appliance jobs (beside Appliances): an action through ControlUnitAdmin that
 * throws on what the action throws, and an appliance's received frame as hex data.
 */
class Units {

	/** Invokes the action through ControlUnitAdmin; what the action throws is thrown on. */
	static Object act(Running running, String type, String id, String action, Object... args) throws Exception {
		try {
			return Running.invoke(running.gateway.service("org.mbs.services.cu.ControlUnitAdmin"), "invokeAction", type, id, action, args);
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
