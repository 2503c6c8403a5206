/*
 * Starts one gateway for the class and attaches two washing machines with descriptor 0x5604 that
 * differ in their extended id, each served as its own unit type. Attaching answers the four
 * settings reads each machine gets with the same 32-byte block. The tests run in a fixed order on
 * this shared state: settings, then state from frames, then actions, then the homebus page. The
 * index passed to frame counts the frames of that topic a machine has received since it connected,
 * so the indexes continue from one test to the next.
 */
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
 * 020: two washing machine stand-ins (descriptor 0x5604) join, software 1064 served as WM_W2889
 * and 1141 as WM_W3889; each reads its settings blocks in its layout, takes the state its frames
 * carry, and the machine sends its commands, also when run over /homebus.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WashingMachineTest {

	static Running running;
	static Appliances apps;
	static Object w2889, w3889;
	static String id2889, id3889;

	@BeforeAll
	static void start() throws Exception {
		running = new Running();
		apps = new Appliances(running);
		w2889 = attach("127.0.0.2", "0001002804", "WM_W2889");
		id2889 = apps.unit("WM_W2889");
		w3889 = attach("127.0.0.3", "0001007504", "WM_W3889");
		id3889 = apps.unit("WM_W3889");
	}

	/** Connects a machine with that software version and answers its four settings reads with 32 bytes, byte i holding i. */
	static Object attach(String address, String extId, String type) throws Exception {
		Object machine = apps.connect(address, 0x5604, extId);
		apps.unit(type);
		// Bytes 0 and 1 are fixed; each of bytes 2 to 31 holds its own index, so a setting's value
		// shows the offset it was read from.
		String block = "01 20";
		for (int i = 2; i < 32; i++) {
			block += String.format(" %02X", i);
		}
		for (int b = 0; b < 4; b++) {
			// Read b comes after b earlier reads and ends in b; its answer is sent before the next
			// read is awaited.
			assertEquals("01 20 07 28 01 0" + b, frame(machine, 0x02C0, b));
			Running.invoke(machine, "send", 0x02C0, 0x40, HoodTest.hex(block));
		}
		return machine;
	}

	@AfterAll
	static void stop() throws Exception {
		running.stop();
	}

	@Test
	@Order(1)
	void settingsAreReadInTheVersionsLayout() throws Exception {
		apps.awaitState("WM_W2889", id2889, "settingAbsStartTime", 13 * 60 + 14);
		assertEquals((byte) 11, apps.state("WM_W2889", id2889, "settingWaterIntake"));
		assertEquals((byte) 23, apps.state("WM_W2889", id2889, "settingDeviceType"));
		assertEquals((byte) 6, apps.state("WM_W2889", id2889, "settingLanguage"));
		apps.awaitState("WM_W3889", id3889, "settingShockAbsorber", (byte) 31);
		// Same block, different values per version: water intake is 11 on WM_W2889 and 10 here,
		// language 6 and 7, since each layout reads other offsets.
		assertEquals((byte) 10, apps.state("WM_W3889", id3889, "settingWaterIntake"));
		assertEquals((byte) 7, apps.state("WM_W3889", id3889, "settingLanguage"));
		assertEquals((byte) 27, apps.state("WM_W3889", id3889, "settingLock"));
	}

	@Test
	@Order(2)
	void stateTakesTheFramesValues() throws Exception {
		for (Object m : new Object[] {w2889, w3889}) {
			// Both machines get the same frame; WM_W2889 is expected to read extraIntensive as
			// true, WM_W3889 as false.
			Running.invoke(m, "send", 0x0E86, 0x40, HoodTest.hex("80 01 2C 28 8C 40 00 01 1E"));
		}
		apps.awaitState("WM_W2889", id2889, "extraIntensive", Boolean.TRUE);
		apps.awaitState("WM_W3889", id3889, "soakTime", 90);
		assertEquals(Boolean.FALSE, apps.state("WM_W3889", id3889, "extraShort"));
		assertEquals(Boolean.FALSE, apps.state("WM_W3889", id3889, "extraIntensive"));
		assertEquals(300, apps.state("WM_W3889", id3889, "programId"));
		assertEquals((byte) 40, apps.state("WM_W3889", id3889, "temperature"));
		assertEquals(1400, apps.state("WM_W3889", id3889, "spinningSpeed"));

		String[] frames = {"0E81:05 00 05", "0E83:2D 00", "0E84:01 04 02", "02C0:00 50 03 02", "02C0:00 16 05", "02C0:00 14 02", "0E89:00 80 00 18 08"};
		for (String f : frames) {
			Running.invoke(w2889, "send", Integer.parseInt(f.substring(0, 4), 16), 0x40, HoodTest.hex(f.substring(5)));
		}
		apps.awaitState("WM_W2889", id2889, "indWarmWaterInlet", Boolean.TRUE);
		assertEquals(5, apps.state("WM_W2889", id2889, "deviceState"));
		assertEquals((short) 45, apps.state("WM_W2889", id2889, "remainingTime"));
		assertEquals((byte) 4, apps.state("WM_W2889", id2889, "currentPhase"));
		assertEquals((byte) 2, apps.state("WM_W2889", id2889, "currentPhaseIndex"));
		assertEquals((byte) 3, apps.state("WM_W2889", id2889, "sensorLoad"));
		assertEquals((byte) 2, apps.state("WM_W2889", id2889, "sensorDetergent"));
		assertEquals(Boolean.TRUE, apps.state("WM_W2889", id2889, "failWaterIntake"));
		assertEquals(Boolean.FALSE, apps.state("WM_W2889", id2889, "failTechnical"));
		assertEquals(Boolean.TRUE, apps.state("WM_W2889", id2889, "infDoorLocked"));
	}

	@Test
	@Order(3)
	void actionsSendTheirFrames() throws Exception {
		act(running, "WM_W2889", id2889, "requestLoadSensor");
		// Index 4 is the first 02C0 frame after the four settings reads made while attaching.
		assertEquals("00 50", frame(w2889, 0x02C0, 4));
		act(running, "WM_W2889", id2889, "setChildLock", false);
		assertEquals("02 06 10 06 05 00 00 00 00 00", frame(w2889, 0x02C0, 5));
		act(running, "WM_W2889", id2889, "requestShortKeyProgram", 2);
		assertEquals("01 21 0C 08 03 10 02 00", frame(w2889, 0x02C0, 6));
		// This reply fills the favourite2 state, awaited through its soak time of 90 before the
		// other fields are read.
		Running.invoke(w2889, "send", 0x02C0, 0x40, HoodTest.hex("01 21 01 2C 28 8C 00 41 00 01 1E"));
		apps.awaitState("WM_W2889", id2889, "favourite2.soakTime", 90);
		assertEquals(300, apps.state("WM_W2889", id2889, "favourite2.programId"));
		assertEquals(Boolean.TRUE, apps.state("WM_W2889", id2889, "favourite2.extraSoak"));
		assertEquals(Boolean.FALSE, apps.state("WM_W2889", id2889, "favourite2.extraShortKey"));
		act(running, "WM_W2889", id2889, "setSetting", 5, 2);
		assertEquals("02 20 0B 04 00 05 02 00", frame(w2889, 0x02C0, 7));
		// Index 8: after setSetting the machine receives the read of settings block 0 again, the
		// same frame as its first read.
		assertEquals("01 20 07 28 01 00", frame(w2889, 0x02C0, 8));
		act(running, "WM_W3889", id3889, "setProgramParameters", 300, true, false, false, false, false, true);
		// setProgramParameters yields two 0E86 frames, taken as indexes 0 and 1.
		assertEquals("F0 0E 04 01 00 01 2C", frame(w3889, 0x0E86, 0));
		assertEquals("F0 0E 04 02 00 01 00 00", frame(w3889, 0x0E86, 1));
		// Units.act unwraps the InvocationTargetException, so the driver's
		// IllegalArgumentException reaches assertThrows itself.
		Exception e = assertThrows(IllegalArgumentException.class, () -> act(running, "WM_W3889", id3889, "setAdditionalName", "a name of more than 22 letters"));
		assertEquals("The name length is bigger than the maximum allowed size!", e.getMessage());
	}

	@Test
	@Order(4)
	void homebusShowsTheStateAndRunsAnAction() throws Exception {
		String page = HomebusTest.runAction(running, "WM_W2889", id2889,
				"setShortKeyProgram&p1=3&p2=300&p3=true&p4=false&p5=true&p6=false&p7=false&p8=true&p9=40&p10=1200&p11=90");
		assertTrue(page.contains("<key name=\"Favourite 2: soak time (min)\" value=\"90\" group=\"favourite2\" />"), page);
		// Index 9 continues the count from actionsSendTheirFrames, which is why the method order
		// is fixed.
		assertEquals("02 21 0A 0D 10 03 00 00 01 2C 28 78 00 09 00 01 1E", frame(w2889, 0x02C0, 9));
	}
}
