/*
 * End-to-end tests of a dishwasher against a running gateway: the driver reads three settings
 * blocks that the simulated appliance answers, frames set the state, and actions send frames.
 * /homebus lists and drives the device, and the tabs count is checked across a gateway restart on
 * the same work directory. Static fields carry the gateway, appliance and unit id from test to
 * test, and frame indices count every frame of a topic since the start, so the order matters.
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
 * 011: a dishwasher DW_G1000 (descriptor 0x5601) joins the gateway, the driver serves it and reads
 * its three settings blocks, its frames set the state, its actions send their frames, and the tabs
 * count outlives a restart in the drivers' store; /homebus shows it by its definition.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DishwasherTest {

	static final String TYPE = "DW_G1000";

	static Running running;
	static Appliances appliances;
	static Object dishwasher;
	static String id;

	@BeforeAll
	static void start() throws Exception {
		running = new Running();
		appliances = new Appliances(running);
		dishwasher = appliances.connect("127.0.0.2", 0x5601, "0001002C04");
	}

	@AfterAll
	static void stop() throws Exception {
		running.stop();
	}

	@Test
	@Order(1)
	void driverAttachesAndReadsTheSettings() throws Exception {
		id = appliances.unit(TYPE);
		assertEquals(1068, appliances.state(TYPE, id, "softwareVersion"));
		// The three requests differ only in their eighth byte (00, 01, 02). Each answer is sent
		// only after its request has been seen, in that order.
		Appliances.answerSettings(dishwasher, 0, "40 0A 01 20 07 28 01 00 00 00 00 00", "01 20 01 00 01 01 00 01 00 01 03 02 1E 01 32 32 08");
		Appliances.answerSettings(dishwasher, 1, "40 0A 01 20 07 28 01 01 00 00 00 00", "01 20 00 05 00 06 01 02");
		Appliances.answerSettings(dishwasher, 2, "40 0A 01 20 07 28 01 02 00 00 00 00", "01 20 02 01");
		appliances.awaitState(TYPE, id, "settingSaveExtras", true);
		appliances.awaitState(TYPE, id, "settingSystemLock", false);
		appliances.awaitState(TYPE, id, "settingLanguage", (byte) 3);
		appliances.awaitState(TYPE, id, "settingWaterHardness", (byte) 8);
		// awaitState compares arrays by content, so a fresh int array can serve as the expected
		// value.
		appliances.awaitState(TYPE, id, "settingMenuPrograms", new int[] {5, 6, 0x102});
		appliances.awaitState(TYPE, id, "settingCountryVariante", (byte) 2);
		appliances.awaitState(TYPE, id, "deviceStatus", 1);
	}

	@Test
	@Order(2)
	void framesSetTheState() throws Exception {
		Appliances.send(dishwasher, 0x0E81, 0x00, "05 00 07");
		Appliances.send(dishwasher, 0x0E86, 0x00, "80 2A 11 05");
		Appliances.send(dishwasher, 0x0E83, 0x00, "1E 01");
		Appliances.send(dishwasher, 0x02C0, 0x00, "00 16 02 00 07");
		appliances.awaitState(TYPE, id, "deviceState", 5);
		// 0x12A is 298, the program value that /homebus shows later.
		appliances.awaitState(TYPE, id, "programId", 0x12A);
		appliances.awaitState(TYPE, id, "temperature", (byte) 1);
		appliances.awaitState(TYPE, id, "longerDryingExtra", true);
		appliances.awaitState(TYPE, id, "prewashExtra", false);
		appliances.awaitState(TYPE, id, "soakExtra", true);
		// These 90 appear as 1:30 on the /homebus page below.
		appliances.awaitState(TYPE, id, "remainingTime", (short) 90);
		appliances.awaitState(TYPE, id, "waterInletFailure", true);
		appliances.awaitState(TYPE, id, "failureNumber", 7);
	}

	@Test
	@Order(3)
	void actionsSendTheirFrames() throws Exception {
		appliances.invoke(TYPE, id, "setWashingParameters", new Object[] {0x12A, true, false, true});
		assertArrayEquals(HoodTest.hex("00 07 F0 0E 04 01 00 01 2A"), Appliances.frame(dishwasher, 0x0E86, 0));
		// One call sends two frames on 0x0E86, taken as skip 0 and skip 1.
		assertArrayEquals(HoodTest.hex("00 07 F0 0E 04 02 00 06 00"), Appliances.frame(dishwasher, 0x0E86, 1));
		appliances.invoke(TYPE, id, "setChildLock", true);
		// Skip 3 is used because frames 0 to 2 on 0x02C0 were the settings requests.
		assertArrayEquals(HoodTest.hex("00 0A 02 06 10 06 05 01 00 00 00 00"), Appliances.frame(dishwasher, 0x02C0, 3));
		appliances.invoke(TYPE, id, "start", null);
		assertArrayEquals(HoodTest.hex("00 01 01"), Appliances.frame(dishwasher, 0x0E80, 0));
		appliances.invoke(TYPE, id, "setStartTime", 5400);
		// The frame carries the same bytes 1E 01 that set remainingTime to 90 in
		// framesSetTheState.
		assertArrayEquals(HoodTest.hex("00 02 1E 01"), Appliances.frame(dishwasher, 0x0E82, 0));

		Exception e = assertThrows(Exception.class, () -> appliances.invoke(TYPE, id, "setAdditionalName", "a name of more than 22 letters"));
		assertEquals(IllegalArgumentException.class, e.getCause().getClass());
		// The rejected name was not stored.
		assertNull(appliances.state(TYPE, id, "additionalName"));
	}

	@Test
	@Order(4)
	void homebusShowsTheDishwasherByItsDefinition() throws Exception {
		// Lets the /homebus pages answer without a login.
		HomebusTest.setting(running, "login_required", Boolean.FALSE);
		// Polls until the list shows a device, since the unit may appear on the page only later.
		String list = HomebusTest.until(() -> HomebusTest.get(running, "/homebus?language=en"), r -> r.body().contains("<device>")).body();
		assertTrue(list.contains("<type>DW_G1000</type><name>Dishwasher</name>"), list);
		String device = HomebusTest.get(running, "/homebus/device?language=en&type=DW_G1000&id=" + id).body();
		assertTrue(device.contains("<key name=\"Program\" value=\"298\" group=\"program\" line=\"1\" />"), device);
		assertTrue(device.contains("<key name=\"Remaining time\" value=\"1:30\""), device);
		assertTrue(device.contains("action=setTabsCount&amp;p1=%1"), device);
		assertTrue(device.contains("<key name=\"Water inlet failure\" value=\"true\" group=\"alarm\" />"), device);
		HomebusTest.runAction(running, TYPE, id, "setWashingParameters&p1=299&p2=false&p3=true&p4=false");
		assertArrayEquals(HoodTest.hex("00 07 F0 0E 04 01 00 01 2B"), Appliances.frame(dishwasher, 0x0E86, 2));
		// p1=299 shows as 2B in the first frame; these frames are the third and fourth on that
		// topic.
		assertArrayEquals(HoodTest.hex("00 07 F0 0E 04 02 00 01 00"), Appliances.frame(dishwasher, 0x0E86, 3));
	}

	@Test
	@Order(5)
	void tabsCountOutlivesARestart() throws Exception {
		assertEquals(25, appliances.state(TYPE, id, "tabsCount"));
		appliances.invoke(TYPE, id, "setTabsCount", 12);
		assertEquals(12, appliances.state(TYPE, id, "tabsCount"));

		// A second gateway starts on the same work directory, where Gateway keeps the framework
		// storage, so stored data can carry over.
		Running restarted = new Running(running.workDir, running);
		running = restarted;
		appliances = new Appliances(running);
		// The same appliance reconnects to the new gateway, which must give it its old unit id.
		Running.invoke(dishwasher, "connect");
		assertEquals(id, appliances.unit(TYPE));
		assertEquals(12, appliances.state(TYPE, id, "tabsCount"));
	}
}
