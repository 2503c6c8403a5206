/*
 * Starts a gateway per test and checks the UPnP root device it registers. The checks cover its
 * HTTP port property and URL state variables, the events a proxy listener receives after the alias
 * configuration changes, and the device coming back under a new friendly name. Registrations and
 * events arrive asynchronously, so each step polls or waits with a timeout.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
 * 025: the gateway's UPnP root device is registered with its URL service, and a changed alias
 * reaches the evented URL state variables and the UPnP event listeners; with 030 a new friendly
 * name restarts the device, which is registered again with that name.
 */
class RootDeviceTest {

	static final String LISTENER = "org.osgi.service.upnp.UPnPEventListener";
	static final String URL_SERVICE = "urn:schemas-branemex-gateway:serviceId:URLService";

	@Test
	void deviceIsRegisteredAndAliasChangeIsEvented() throws Exception {
		Running running = new Running();
		try {
			// 025 registers its device on the framework's STARTED event, which is delivered asynchronously.
			ServiceReference[] refs = null;
			// Polls every 100 ms for up to 10 s; the sleep sits in the update clause, so it runs
			// only after an empty lookup.
			for (int i = 0; i < 100 && refs == null; i++, Thread.sleep(100)) {
				refs = running.gateway.context().getServiceReferences("org.osgi.service.upnp.UPnPDevice",
						"(UPnP.device.manufacturer=Branemex and Cie. KG)");
			}
			assertEquals(1, refs.length);
			// The port property is a string.
			assertEquals(String.valueOf(running.httpPort), refs[0].getProperty("X_MBS_HTTP_PORT"));
			Object service = Running.invoke(running.gateway.context().getService(refs[0]), "getService", URL_SERVICE);
			Object adminUrl = Running.invoke(service, "getStateVariable", "Gateway_Admin_Interface_URL");
			assertTrue(((String) Running.invoke(adminUrl, "getCurrentValue")).endsWith(":" + running.httpPort + "/gwadmin/"));

			BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
			Bundle device = refs[0].getBundle();
			// The listener interface is loaded through the device's bundle, so the proxy
			// implements the same class the device looks for.
			Class listenerType = device.loadClass(LISTENER);
			Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class[] {listenerType},
					(proxy, method, args) -> method.getName().equals("notifyUPnPEvent") && events.add(args));
			// Registered without properties, so no filter limits which events it receives.
			running.gateway.context().registerService(LISTENER, listener, null);

			Object cm = running.gateway.service(Gateway.CONFIGURATION_ADMIN);
			Object config = Running.invoke(cm, "getConfiguration", "com.branemex.xgw2000.gateway.upnp.rootdevice.pid", null);
			Hashtable<String, Object> aliases = new Hashtable<>();
			aliases.put("aliasGwAdmin", "admin");
			aliases.put("aliasMiniBrowser", "/mini");
			// Aliases are given without a trailing slash, and one without a leading slash; the
			// event URLs still end in /admin/ and /mini/.
			Running.invoke(config, "update", aliases);

			// an event of the preset configuration may still come first
			Object[] event;
			String admin;
			do {
				// Each wait lasts up to 10 s, and no event fails the test.
				event = events.poll(10, TimeUnit.SECONDS);
				assertNotNull(event);
				// event[1] is the service id and event[2] holds the changed variables.
				assertEquals(URL_SERVICE, event[1]);
				admin = (String) ((Dictionary) event[2]).get("Gateway_Admin_Interface_URL");
			} while (admin.endsWith("/gwadmin/"));
			assertTrue(admin.endsWith(":" + running.httpPort + "/admin/"), admin);
			assertTrue(((String) ((Dictionary) event[2]).get("Mini_Browser_URL")).endsWith("/mini/"));
			// The state variable must hold the same URL as the event.
			assertEquals(admin, Running.invoke(adminUrl, "getCurrentValue"));
		} finally {
			running.stop();
		}
	}

	@Test
	void newFriendlyNameReachesTheRootDevice() throws Exception {
		Running running = new Running();
		try {
			Object network = running.gateway.service("com.branemex.xgw2000.services.common.network.NetworkService");
			Running.invoke(network, "setFriendlyName", "Kitchen gateway");
			String filter = "(&(UPnP.device.manufacturer=Branemex and Cie. KG)(UPnP.device.friendlyName=Kitchen gateway))";
			ServiceReference[] refs = null;
			// The device must reappear with the new name within 10 s.
			for (int i = 0; i < 100 && refs == null; i++, Thread.sleep(100)) {
				refs = running.gateway.context().getServiceReferences("org.osgi.service.upnp.UPnPDevice", filter);
			}
			assertNotNull(refs);
		} finally {
			running.stop();
		}
	}
}
