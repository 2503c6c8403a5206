/*
 * Attaches two ovens that differ only in software version and waits for the driver's control
 * units. It then feeds oven frames and checks state variables, the web pages and the frames the
 * driver sends back for actions. It runs on the gateway shared through OvenJob, whose helpers poll
 * for units, values, frames and logged errors.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * 015 over the 034 oven base: an OV_H4000 oven (software 675) and one whose software version is
 * in the preset bmSoftwareVersions (676, typed OV_H4680_BM) attach to the OV_H4000 driver.
 */
class OvenH4000Test extends OvenJob {

	@Test
	void ovenFollowsItsFramesAndSendsItsActions() throws Exception {
		Object oven = oven("127.0.0.2", 0x5E01, 0, 675);
		Object bm = oven("127.0.0.3", 0x5E01, 0, 676);
		Object unit = unit("OV_H4000", "OV_H4000.");
		assertEquals(675, Running.invoke(unit, "queryStateVariable", "softwareVersion"));
		// Version 676 reaches a unit of the other type under the same driver's id prefix.
		assertEquals(676, Running.invoke(unit("OV_H4680_BM", "OV_H4000."), "queryStateVariable", "softwareVersion"));
		sent(bm, 0x02C0, "40 02 00 21");
		sent(oven, 0x02C0, "40 06 01 20 07 28 01 00");

		send(oven, 0x0E81, "05 00 00");
		until(unit, "deviceState", 5);
		send(oven, 0x02C0, "00 10 1E 0F 01");
		// 4530 is 30 + 15·60 + 1·3600, built from the data bytes 1E, 0F and 01.
		until(unit, "timer", 30 + 15 * 60 + 3600);
		send(oven, 0x02C0, "00 15 00 50 00 2D");
		until(unit, "actualCoreTemp", 45);
		// The same frame carried 0x50 = 80 ahead of 0x2D = 45.
		assertEquals(80, Running.invoke(unit, "queryStateVariable", "setCoreTemp"));
		send(oven, 0x0E82, "1E 00");
		until(unit, "startTime", (short) 30);
		// Milliseconds from now to the absolute start, minus one hour for the gateway's clock; the
		// result must come within 5 s of 30 minutes.
		long start = (Long) Running.invoke(unit, "queryStateVariable", "startTimeAbs") - System.currentTimeMillis() - 3600000;
		assertTrue(Math.abs(start - 30 * 60000) < 5000, "in 30 min, on the gateway's clock (GMT+1): " + start);
		send(oven, 0x0E83, "1E 01");
		// 90 is 0x1E + 0x01·60.
		until(unit, "remainingTime", (short) 90);

		// cooking parameters: function 5, info text 7, own program slot 2, step 1, automatic program 1, function 3
		send(oven, 0x0E85, "80 00 05 00 07 02 01 00 01 00 00 03");
		until(unit, "automaticTextId", 82);
		assertEquals(5, Running.invoke(unit, "queryStateVariable", "functionId"));
		sent(oven, 0x02C0, "40 08 01 21 0C 28 03 01 01 00");
		send(oven, 0x02C0, "01 21 " + "42 72 65 61 64" + " 00".repeat(10) + " 00 01 00 00 01 00 02 01" + " 00".repeat(17));
		// The program unit's id is the oven unit's id plus the slot, 2.
		Object program = unit("OV_H4000_PROGRAM", Running.invoke(unit, "getId") + ".2");
		assertEquals("Bread", Running.invoke(program, "queryStateVariable", "name"));
		assertTrue(HomebusTest.get(running, "/homebus").body().contains("<name>Oven</name>"));
		String page = homebus(unit);
		assertTrue(page.contains("name=\"Automatic program\" value=\"Convection Crisp system\""), page);
		assertTrue(page.contains("name=\"Own program\" value=\"Bread\""), page);
		assertTrue(page.contains("name=\"Function id\" value=\"5\""), page);

		Running.invoke(unit, "invokeAction", "requestTimer", null);
		sent(oven, 0x02C0, "40 02 00 10");
		assertTrue(homebus(unit, "&action=setTargetTemperature&p1=200").contains("<ok "));
		// 0x00C8 = 200 carries the target temperature just requested.
		sent(oven, 0x0E87, "00 04 00 01 00 C8");
		Running.invoke(unit, "invokeAction", "requestCookingParameters", null);
		sent(oven, 0x0E85, "40 00");

		send(oven, 0x02C0, "00 10 05");
		// A three-byte timer frame is too short and is only logged, so the timer keeps 4530.
		assertTrue(loggedError("less than the expected value: 3 < 5").length() > 0);
		assertEquals(4530, Running.invoke(unit, "queryStateVariable", "timer"));
	}
}
