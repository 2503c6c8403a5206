package launcher;

import static launcher.Units.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * 019: a dryer stand-in (descriptor 0x5602) joins; the TD_T4898 driver reads its settings and
 * short keys, takes the state its frames carry and sends its commands, also when run over /homebus.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DryerTest {

	static final String TYPE = "TD_T4898";
	/**
	 * Built once in start and shared by every test, so each test sees the state and frame lists
	 * the earlier ones left behind.
	 */
	static Running running;
	static Appliances apps;
	static Object dryer;
	static String id;

	@BeforeAll
	static void start() throws Exception {
		running = new Running();
		apps = new Appliances(running);
		// The returned appliance object is driven only by reflection through Running.invoke; unit
		// can only resolve the driver's id after this connect.
		dryer = apps.connect("127.0.0.2", 0x5602, "0001004C04");
		id = apps.unit(TYPE);
	}

	@AfterAll
	static void stop() throws Exception {
		running.stop();
	}

	/**
	 * Emits a frame from the appliance on the given topic, with the hex text turned into bytes by
	 * HoodTest.hex; every frame sent in these tests uses 0x40 here.
	 */
	static void send(int topic, String data) throws Exception {
		Running.invoke(dryer, "send", topic, 0x40, HoodTest.hex(data));
	}

	/** Answers short key k's read (the 704 frame after skip others) with program 0x0102+k, step k, 1 h k min. */
	static void answerShortKey(int skip, int k) throws Exception {
		// The read for key k must be the skip-th 0x02C0 frame, with k as its seventh byte; for k =
		// 1 the expected text is 01 21 0C 09 03 10 01 00.
		assertEquals("01 21 0C 09 03 10 0" + k + " 00", frame(dryer, 0x02C0, skip));
		// Only the digits holding k change, so the four answers give programs 0x103 to 0x106 and
		// drying times 61 to 64 minutes, the arrays the first test compares.
		send(0x02C0, "01 21 01 0" + (2 + k) + " 00 0" + k + " 00 01 02 01 0" + k);
	}

	@Test
	@Order(1)
	void initializationReadsSettingsAndShortKeys() throws Exception {
		assertEquals(1100, apps.state(TYPE, id, "softwareVersion"));
		// The settings read is answered before any short-key read appears, which is why the key
		// reads are frames 1 to 4.
		assertEquals("01 20 07 20 01 00", frame(dryer, 0x02C0, 0));
		// The repeat puts fourteen " 00" groups between the listed bytes and the closing 01 02.
		send(0x02C0, "01 20 00 00 03 04 01 00 02 05 06 07 00 08 09 0A 0B 0C" + " 00".repeat(14) + " 01 02");
		// Each key's read is checked and answered in turn, so key k's read has to be 0x02C0 frame
		// k.
		for (int k = 1; k <= 4; k++) {
			answerShortKey(k, k);
		}
		// Waiting here makes sure the settings answer has been applied before the following plain
		// reads.
		apps.awaitState(TYPE, id, "settingHeaterRating", (byte) 2);
		assertEquals((byte) 3, apps.state(TYPE, id, "settingDryingLevelCotton"));
		assertEquals((byte) 5, apps.state(TYPE, id, "settingLanguage"));
		// The short-key answers are applied after the settings, so the pause lets the last one
		// land before the arrays are compared.
		Thread.sleep(200);
		assertArrayEquals(new int[] {0x103, 0x104, 0x105, 0x106}, (int[]) apps.state(TYPE, id, "shortKeyProgramId"));
		assertArrayEquals(new int[] {61, 62, 63, 64}, (int[]) apps.state(TYPE, id, "shortKeyDryingTime"));
		assertArrayEquals(new boolean[] {true, true, true, true}, (boolean[]) apps.state(TYPE, id, "shortKeyExtraLowTemperature"));
	}

	@Test
	@Order(2)
	void stateTakesTheFramesValues() throws Exception {
		// Only indClean1, set from the last frame, is awaited; the other states are read without
		// waiting, which relies on the frames being handled in the order sent.
		send(0x0E81, "05 00 05");
		send(0x0E86, "80 00 05 02 05 0F 01");
		send(0x0E84, "01 03");
		send(0x0E83, "1E 01");
		send(0x02C0, "00 16 12");
		send(0x02C0, "00 14 00 05");
		send(0x0E89, "00 80 00 18 03");
		apps.awaitState(TYPE, id, "indClean1", Boolean.TRUE);
		assertEquals(5, apps.state(TYPE, id, "deviceState"));
		assertEquals(5, apps.state(TYPE, id, "programId"));
		assertEquals((byte) 2, apps.state(TYPE, id, "dryingStep"));
		assertEquals(Boolean.TRUE, apps.state(TYPE, id, "extraElectronicSavings"));
		assertEquals(Boolean.FALSE, apps.state(TYPE, id, "extraLowTemperature"));
		assertEquals((short) 75, apps.state(TYPE, id, "dryingTime"));
		assertEquals((byte) 3, apps.state(TYPE, id, "currentPhase"));
		assertEquals((short) 90, apps.state(TYPE, id, "remainingTime"));
		assertEquals(Boolean.TRUE, apps.state(TYPE, id, "failWaterLevel"));
		assertEquals(Boolean.TRUE, apps.state(TYPE, id, "failNoLoad"));
		assertEquals(Boolean.FALSE, apps.state(TYPE, id, "failTechnical"));
		assertEquals(Boolean.TRUE, apps.state(TYPE, id, "infDoorOpen"));
		assertEquals(Boolean.FALSE, apps.state(TYPE, id, "infRemoteControl"));
		assertEquals(Boolean.TRUE, apps.state(TYPE, id, "indCleanSieve"));
	}

	@Test
	@Order(3)
	void actionsSendTheirFrames() throws Exception {
		// Each action's frame is looked up by its index on that topic, so 0x0E86 gets its indexes
		// 0 and 1 from these two actions.
		act(running, TYPE, id, "selectProgram", 12);
		assertEquals("F0 0E 04 01 00 00 0C", frame(dryer, 0x0E86, 0));
		act(running, TYPE, id, "setDryingTime", 135);
		assertEquals("F0 0E 04 07 00 0F 02", frame(dryer, 0x0E86, 1));
		act(running, TYPE, id, "setChildLock", true);
		// Index 5 follows the settings read and the four short-key reads of the first test.
		assertEquals("02 06 10 06 05 01 00 00 00 00", frame(dryer, 0x02C0, 5));
		// Key 5 is outside 1 to 4, so the action throws IllegalArgumentException, and its message
		// is compared exactly.
		Exception e = assertThrows(IllegalArgumentException.class, () -> act(running, TYPE, id, "selectShortKey", 5));
		assertEquals("short key must be in the range from 1 to 4", e.getMessage());
	}

	@Test
	@Order(4)
	void aShortKeyReadWaitsForTheOneBefore() throws Exception {
		// Counts the frames the appliance has received on any topic, so that one extra frame means
		// only the first read went out.
		int before = ((byte[][]) Running.invoke(dryer, "getFrames")).length;
		act(running, TYPE, id, "requestShortKey", 1);
		// The second request runs on its own thread because it is expected to wait until the first
		// is answered; a failure there is rethrown unchecked on that thread.
		Thread second = new Thread(() -> {
			try {
				act(running, TYPE, id, "requestShortKey", 2);
			} catch (Exception x) {
				throw new RuntimeException(x);
			}
		});
		second.start();
		// After 500 ms the count must have grown by one, the read for key 1 only.
		Thread.sleep(500);
		assertEquals(before + 1, ((byte[][]) Running.invoke(dryer, "getFrames")).length, "second read sent before the first was answered");
		// This answer gives key 1 program 0x200, as checked at the end, and lets the waiting read
		// for key 2 go out.
		send(0x02C0, "01 21 02 00 00 01 00 01 02 01 00");
		// The join is bounded at 6 s so that a request that never returns cannot hang the test;
		// key 2's read is never answered.
		second.join(6000);
		Thread.sleep(200);
		assertEquals(0x200, ((int[]) apps.state(TYPE, id, "shortKeyProgramId"))[0]);
	}

	@Test
	@Order(5)
	void homebusShowsTheStateAndRunsAnAction() throws Exception {
		// The page returned after the action still shows the drying time 75 that the second test
		// set.
		String page = HomebusTest.runAction(running, TYPE, id, "selectExtras&p1=true&p2=true&p3=false");
		assertTrue(page.contains("<key name=\"Drying time (min)\" value=\"75\" group=\"program\" />"), page);
		// Index 2 on 0x0E86, after the program and drying-time frames of the third test.
		assertEquals("F0 0E 04 02 00 04 80", frame(dryer, 0x0E86, 2));
	}
}
