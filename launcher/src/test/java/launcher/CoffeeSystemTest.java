/*
 * End-to-end tests of a coffee system against a running gateway: a simulated appliance connects
 * and the driver's control unit is found. Frames from the appliance then change its state, and
 * actions, run directly or over /homebus, produce frames the appliance receives. The tests share
 * static state and run in their declared order, because later ones use the unit id found first and
 * count frames sent by earlier ones.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * 010: a coffee system (descriptor 0x5E03, software 1067) joins the gateway, the coffee driver
 * serves it, its frames set the state and its actions send their frames, also when run over
 * /homebus.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CoffeeSystemTest {

	static final String TYPE = "coffeesystem";

	static Running running;
	static Appliances appliances;
	static Object coffee;
	/**
	 * Set by the first test and used by all later ones.
	 */
	static String id;

	@BeforeAll
	static void start() throws Exception {
		running = new Running();
		appliances = new Appliances(running);
		// The appliance connects right away, so the driver can register the unit while the first
		// test waits for it.
		coffee = appliances.connect("127.0.0.2", 0x5E03, "0001002B04");
	}

	@AfterAll
	static void stop() throws Exception {
		running.stop();
	}

	@Test
	@Order(1)
	void driverAttachesACoffeeSystemUnit() throws Exception {
		id = appliances.unit(TYPE);
		assertEquals(1067, appliances.state(TYPE, id, "softwareVersion"));
		assertEquals((short) 0x5E03, appliances.state(TYPE, id, "deviceDescriptor"));
	}

	@Test
	@Order(2)
	void framesSetTheState() throws Exception {
		Appliances.send(coffee, 0x0E81, 0x00, "05 00 03");
		Appliances.send(coffee, 0x0E85, 0x00, "80 05 00 00 01 2C 02 03");
		Appliances.send(coffee, 0x0E89, 0x00, "00 80 00 14 42 00 00");
		Appliances.send(coffee, 0x02C0, 0x00, "00 30 21 02");
		// The frames are handled asynchronously, so each value is polled until it matches rather
		// than read once.
		appliances.awaitState(TYPE, id, "deviceState", 5);
		appliances.awaitState(TYPE, id, "internalDeviceState", (byte) 3);
		appliances.awaitState(TYPE, id, "programId", (byte) 5);
		appliances.awaitState(TYPE, id, "infoText", 300);
		appliances.awaitState(TYPE, id, "servingsNumber", 3);
		appliances.awaitState(TYPE, id, "descaleInfo", true);
		appliances.awaitState(TYPE, id, "remoteControlEnabled", true);
		appliances.awaitState(TYPE, id, "localControlActive", true);
		appliances.awaitState(TYPE, id, "beanContainerEmpty", true);
		appliances.awaitState(TYPE, id, "doorClosed", true);
		appliances.awaitState(TYPE, id, "waterOutletInserted", true);
	}

	@Test
	@Order(3)
	void actionsSendTheirFrames() throws Exception {
		appliances.invoke(TYPE, id, "setLighting", new Object[] {1, 2, 10});
		assertArrayEquals(HoodTest.hex("00 0A 02 06 10 06 07 01 02 0A 00 00"), Appliances.frame(coffee, 0x02C0, 0));
		appliances.invoke(TYPE, id, "requestCookingParameters", null);
		assertArrayEquals(HoodTest.hex("40 00"), Appliances.frame(coffee, 0x0E85, 0));

		Exception e = assertThrows(Exception.class, () -> appliances.invoke(TYPE, id, "setLighting", new Object[] {3, 1, 1}));
		// The message may arrive wrapped by the reflective call, so the cause is read when there
		// is one.
		assertEquals("lightingNumber is out of range, must be [1, 2]", (e.getCause() != null ? e.getCause() : e).getMessage());
		appliances.invoke(TYPE, id, "switchOff", null);
		// The rejected call sent nothing, so the switchOff frame is the second one on 0x02C0, skip
		// 1.
		assertArrayEquals(HoodTest.hex("00 0A 02 06 10 06 0B 00 00 00 00 00"), Appliances.frame(coffee, 0x02C0, 1), "no frame for the wrong zone");
	}

	@Test
	@Order(4)
	void homebusShowsTheStateAndRunsAnAction() throws Exception {
		String page = HomebusTest.runAction(running, TYPE, id, "setProgramChoise&p1=2");
		assertTrue(page.contains("<key name=\"Bean container empty\" value=\"true\" group=\"status\" />"), page);
		// The /homebus action gives the third frame on that topic, after setLighting and
		// switchOff.
		assertArrayEquals(HoodTest.hex("00 0A 02 06 10 06 0C 02 00 00 00 00"), Appliances.frame(coffee, 0x02C0, 2));
	}
}
