/*
 * Each test starts its own program and stops it in finally, then calls ControlUnitAdmin by
 * reflection. The first test finds both gateway units by type, reads their state and runs actions.
 * It also checks that the 12-hour flag is stored in the TIME_MANAGER_CONFIG configuration. The
 * second test has the current time sent to the bus and compares the frame's second of the day with
 * local time in Europe/Berlin.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.time.LocalTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

/**
 * 004: the ControlUnitAdmin finds the CONNECTION_MANAGER and TIME_MANAGER units, they answer
 * queries and actions, and TIME_MANAGER sends its time frame to the bus group.
 */
class GwAdminTest {

	/**
	 * Unit ids passed with every TIME_MANAGER and CONNECTION_MANAGER call; GwConfTest also uses
	 * TM.
	 */
	static final String TM = "com.branemex.xgw2000.impl.common.gwadmin.timemngr.pid";
	static final String CM = "com.branemex.xgw2000.impl.common.gwadmin.connmngr.pid";

	@Test
	void unitsAreFoundAndAnswerQueriesAndActions() throws Exception {
		Running running = new Running();
		try {
			Object admin = running.gateway.service("org.mbs.services.cu.ControlUnitAdmin");
			assertArrayEquals(new String[] { CM }, (String[]) Running.invoke(admin, "findControlUnits", "CONNECTION_MANAGER", null, null));
			assertArrayEquals(new String[] { TM }, (String[]) Running.invoke(admin, "findControlUnits", "TIME_MANAGER", null, null));
			// the backend connection (stand-in) is open
			assertEquals(Boolean.TRUE, Running.invoke(admin, "queryStateVariable", "CONNECTION_MANAGER", CM, "connectionEstablished"));
			// An offset of 3 600 000 ms is one hour, which the time-zone value shows as GMT+01:00.
			assertEquals(3600000, Running.invoke(admin, "queryStateVariable", "TIME_MANAGER", TM, "gmtOffset"));
			assertEquals("GMT+01:00", Running.invoke(admin, "queryStateVariable", "TIME_MANAGER", TM, "currentTimeZone"));

			Running.invoke(admin, "invokeAction", "TIME_MANAGER", TM, "set12hformat", Boolean.TRUE);
			assertEquals(Boolean.TRUE, Running.invoke(admin, "queryStateVariable", "TIME_MANAGER", TM, "is12hformat"));
			Object cm = running.gateway.service("org.osgi.service.cm.ConfigurationAdmin");
			Object saved = Running.invoke(Running.invoke(cm, "getConfiguration", "TIME_MANAGER_CONFIG", null), "getProperties");
			assertEquals(Boolean.TRUE, Running.invoke(saved, "get", "is12hformat"));

			// Hour 24 is out of range; the reflective call wraps the action's
			// IllegalArgumentException in InvocationTargetException.
			Running.invoke(admin, "invokeAction", "TIME_MANAGER", TM, "setTime", new Object[] { 10, 20, 30 });
			InvocationTargetException wrong = assertThrows(InvocationTargetException.class,
					() -> Running.invoke(admin, "invokeAction", "TIME_MANAGER", TM, "setTime", new Object[] { 24, 0, 0 }));
			assertTrue(wrong.getCause() instanceof IllegalArgumentException, wrong.getCause().toString());
		} finally {
			running.stop();
		}
	}

	@Test
	void timeManagerSendsItsTimeFrameToTheBusGroup() throws Exception {
		Running running = new Running();
		Object appliance = HoodTest.appliance(running);
		try {
			HoodTest.awaitModem(running);
			Object admin = running.gateway.service("org.mbs.services.cu.ControlUnitAdmin");
			// group frames go out as broadcasts, which reach the appliance without enrolment
			int before = 0;
			for (byte[] f : (byte[][]) Running.invoke(appliance, "getFrames")) {
				before += f.length > 7 && f[6] == 0x11 && f[7] == (byte) 0xC0 ? 1 : 0;
			}
			Running.invoke(admin, "invokeAction", "TIME_MANAGER", TM, "sendCurrentTime", null);
			byte[] frame = (byte[]) Running.invoke(appliance, "awaitFrame", 0x11C0, before, 5000L);
			assertEquals(3, frame[9]);
			// Bytes 10 to 12 are seconds, minutes and hours; for example, 30, 20 and 10 give
			// 10*3600 + 20*60 + 30 = 37230.
			int sent24 = frame[12] * 3600 + frame[11] * 60 + frame[10];
			int now = LocalTime.now(ZoneId.of("Europe/Berlin")).toSecondOfDay();
			// A gap under 5 s passes, and so does one over 86395 s, which covers the clock passing
			// midnight between sending and reading.
			assertTrue(Math.abs(now - sent24) < 5 || Math.abs(now - sent24) > 86395, sent24 + " vs " + now);
		} finally {
			running.stop();
		}
	}
}
