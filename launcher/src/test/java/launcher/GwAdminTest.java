package launcher;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * 004: the ControlUnitAdmin finds the CONNECTION_MANAGER and TIME_MANAGER units, they answer
 * queries and actions, and TIME_MANAGER sends its time frame to the bus group.
 */
class GwAdminTest {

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
			assertEquals(3600000, Running.invoke(admin, "queryStateVariable", "TIME_MANAGER", TM, "gmtOffset"));
			assertEquals("GMT+01:00", Running.invoke(admin, "queryStateVariable", "TIME_MANAGER", TM, "currentTimeZone"));

			Running.invoke(admin, "invokeAction", "TIME_MANAGER", TM, "set12hformat", Boolean.TRUE);
			assertEquals(Boolean.TRUE, Running.invoke(admin, "queryStateVariable", "TIME_MANAGER", TM, "is12hformat"));
			Object cm = running.gateway.service("org.osgi.service.cm.ConfigurationAdmin");
			Object saved = Running.invoke(Running.invoke(cm, "getConfiguration", "TIME_MANAGER_CONFIG", null), "getProperties");
			assertEquals(Boolean.TRUE, Running.invoke(saved, "get", "is12hformat"));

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
		try {
			Object admin = running.gateway.service("org.mbs.services.cu.ControlUnitAdmin");
			BundleContext stubs = FrameworkUtil.getBundle(admin.getClass()).getBundleContext();
			String name = "org.mbs.services.ehs.EHSNetworkController";
			assumeTrue(stubs.getServiceReference(name) == null, "the EHS stack's controller sends to the bus; its tests cover the frame");
			BlockingQueue<Object[]> sent = new LinkedBlockingQueue<>();
			Class<?> type = stubs.getBundle().loadClass(name);
			stubs.registerService(name, Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (p, m, args) -> sent.add(args)), null);

			Running.invoke(admin, "invokeAction", "TIME_MANAGER", TM, "sendCurrentTime", null);
			Object[] group = sent.poll(5, TimeUnit.SECONDS);
			assertEquals(0xC0, group[0]);
			assertEquals((short) 4544, Running.invoke(group[1], "getMessageTopic"));
			byte[] smh = (byte[]) Running.invoke(group[1], "getData");
			int sent24 = smh[2] * 3600 + smh[1] * 60 + smh[0];
			int now = LocalTime.now(ZoneId.of("Europe/Berlin")).toSecondOfDay();
			assertTrue(Math.abs(now - sent24) < 5 || Math.abs(now - sent24) > 86395, sent24 + " vs " + now);
		} finally {
			running.stop();
		}
	}
}
