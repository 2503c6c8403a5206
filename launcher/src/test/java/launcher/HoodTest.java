package launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.ServiceReference;

/**
 * 008, the EHS stack and 013: an appliance stand-in on 127.0.0.2 joins the gateway, the hood
 * driver serves it, an action run over /homebus sends its frame, an unsolicited frame reaches the
 * EHS group listeners, and the control unit goes when the appliance disconnects. The appliance
 * (stubs.appliance.Appliance) is taken from the stubs bundle and runs in the test, not in the
 * framework.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HoodTest {

	/**
	 * Descriptor compared with the ehs.device.descriptor property and formatted into the
	 * appliance's identification bytes.
	 */
	static final int HOOD = 0x5E04;
	/**
	 * LDAP filter matching only the hood unit's SPI registration, not other units such as the
	 * stack.
	 */
	static final String HOOD_UNIT = "(&(mbs.control.type=hood)(objectClass=org.mbs.services.cu.spi.ManagedControlUnit))";

	static Running running;
	static Object appliance;
	static Object unit;

	@BeforeAll
	static void start() throws Exception {
		running = new Running();
		appliance = appliance(running);
	}

	/** A hood appliance stand-in on 127.0.0.2, taken from the stubs bundle; it runs in the test, not in the framework. */
	static Object appliance(Running running) throws Exception {
		return appliance(running, HOOD);
	}

	static Object appliance(Running running, int descriptor) throws Exception {
		// %04X writes the descriptor as four hex digits, so for HOOD the second block is
		// "00005E04000100".
		return running.appliance("127.0.0.2", descriptor, hex("0A1B2C3D4E5F000000000000"),
				hex(String.format("0000%04X000100", descriptor)), hex("0001002A04"));
	}

	/**
	 * Spaces are removed first, so "00 22 05" and "002205" give the same three bytes. Each digit
	 * pair becomes one byte, and an odd trailing digit is dropped.
	 */
	static byte[] hex(String s) {
		s = s.replace(" ", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static Object app(String method, Object... args) throws Exception {
		return Running.invoke(appliance, method, args);
	}

	@AfterAll
	static void stop() throws Exception {
		running.stop();
	}

	/** Waits until the modem is up (state 3: the house address is there). */
	static void awaitModem(Running running) throws Exception {
		Object network = running.gateway.service("org.mbs.services.ehs.EHSNetworkController");
		Object modem = Running.invoke(network, "getEHSModemController");
		// Polls up to 100 times, 100 ms apart; comparing from Integer.valueOf(3) also copes with a
		// null state.
		for (int i = 0; i < 100 && !Integer.valueOf(3).equals(Running.invoke(modem, "getModemState")); i++) {
			Thread.sleep(100);
		}
		assertEquals(3, Running.invoke(modem, "getModemState"), "modem state");
	}

	static ServiceReference[] await(String objectClass, String filter, boolean present) throws Exception {
		return await(running, objectClass, filter, present);
	}

	/**
	 * getServiceReferences answers null rather than an empty array when nothing matches, so
	 * present true waits for references and false waits for none. After about 10 s fail throws,
	 * and the return after it is never reached.
	 */
	static ServiceReference[] await(Running running, String objectClass, String filter, boolean present) throws Exception {
		for (int i = 0; i < 100; i++) {
			ServiceReference[] refs = running.gateway.context().getServiceReferences(objectClass, filter);
			if ((refs != null) == present) {
				return refs;
			}
			Thread.sleep(100);
		}
		fail(objectClass + " " + filter + (present ? " missing" : " still there"));
		return null;
	}

	@Test
	@Order(1)
	void applianceIsEnrolledUnderTheHouseAddress() throws Exception {
		awaitModem(running);
		// The EHS stack's own control unit reports the modem status as a byte.
		Object stack = running.gateway.context().getService(await("org.mbs.services.cu.spi.ManagedControlUnit", "(mbs.control.type=EHS Stack)", true)[0]);
		assertEquals((byte) 3, Running.invoke(stack, "queryStateVariable", "ModemStatus"));

		app("connect");
		ServiceReference device = await("org.mbs.services.ehs.EHSDevice", "(ehs.device.descriptor=" + HOOD + ")", true)[0];
		// The house address is read as hex text from the file ha in the directory named by a
		// system property, and the appliance must hold the same value.
		String ha = new String(Files.readAllBytes(new File(System.getProperty("branemex.ha.dir"), "ha").toPath())).trim();
		assertEquals(Integer.parseInt(ha, 16), app("getHouseAddress"));
		// The gateway must have read both the basic and the extended identification during
		// enrollment.
		assertNotNull(app("awaitFrame", 0x0E8D, 0, 0L), "basic identification read");
		assertNotNull(app("awaitFrame", 0x0E8C, 0, 0L), "extended identification read");
		assertEquals(HOOD, device.getProperty("ehs.device.descriptor"));
	}

	@Test
	@Order(2)
	void hoodUnitIsRegisteredWithReadableState() throws Exception {
		ServiceReference ref = await("org.mbs.services.cu.spi.ManagedControlUnit", HOOD_UNIT, true)[0];
		assertEquals("ehs", ref.getProperty("device.type"));
		// softwareVersion is a String as a service property but an int as a state variable.
		assertEquals("1066", ref.getProperty("softwareVersion"));
		unit = running.gateway.context().getService(ref);
		assertEquals(1066, Running.invoke(unit, "queryStateVariable", "softwareVersion"));
		assertEquals(0, Running.invoke(unit, "queryStateVariable", "powerLevelVentilation1"));
	}

	@Test
	@Order(3)
	void actionOverHomebusSendsTheSelectionFrame() throws Exception {
		// The id is taken from the unit itself, so the URL uses whatever id the platform assigned.
		HomebusTest.runAction(running, "hood", (String) Running.invoke(unit, "getId"), "setVentilation&p1=1&p2=3");
		byte[] frame = (byte[]) app("awaitFrame", 0x02C0, 0, 5000L);
		assertNotNull(frame);
		// Only the bytes from offset 8 on are compared.
		assertArrayEquals(hex("00 0A 02 06 10 06 08 01 03 00 00 00"), java.util.Arrays.copyOfRange(frame, 8, frame.length));
	}

	@Test
	@Order(4)
	void applianceFrameChangesStateAndReachesTheListener() throws Exception {
		ClassLoader loader = unit.getClass().getClassLoader();
		BlockingQueue<Object[]> changes = new LinkedBlockingQueue<>();
		// The proxy implements both interfaces and queues only stateVariableChanged calls; every
		// method returns a Boolean, which void methods ignore.
		Object callback = Proxy.newProxyInstance(loader,
				new Class[] {loader.loadClass("org.mbs.services.cu.spi.CUAdminCallback"), loader.loadClass("org.mbs.services.cu.StateVariableListener")},
				(proxy, method, args) -> method.getName().equals("stateVariableChanged") && changes.add(args));
		Running.invoke(unit, "setControlUnitCallback", callback);

		app("send", 0x02C0, 0x40, hex("00 22 05"));
		// poll waits up to 5 s and gives null if no change arrived; args[2] is the variable name
		// and args[3] its value.
		Object[] change = changes.poll(5, TimeUnit.SECONDS);
		assertNotNull(change);
		assertEquals("ventilationShutdownTimer", change[2]);
		assertEquals(5, change[3]);
		assertEquals(5, Running.invoke(unit, "queryStateVariable", "ventilationShutdownTimer"));
	}

	@Test
	@Order(5)
	void unsolicitedFrameReachesTheGroupListeners() throws Exception {
		ClassLoader loader = unit.getClass().getClassLoader();
		BlockingQueue<byte[]> messages = new LinkedBlockingQueue<>();
		String name = "org.mbs.services.ehs.EHSGroupMessagesListener";
		Object listener = Proxy.newProxyInstance(loader, new Class[] {loader.loadClass(name)},
				// test 4's unsolicited frame may still be on its way to the group listeners
				(proxy, method, args) -> method.getName().equals("groupMessageReceived") && ((byte[]) args[0])[2] == 0x11 && messages.add((byte[]) args[0]));
		running.gateway.context().registerService(name, listener, null);

		app("send", 0x11C0, 0x00, hex("1E 2D 0C"));
		// The listener receives the whole group message, which must end with the three data bytes
		// sent.
		assertArrayEquals(hex("00 00 11 C0 00 00 03 1E 2D 0C"), messages.poll(5, TimeUnit.SECONDS));
	}

	@Test
	@Order(6)
	void disconnectUnregistersTheUnit() throws Exception {
		app("disconnect");
		await("org.mbs.services.cu.spi.ManagedControlUnit", HOOD_UNIT, false);
		// With a null filter, every EHSDevice must be gone, not just the hood.
		await("org.mbs.services.ehs.EHSDevice", null, false);
	}
}
