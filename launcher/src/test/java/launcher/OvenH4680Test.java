/*
 * Attaches a plain oven and one of appliance type 13. It then checks frames read into state
 * variables, the page texts, a microwave power action, and that an unasked program reply is
 * logged.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * 016 over the 034 oven base: an OV_H4680 oven (software 3300) and one of appliance type 13
 * (typed OV_H4680_BM) attach to the OV_H4680 driver.
 */
class OvenH4680Test extends OvenJob {

	@Test
	void ovenFollowsItsFramesAndSendsItsActions() throws Exception {
		Object oven = oven("127.0.0.2", 0x5E06, 0, 3300);
		// Type 13 with software 1024 yields the OV_H4680_BM unit looked up below.
		Object bm = oven("127.0.0.3", 0x5E06, 13, 1024);
		Object unit = unit("OV_H4680", "OV_H4680.");
		Object bmUnit = unit("OV_H4680_BM", "OV_H4680.");

		send(oven, 0x0E83, "1E 01");
		// 90 is 0x1E + 0x01·60.
		until(unit, "remainingTime", (short) 90);
		send(oven, 0x0E84, "01 03");
		until(unit, "currentPhase", (byte) 3);
		send(oven, 0x0E89, "00 80 00 14 01 00");
		until(unit, "infDoorOpen", true);
		send(oven, 0x02C0, "00 31 00 0A 02 00");
		// 130 is 0x0A + 0x02·60.
		until(unit, "timeAutomaticProgram", (short) 130);
		send(oven, 0x0E85, "80 00 05 00 07 00 01 00 04 00 00 03");
		until(unit, "automaticTextId", 62);
		String page = homebus(unit);
		assertTrue(page.contains("name=\"Automatic program\" value=\"Sous vide\""), page);
		assertTrue(page.contains("name=\"Automatic program time (minutes)\" value=\"130\""), page);
		send(bm, 0x02C0, "00 21 06");
		until(bmUnit, "microwavePower", (byte) 6);

		assertTrue(homebus(bmUnit, "&action=setMicrowavePower&p1=4").contains("<ok "));
		sent(bm, 0x5E81, "00 07 F0 11 04 00 03 00 04");
		Running.invoke(unit, "invokeAction", "stop", null);
		sent(oven, 0x0E80, "00 01 02");

		send(oven, 0x02C0, "01 21" + " 00".repeat(40));
		// Forty zero bytes answer a program read nobody asked for, so the driver only logs it.
		assertTrue(loggedError("Ignoring unexpected read program response!").length() > 0);
	}
}
