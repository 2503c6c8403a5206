/*
 * Starts the program once and connects the hob in start; the induction hob joins only in the first
 * test, after the hob's unit is found. The tests run in @Order because the later ones use the unit
 * ids set in the first. They also count 0x02C0 frame indexes from the settings reads answered
 * there. The hob frames go out with 0x00 through Appliances.send, and Appliances.frame returns the
 * bytes each driver sent.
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
 * 012: a hob HB_KM_549_554 (descriptor 0x5E05) and an induction hob IH_KM_549_554 (0x5E09) join
 * the gateway, each is served by its driver of 012, which reads its settings block; their frames
 * set the state and their actions send their frames.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HobTest {

	static final String HB = "HB_KM_549_554", IH = "IH_KM_549_554";
	/**
	 * The same settings block answers both hobs, so both drivers must show the same setting values
	 * in the first test.
	 */
	static final String SETTINGS = "01 20 09 01 00 05 02 00 00 00 00 01 06 03 01 00 02 01 00";

	static Running running;
	static Appliances appliances;
	static Object hob, inductionHob;
	static String hbId, ihId;

	@BeforeAll
	static void start() throws Exception {
		running = new Running();
		appliances = new Appliances(running);
		hob = appliances.connect("127.0.0.2", 0x5E05, "0001002D04");
	}

	@AfterAll
	static void stop() throws Exception {
		running.stop();
	}

	@Test
	@Order(1)
	void eachDriverAttachesItsHobAndReadsTheSettings() throws Exception {
		hbId = appliances.unit(HB);
		// The induction hob connects only after the hob's unit exists. The device filter carries
		// the descriptor in decimal, because adding the int to the string prints 0x5E09 as 24073.
		inductionHob = appliances.connect("127.0.0.3", 0x5E09, "0001002E04");
		HoodTest.await(running, "org.mbs.services.ehs.EHSDevice", "(ehs.device.descriptor=" + 0x5E09 + ")", true);
		ihId = appliances.unit(IH);
		assertEquals(1069, appliances.state(HB, hbId, "softwareVersion"));
		assertEquals(1070, appliances.state(IH, ihId, "softwareVersion"));
		// Each hob's 0x02C0 frame at index 0 must be the settings read, which answerSettings
		// answers with SETTINGS.
		Appliances.answerSettings(hob, 0, "40 06 01 20 07 16 01 00", SETTINGS);
		Appliances.answerSettings(inductionHob, 0, "40 06 01 20 07 16 01 00", SETTINGS);
		for (String[] unit : new String[][] {{HB, hbId}, {IH, ihId}}) {
			appliances.awaitState(unit[0], unit[1], "settingAllDef", true);
			appliances.awaitState(unit[0], unit[1], "settingTimeBuzzer", 5);
			appliances.awaitState(unit[0], unit[1], "settingPowerStepDef", 6);
			appliances.awaitState(unit[0], unit[1], "powerStepDoubling", false);
		}
	}

	@Test
	@Order(2)
	void framesSetTheState() throws Exception {
		// Every resulting state is awaited rather than read directly, and plate 1 values are read
		// under the p1. prefix.
		Appliances.send(hob, 0x0E81, 0x00, "90 00 0D");
		Appliances.send(hob, 0x02C0, 0x00, "00 32 05 09 00");
		Appliances.send(hob, 0x02C0, 0x00, "00 38 00 00 0F 00");
		Appliances.send(hob, 0x02C0, 0x00, "00 14 00 06");
		appliances.awaitState(HB, hbId, "deviceState", 1);
		appliances.awaitState(HB, hbId, "p1.powerStep", "5");
		appliances.awaitState(HB, hbId, "p1.autoHeat", true);
		appliances.awaitState(HB, hbId, "p1.potDetection", 1);
		appliances.awaitState(HB, hbId, "p1.remainingTime", (short) 15);
		appliances.awaitState(HB, hbId, "plates", 6);

		// One frame gives the induction hob device state 0x91, the locked state and four plates.
		Appliances.send(inductionHob, 0x02C0, 0x00, "00 14 08 02");
		appliances.awaitState(IH, ihId, "deviceState", 0x91);
		appliances.awaitState(IH, ihId, "lockedState", true);
		appliances.awaitState(IH, ihId, "plates", 4);
		// Plate 2 got no frame and reads as power step "0".
		assertEquals("0", appliances.state(HB, hbId, "p2.powerStep"));
	}

	@Test
	@Order(3)
	void actionsSendTheirFrames() throws Exception {
		HomebusTest.runAction(running, HB, hbId, "requestHobsParameters&p1=1");
		// Index 1 follows the settings read at index 0; the homebus action and the direct invoke
		// add indexes 1 and 2.
		assertArrayEquals(HoodTest.hex("40 02 00 32"), Appliances.frame(hob, 0x02C0, 1));
		appliances.invoke(HB, hbId, "requestPlateTimer", 1);
		assertArrayEquals(HoodTest.hex("40 02 00 38"), Appliances.frame(hob, 0x02C0, 2));
		appliances.invoke(IH, ihId, "requestDeviceState", null);
		assertArrayEquals(HoodTest.hex("40 00"), Appliances.frame(inductionHob, 0x0E81, 0));

		// A null name fails inside the driver, and the message is found on the cause of the thrown
		// exception.
		Exception e = assertThrows(Exception.class, () -> appliances.invoke(IH, ihId, "setAdditionalName", new Object[] {null}));
		assertEquals("null name", e.getCause().getMessage());
	}

	@Test
	@Order(4)
	void unlockAfterTwoLockedFramesRestoresTheState() throws Exception {
		// The induction hob is first brought back to device state 1, so the lock starts from a
		// known state.
		Appliances.send(inductionHob, 0x0E81, 0x00, "90 00 0D");
		appliances.awaitState(IH, ihId, "deviceState", 1);
		Appliances.send(inductionHob, 0x02C0, 0x00, "00 14 08 02");
		// Two locked frames in a row come before the unlock frame.
		Appliances.send(inductionHob, 0x02C0, 0x00, "00 14 08 02");
		appliances.awaitState(IH, ihId, "deviceState", 0x91);
		// Only the second byte changes, to 00; the device state returns to 1, the value it held
		// before the lock.
		Appliances.send(inductionHob, 0x02C0, 0x00, "00 14 00 02");
		appliances.awaitState(IH, ihId, "lockedState", false);
		appliances.awaitState(IH, ihId, "deviceState", 1);
	}
}
