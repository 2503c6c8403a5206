/*
 * Attaches two steam ovens of one descriptor but software 1441 and 1201, served as units of types
 * ST_X4000 and ST_X4000C. It feeds frames and waits for the state they set, runs actions directly
 * and over the homebus page, and checks the frames sent back.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * 018 over the 034 oven base: a steam oven of software 1441 (ST_X4000) and one of software 1201
 * (ST_X4000C) attach to the ST_X4000 driver.
 */
class SteamOvenX4000Test extends OvenJob {

	@Test
	void ovenFollowsItsFramesAndSendsItsActions() throws Exception {
		Object oven = oven("127.0.0.2", 0x5E08, 0, 1441);
		Object c = oven("127.0.0.3", 0x5E08, 0, 1201);
		Object unit = unit("ST_X4000", "ST_X4000.");
		Object cUnit = unit("ST_X4000C", "ST_X4000.");

		send(oven, 0x02C0, "00 40 5A 3C");
		until(unit, "actualHumidity", 60);
		until(unit, "targetHumidity", 90);
		send(oven, 0x02C0, "00 20 00 14 01");
		// Expected 20 * 60 + 3600 = 4800.
		until(unit, "stepRemainingTime", 20 * 60 + 3600);
		send(oven, 0x02C0, "00 14 01 04");
		until(unit, "infWaterTankEmpty", true);
		// Set by the same frame as infWaterTankEmpty, so it is read at once rather than awaited.
		assertEquals(true, Running.invoke(unit, "queryStateVariable", "infDoorOpen"));
		send(oven, 0x02C0, "00 41 03");
		until(unit, "waterLevel", 3);
		send(oven, 0x0E84, "01 04");
		until(unit, "currentPhase", (byte) 104);
		send(oven, 0x0E85, "80 00 05 00 07 00 01 00 04 00 00 03");
		until(unit, "automaticTextId", 35);
		send(oven, 0x0E83, "14 00");
		until(unit, "remainingTime", (short) 20);
		String page = homebus(unit);
		assertTrue(page.contains("name=\"Automatic program\" value=\"Steam 50%\""), page);
		assertTrue(page.contains("name=\"Humidity (%)\" value=\"60\""), page);

		send(c, 0x02C0, "00 15 00 50 00 2D");
		until(cUnit, "actualCoreTemp", 45);
		send(c, 0x0E85, "80 FF FE 00 07 00 01 00 04 00 00 03");
		sent(c, 0x02C0, "40 08 01 21 0C 28 03 02 00 00");
		// The action runs on unit, so its request frame is expected at oven, not at c.
		assertTrue(homebus(unit, "&action=requestHumidity").contains("<ok "));
		sent(oven, 0x02C0, "40 02 00 40");
		Running.invoke(cUnit, "invokeAction", "requestWaterLevel", null);
		sent(c, 0x02C0, "40 02 00 41");
		// on software 1201 the remaining-time-free bit (0x02) is no descaling notice
		send(c, 0x02C0, "00 14 10 00");
		until(cUnit, "infDecalcifyingNecessary", true);
		send(c, 0x02C0, "00 14 02 00");
		until(cUnit, "infRemainingTimeFree", true);
		until(cUnit, "infDecalcifyingNecessary", false);

		// core temperatures count only for steam ovens of software 1201 and 1263
		send(oven, 0x02C0, "00 15 00 50 00 2D");
		send(oven, 0x02C0, "00 41 04");
		until(unit, "waterLevel", 4);
		assertNull(Running.invoke(unit, "queryStateVariable", "actualCoreTemp"));
	}
}
