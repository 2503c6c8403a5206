package launcher;

import static launcher.Units.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 014: four fridge/freezer stand-ins (descriptors 0x6601-0x6604) join; the KFN_8767 driver serves
 * each as its product variant, takes the temperatures and diagnosis they send and sends their
 * commands.
 */
class FridgeTest {

	/**
	 * Position i goes with address 127.0.0.(2 + i), descriptor 0x6601 + i and fridges[i].
	 */
	static final String[] TYPES = {"KFN_8767", "BranemexFZ", "BranemexRE", "BranemexWC"};
	static Running running;
	static Appliances apps;
	static Object[] fridges = new Object[4];

	@BeforeAll
	static void start() throws Exception {
		running = new Running();
		apps = new Appliances(running);
		for (int i = 0; i < 4; i++) {
			fridges[i] = apps.connect("127.0.0." + (2 + i), 0x6601 + i, "0001002A04");
			apps.unit(TYPES[i]);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		running.stop();
	}

	@Test
	void variantsAttachWithTheirCompartments() throws Exception {
		// Expected id state per type, in TYPES order; the message argument names the type that
		// fails.
		int[] branemexIds = {0x15, 0x14, 0x13, 0x20};
		for (int i = 0; i < 4; i++) {
			String id = apps.unit(TYPES[i]);
			assertEquals(branemexIds[i], apps.state(TYPES[i], id, "branemexId"), TYPES[i]);
			assertEquals(1066, apps.state(TYPES[i], id, "softwareVersion"));
		}
		// Each variant lacks one compartment's value: the FZ type has no fridge status and the RE
		// type no freezer status, so both read null.
		assertNull(apps.state("BranemexFZ", apps.unit("BranemexFZ"), "fridgeStatus"));
		assertNull(apps.state("BranemexRE", apps.unit("BranemexRE"), "freezerStatus"));
	}

	@Test
	void temperaturesAndDiagnosisTakeTheFramesValues() throws Exception {
		String fr = apps.unit("KFN_8767");
		// One 0x0E81 frame sets the device state and every status below; only the ventilator flag
		// is awaited, and the rest are then read directly.
		Running.invoke(fridges[0], "send", 0x0E81, 0x40, HoodTest.hex("05 00 03 04 03 0B 31"));
		apps.awaitState("KFN_8767", fr, "fridgeVentilatorStatus", Boolean.TRUE);
		assertEquals(5, apps.state("KFN_8767", fr, "deviceState"));
		assertEquals((byte) 3, apps.state("KFN_8767", fr, "freezerStatus"));
		assertEquals((byte) 4, apps.state("KFN_8767", fr, "fridgeStatus"));
		assertEquals(Boolean.TRUE, apps.state("KFN_8767", fr, "childSafety"));
		assertEquals((byte) 1, apps.state("KFN_8767", fr, "powerFail"));
		assertEquals((byte) 3, apps.state("KFN_8767", fr, "freezerDoorStatus"));
		assertEquals((byte) 2, apps.state("KFN_8767", fr, "freezerTemperatureStatus"));
		assertEquals((byte) 1, apps.state("KFN_8767", fr, "fridgeDoorStatus"));
		// This frame leaves the light function status unset, so it stays null.
		assertNull(apps.state("KFN_8767", fr, "lightFunctionStatus"));
		// The value 00 EC is read as a signed byte: 0xEC is 236, and 236 - 256 = -20.
		Running.invoke(fridges[0], "send", 0x02C0, 0x40, HoodTest.hex("00 43 00 EC"));
		apps.awaitState("KFN_8767", fr, "freezerCurrentTemperature", (byte) -20);
		// Two 0x0E8E frames; the limits 2 and 8 appear as bytes of the first, and the flags are
		// awaited separately after the second.
		Running.invoke(fridges[0], "send", 0x0E8E, 0x40, HoodTest.hex("01 10 00 02 00 08"));
		Running.invoke(fridges[0], "send", 0x0E8E, 0x40, HoodTest.hex("01 11 05"));
		apps.awaitState("KFN_8767", fr, "fridgeMaxTemperature", (byte) 8);
		assertEquals((byte) 2, apps.state("KFN_8767", fr, "fridgeMinTemperature"));
		apps.awaitState("KFN_8767", fr, "fridgeBioSensor", Boolean.TRUE);
		assertEquals(Boolean.TRUE, apps.state("KFN_8767", fr, "fridgeAirError"));
		assertEquals(Boolean.FALSE, apps.state("KFN_8767", fr, "fridgeEvaporatorError"));

		String re = apps.unit("BranemexRE");
		// On the RE variant the 00 40 frame sets the fridge target, while the freezer target stays
		// null even after the 00 42 frame.
		Running.invoke(fridges[2], "send", 0x02C0, 0x40, HoodTest.hex("00 42 00 EE"));
		Running.invoke(fridges[2], "send", 0x02C0, 0x40, HoodTest.hex("00 40 00 05"));
		apps.awaitState("BranemexRE", re, "fridgeTargetTemperature", (byte) 5);
		assertNull(apps.state("BranemexRE", re, "freezerTargetTemperature"));
	}

	@Test
	void actionsSendTheirFrames() throws Exception {
		String fr = apps.unit("KFN_8767");
		// -18 goes out as FF EE, its two-byte two's complement (65536 - 18 = 0xFFEE).
		act(running, "KFN_8767", fr, "setFreezerTargetTemperature", -18);
		assertEquals("02 42 FF EE", frame(fridges[0], 0x02C0, 0));
		// The homebus action reaches the same appliance, so its frame is 0x02C0 index 1, after the
		// one above.
		HomebusTest.runAction(running, "KFN_8767", fr, "setFridgeTargetTemperature&p1=-18");
		assertEquals("02 40 FF EE", frame(fridges[0], 0x02C0, 1));
		act(running, "KFN_8767", fr, "startFreezing");
		// Value-free commands go on 0x0E80 as one byte; each appliance keeps its own list, so each
		// first command there is index 0.
		assertEquals("94", frame(fridges[0], 0x0E80, 0));
		act(running, "BranemexRE", apps.unit("BranemexRE"), "startLightFunction");
		assertEquals("A6", frame(fridges[2], 0x0E80, 0));
		String wc = apps.unit("BranemexWC");
		act(running, "BranemexWC", wc, "ackFridgeDoorAlarm");
		assertEquals("A0", frame(fridges[3], 0x0E80, 0));
		// The name given has 30 characters, more than the 22 allowed, so the action throws
		// IllegalArgumentException with this exact message.
		Exception e = assertThrows(IllegalArgumentException.class, () -> act(running, "BranemexWC", wc, "setAdditionalName", "a name of more than 22 letters"));
		assertEquals("The name length is bigger than the maximum allowed size!", e.getMessage());
	}
}
