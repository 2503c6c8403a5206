package launcher;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * 017 over the 034 oven base: ovens of appliance type 0, 0x0D, 0x0F and 0x1F attach to the
 * OV_H5000 driver as OV_H5000, OV_H5000_BM, ST_X5000 and ST_X5000C.
 */
class OvenH5000Test extends OvenJob {

	@Test
	void ovenFollowsItsFramesAndSendsItsActions() throws Exception {
		Object oven = oven("127.0.0.2", 0x5E07, 0, 1500);
		oven("127.0.0.3", 0x5E07, 0x0D, 1500);
		oven("127.0.0.4", 0x5E07, 0x0F, 1500);
		oven("127.0.0.5", 0x5E07, 0x1F, 1500);
		Object unit = unit("OV_H5000", "OV_H5000.");
		sent(oven, 0x02C0, "40 06 01 20 07 32 01 00");
		send(oven, 0x02C0, "01 20 00 03" + " 00".repeat(40));
		until(unit, "settingLanguage", (byte) 3);
		unit("OV_H5000_BM", "OV_H5000.");
		unit("ST_X5000", "OV_H5000.");
		unit("ST_X5000C", "OV_H5000.");
		send(oven, 0x0E81, "03 00 00");
		until(unit, "deviceState", 3);
		// cooking parameters: function 0x10, automatic program 4; the automatic text id is the function id
		send(oven, 0x0E85, "80 00 10 00 07 00 01 00 04 00 00 03");
		until(unit, "automaticTextId", 16);
		assertEquals(4, Running.invoke(unit, "queryStateVariable", "automaticId"));
		send(oven, 0x0E83, "2D 00");
		until(unit, "remainingTime", (short) 45);
		String page = homebus(unit);
		assertTrue(page.contains("name=\"Language\" value=\"3\""), page);

		assertTrue(homebus(unit, "&action=writeSetting&p1=3&p2=1").contains("<ok "));
		sent(oven, 0x02C0, "00 08 02 20 0B 04 00 03 00 01");
		Running.invoke(unit, "invokeAction", "setStartTime", 5400);
		sent(oven, 0x0E82, "00 02 1E 01");

		send(oven, 0x0E85, "80 00 11");
		assertTrue(loggedError("less than the expected value: 3 < 12").length() > 0);
		assertEquals(16, Running.invoke(unit, "queryStateVariable", "functionId"));
	}
}
