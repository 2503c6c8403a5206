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

	static final String[] TYPES = {"KFN_8767", "BranemexFZ", "BranemexRE", "BranemexWC"};
	static Running running;
	static Object[] fridges = new Object[4];

	@BeforeAll
	static void start() throws Exception {
		running = new Running();
		HoodTest.awaitModem(running);
		for (int i = 0; i < 4; i++) {
			fridges[i] = HoodTest.appliance(running, "127.0.0." + (2 + i), 0x6601 + i, "0A1B2C3D4E6" + i + "000000000000",
					"0000660" + (1 + i) + "000100", "0001002A04");
			Running.invoke(fridges[i], "connect");
			id(running, TYPES[i]);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		for (Object f : fridges) {
			if (f != null) Running.invoke(f, "close");
		}
		running.stop();
	}

	@Test
	void variantsAttachWithTheirCompartments() throws Exception {
		int[] branemexIds = {0x15, 0x14, 0x13, 0x20};
		for (int i = 0; i < 4; i++) {
			String id = id(running, TYPES[i]);
			assertEquals(branemexIds[i], state(running, TYPES[i], id, "branemexId"), TYPES[i]);
			assertEquals(1066, state(running, TYPES[i], id, "softwareVersion"));
		}
		assertNull(state(running, "BranemexFZ", id(running, "BranemexFZ"), "fridgeStatus"));
		assertNull(state(running, "BranemexRE", id(running, "BranemexRE"), "freezerStatus"));
	}

	@Test
	void temperaturesAndDiagnosisTakeTheFramesValues() throws Exception {
		String fr = id(running, "KFN_8767");
		Running.invoke(fridges[0], "send", 0x0E81, 0x40, HoodTest.hex("05 00 03 04 03 0B 31"));
		awaitState(running, "KFN_8767", fr, "fridgeVentilatorStatus", Boolean.TRUE);
		assertEquals(5, state(running, "KFN_8767", fr, "deviceState"));
		assertEquals((byte) 3, state(running, "KFN_8767", fr, "freezerStatus"));
		assertEquals((byte) 4, state(running, "KFN_8767", fr, "fridgeStatus"));
		assertEquals(Boolean.TRUE, state(running, "KFN_8767", fr, "childSafety"));
		assertEquals((byte) 1, state(running, "KFN_8767", fr, "powerFail"));
		assertEquals((byte) 3, state(running, "KFN_8767", fr, "freezerDoorStatus"));
		assertEquals((byte) 2, state(running, "KFN_8767", fr, "freezerTemperatureStatus"));
		assertEquals((byte) 1, state(running, "KFN_8767", fr, "fridgeDoorStatus"));
		assertEquals(Boolean.TRUE, state(running, "KFN_8767", fr, "lightFunctionStatus"));
		Running.invoke(fridges[0], "send", 0x02C0, 0x40, HoodTest.hex("00 43 00 EC"));
		awaitState(running, "KFN_8767", fr, "freezerCurrentTemperature", (byte) -20);
		Running.invoke(fridges[0], "send", 0x0E8E, 0x40, HoodTest.hex("01 10 00 02 00 08"));
		Running.invoke(fridges[0], "send", 0x0E8E, 0x40, HoodTest.hex("01 11 05"));
		awaitState(running, "KFN_8767", fr, "fridgeMaxTemperature", (byte) 8);
		assertEquals((byte) 2, state(running, "KFN_8767", fr, "fridgeMinTemperature"));
		awaitState(running, "KFN_8767", fr, "fridgeBioSensor", Boolean.TRUE);
		assertEquals(Boolean.TRUE, state(running, "KFN_8767", fr, "fridgeAirError"));
		assertEquals(Boolean.FALSE, state(running, "KFN_8767", fr, "fridgeEvaporatorError"));

		String re = id(running, "BranemexRE");
		Running.invoke(fridges[2], "send", 0x02C0, 0x40, HoodTest.hex("00 42 00 EE"));
		Running.invoke(fridges[2], "send", 0x02C0, 0x40, HoodTest.hex("00 40 00 05"));
		awaitState(running, "BranemexRE", re, "fridgeTargetTemperature", (byte) 5);
		assertNull(state(running, "BranemexRE", re, "freezerTargetTemperature"));
	}

	@Test
	void actionsSendTheirFrames() throws Exception {
		String fr = id(running, "KFN_8767");
		act(running, "KFN_8767", fr, "setFreezerTargetTemperature", -18);
		assertEquals("02 42 FF EE", frame(fridges[0], 0x02C0, 0));
		act(running, "KFN_8767", fr, "startFreezing");
		assertEquals("94", frame(fridges[0], 0x0E80, 0));
		act(running, "BranemexRE", id(running, "BranemexRE"), "startLightFunction");
		assertEquals("A6", frame(fridges[2], 0x0E80, 0));
		String wc = id(running, "BranemexWC");
		act(running, "BranemexWC", wc, "ackFridgeDoorAlarm");
		assertEquals("A0", frame(fridges[3], 0x0E80, 0));
		Exception e = assertThrows(IllegalArgumentException.class, () -> act(running, "BranemexWC", wc, "setAdditionalName", "a name of more than 22 letters"));
		assertEquals("The name length is bigger than the maximum allowed size!", e.getMessage());
	}
}
