/*
 * Registers a hand-built hood control unit with the running gateway and checks three things over
 * the HTTP /homebus pages and the UDP event socket on port 2810: that the unit is listed, that its
 * actions reach it, and that actions and state changes are announced. The proxy answers state
 * queries from the shared vars map and records each invokeAction call in invoked, so tests can
 * read back what the web layer sent. start must run first. It binds the event socket before the
 * gateway is created, so announcements already have a receiver. It also aborts the whole class
 * when no ControlUnitAdmin service is registered.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * 002/027 Homebus with an appliance: a control unit of the hood's type, registered here as the
 * platform registers a driver's control unit, is listed from the hood bundle's definition, runs
 * actions and announces them and its state changes. Needs the control-unit registry
 * (ControlUnitAdmin) and the hood bundle (013).
 */
class HomebusApplianceTest {

	static Running running;
	static DatagramSocket events;
	/**
	 * State variables the proxy returns from queryStateVariable; a name not put here answers null.
	 * deviceDescriptor holds HoodTest.HOOD narrowed to a short.
	 */
	static final HashMap<String, Object> vars = new HashMap<>();
	/**
	 * Each invokeAction call is appended as the action name followed by Arrays.toString of its
	 * arguments, so setLighting with 1 and 200 gives "setLighting[1, 200]".
	 */
	static final List<String> invoked = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		events = new DatagramSocket(new InetSocketAddress("127.0.0.1", 2810));
		running = new Running();
		// assumeTrue aborts rather than fails every test of this class when the registry service
		// is absent.
		assumeTrue(running.gateway.service("org.mbs.services.cu.ControlUnitAdmin") != null, "no ControlUnitAdmin yet");
		// The login is turned off so the plain GETs below get answers instead of 401.
		HomebusTest.setting(running, "login_required", Boolean.FALSE);
		vars.put("deviceState", 5);
		vars.put("deviceDescriptor", (short) HoodTest.HOOD);
		vars.put("productModel", "DA 6000");
		vars.put("powerLevelVentilation1", 2);
		vars.put("lighting1", 0);
		vars.put("greaseFilterTimerFinished", Boolean.TRUE);
		// The loop keeps the context of the last bundle whose symbolic name ends with ".stubs".
		BundleContext stubs = null;
		for (Bundle bundle : running.gateway.context().getBundles()) {
			if (bundle.getSymbolicName().endsWith(".stubs")) {
				stubs = bundle.getBundleContext();
			}
		}
		// The interface is loaded through that bundle, so the proxy implements the same Class
		// object the framework's services are typed against.
		Class<?> type = stubs.getBundle().loadClass("org.mbs.services.cu.spi.ManagedControlUnit");
		// Object methods are answered by identity so the service registry can hash and compare the
		// proxy; every other method not listed returns null.
		Object cu = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> switch (method.getName()) {
			case "getType" -> "hood";
			case "getId" -> "hood.1";
			case "queryStateVariable" -> vars.get(args[0]);
			// List.add is evaluated for its side effect; the ternary yields null either way as
			// invokeAction's result.
			case "invokeAction" -> invoked.add(args[0] + Arrays.toString((Object[]) args[1])) ? null : null;
			case "hashCode" -> System.identityHashCode(proxy);
			case "equals" -> proxy == args[0];
			case "toString" -> "hood.1";
			default -> null;
		});
		Hashtable<String, Object> properties = new Hashtable<>();
		// The properties repeat the type and id the proxy answers, plus device.type, so filters on
		// them find the unit.
		properties.put("mbs.control.type", "hood");
		properties.put("mbs.control.id", "hood.1");
		properties.put("device.type", "ehs");
		// Registering through that bundle's context makes the service belong to it, under both the
		// SPI and the public interface names.
		stubs.registerService(new String[] {type.getName(), "org.mbs.services.cu.ControlUnit"}, cu, properties);
	}

	@AfterAll
	static void stop() throws Exception {
		running.stop();
		events.close();
	}

	@Test
	void applianceIsListedWithItsInformationAndActions() throws Exception {
		// until retries because the unit appears in the list only after the platform has picked up
		// the registration.
		String list = HomebusTest.until(() -> HomebusTest.get(running, "/homebus"), r -> r.body().contains("<device>")).body();
		assertTrue(list.contains("<type>DA 6000</type><name>Hood</name><state>5</state>"), list);
		assertTrue(list.contains("<key name=\"State\" value=\"Running\"/>"), list);
		String info = HomebusTest.get(running, "/homebus/device?type=hood&id=hood.1").body();
		assertTrue(info.contains("<key name=\"Ventilation\" value=\"2\" group=\"ventilation\" line=\"1\" />"), info);
		assertTrue(info.contains("<key name=\"Grease filter\" value=\"Change\" group=\"status\" />"), info);
		// The &amp; entities appear because the action URL sits inside XML; %1 and %2 are
		// placeholders for the two parameters.
		assertTrue(info.contains("action=setLighting&amp;p1=%1&amp;p2=%2\" group=\"light\" ><params><var><name>Light (1-3)</name></var>"), info);
		Object provider = running.gateway.service("com.branemex.xgw2000.homebus.HomebusProvider");
		// The provider is reached by reflection and must hand back the registered unit for the
		// same type and id.
		assertEquals("hood.1", Running.invoke(Running.invoke(provider, "getAppliance", "hood", "hood.1"), "getId"));
	}

	@Test
	void silentAppliancesAreListedAndShown() throws Exception {
		Appliances appliances = new Appliances(running);
		// Two more appliances join through the Appliances helper on their own addresses; only the
		// fridge's page is checked for a 200.
		appliances.connect("127.0.0.2", 0x6601, "0001002A04");
		Object dishwasher = appliances.connect("127.0.0.3", 0x5601, "0001002C04");
		String fridge = "/homebus/device?language=en&type=KFN_8767&id=" + appliances.unit("KFN_8767");
		String page = "/homebus/device?language=en&type=DW_G1000&id=" + appliances.unit("DW_G1000");
		HomebusTest.until(() -> HomebusTest.get(running, "/homebus"), r -> r.statusCode() == 200
				&& r.body().contains("<type>KFN_8767</type>") && r.body().contains("<type>DW_G1000</type>"));
		assertEquals(200, HomebusTest.get(running, fridge).statusCode());
		assertTrue(HomebusTest.get(running, page).body().contains("<key name=\"Remaining time\" value=\"0:00\""));
		// A frame from the dishwasher must change the remaining time on its page from 0:00 to
		// 1:30, so the page is polled until it does.
		Appliances.send(dishwasher, 0x0E83, 0x00, "1E 01");
		HomebusTest.until(() -> HomebusTest.get(running, page), r -> r.body().contains("<key name=\"Remaining time\" value=\"1:30\""));
	}

	@Test
	void actionReachesTheControlUnitAndIsAnnounced() throws Exception {
		HomebusTest.until(() -> HomebusTest.get(running, "/homebus"), r -> r.body().contains("<device>"));
		String ok = HomebusTest.get(running, "/homebus/device?type=hood&id=hood.1&action=setLighting&p1=1&p2=200").body();
		assertTrue(ok.contains("<ok title=\"Information\">"), ok);
		// The last entry is checked because other tests may also have added calls.
		assertEquals("setLighting[1, 200]", invoked.get(invoked.size() - 1));
		// The action announcement carries type, id and action name, but not the parameters.
		assertEquals("type=hood&id=hood.1&action=setLighting", HomebusTest.receive(events, t -> t.contains("&action=")));
		// With p1 not a number, the page must answer ACTION_INCORRECT_PARAMS.
		String wrong = HomebusTest.get(running, "/homebus/device?type=hood&id=hood.1&action=setLighting&p1=one&p2=200").body();
		assertTrue(wrong.contains("<error-type>ACTION_INCORRECT_PARAMS</error-type>"), wrong);
	}

	@Test
	void stateChangeIsAnnounced() throws Exception {
		HomebusTest.until(() -> HomebusTest.get(running, "/homebus"), r -> r.body().contains("<device>"));
		BundleContext context = running.gateway.context();
		// Finds the platform's listener for this unit by its event filter and calls it directly,
		// as a control unit reporting a change would.
		ServiceReference<?>[] listener = context.getServiceReferences("org.mbs.services.cu.StateVariableListener",
				"(mbs.control.event.filter=*hood.1*)");
		Running.invoke(context.getService(listener[0]), "stateVariableChanged", "hood", "hood.1", "deviceState", 1);
		// The state-change announcement is just type and id, with no &action= part.
		assertEquals("type=hood&id=hood.1", HomebusTest.receive(events, "type=hood&id=hood.1"::equals));
	}
}
