package launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * 009: with isOffline set, a time group message from the bus sets the gateway clock through
 * TIME_MANAGER setTime (on the modem, ehs.sipro.modem, with no internet connection).
 */
class GwConfTest {

	@Test
	void offlineGatewayTakesItsTimeFromTheBus() throws Exception {
		System.setProperty("ehs.sipro.modem", "true");
		Running running = new Running();
		try {
			BundleContext bc = running.gateway.context();
			Bundle common = null;
			for (Bundle b : bc.getBundles()) {
				common = b.getSymbolicName().endsWith("033_common") ? b : common;
			}
			String name = "com.branemex.xgw2000.services.common.time.BranemexTimeService";
			Class<?> type = common.loadClass(name);
			BlockingQueue<Object[]> clock = new LinkedBlockingQueue<>();
			common.getBundleContext().registerService(name, Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
					(p, m, args) -> {
						if (m.getName().equals("setTime")) {
							clock.add(args);
						}
						return null;
					}), null);

			Object cm = running.gateway.service("org.osgi.service.cm.ConfigurationAdmin");
			Hashtable<String, Object> offline = new Hashtable<>();
			offline.put("isOffline", Boolean.TRUE);
			Running.invoke(Running.invoke(cm, "getConfiguration", "branemex.gateway.conf.pid", null), "update", offline);
			for (int i = 0; i < 100 && !"true".equals(System.getProperty("branemex.isoffline")); i++) {
				Thread.sleep(50);
			}

			byte[] frame = { 0, 0, 0x11, (byte) 0xC0, 0, 0, 0, 30, 20, 10 };
			ServiceReference<?>[] listeners = bc.getAllServiceReferences("org.mbs.services.ehs.EHSGroupMessagesListener", null);
			for (ServiceReference<?> ref : listeners) {
				Running.invoke(bc.getService(ref), "groupMessageReceived", (Object) frame);
			}
			long offset = (Long) common.loadClass("com.branemex.xgw2000.services.common.utils.CommonUtils").getMethod("getOffset").invoke(null);
			assertArrayEquals(new Object[] { (int) (10 + 24 - offset / 3600000) % 24, 20, 30 }, clock.poll(5, TimeUnit.SECONDS));
		} finally {
			running.stop();
			System.clearProperty("ehs.sipro.modem");
			System.clearProperty("branemex.isoffline");
		}
	}
}
