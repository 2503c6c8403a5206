/*
 * Writes tariff XML to temporary files and parses them by path. The checks cover how plan ids turn
 * into levels, how slot times map to minutes of the day and to plans, and how the validity and
 * next-update dates become milliseconds. A file without a tariffs element parses to null.
 */
package com.branemex.xgw2000.rwe.impl.gateway.smartgrid.profile;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * Tariff files read from a file path: plan ids renumbered by the plan count, slot lookups and the
 * validity times.
 */
class TariffParserTest {

	/**
	 * The header is fixed, valid through 31 January 2030 with the next update on 30 January at
	 * 18:30; only plans and slots vary. The file is removed when the JVM exits.
	 */
	static TariffDefinition parse(String plans, String slots) throws Exception {
		File file = File.createTempFile("tariff", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), ("<tariff><energyprovidername>Test</energyprovidername><tarifname>Night</tarifname>"
				+ "<validfrom>20300101</validfrom><validto>20300131</validto><nextupdate>20300130-18:30</nextupdate>"
				+ plans + "<working>" + slots + "</working></tariff>").getBytes("UTF-8"));
		return TariffParser.parseTariffXML(file.getPath(), null);
	}

	@Test
	void plansAreRenumberedAndSlotsLookedUp() throws Exception {
		TariffDefinition t = parse("<tariffs><plan><id>T.0</id><price>0.20</price></plan><plan><id>T.1</id><price>0.25</price></plan>"
				+ "<plan><id>T.2</id><price>0.32</price></plan></tariffs>",
				"<slot hour=\"0\" min=\"0\" plan=\"T.0\"/><slot hour=\"6\" min=\"30\" plan=\"T.2\"/><slot hour=\"22\" min=\"0\" plan=\"T.1\"/>");
		// Pairs of level and price: the three plans T.0, T.1 and T.2 get levels 0, 1 and 3.
		assertArrayEquals(new float[] {0, 0.20f, 1, 0.25f, 3, 0.32f}, t.getTariffInfo());
		// 6:30 becomes minute 390 and 22:00 minute 1320.
		assertArrayEquals(new int[] {0, 390, 1320}, t.getAllPeriods());
		assertEquals(3, t.getTariffPlan(390));
		assertEquals(1, t.getTariffPlan(1320));
		assertEquals(1, t.getTariffPlan(400)); // no slot starts there: the last slot's plan
		assertEquals("Night", t.getTariffName());

		// clear zeroes the milliseconds; the valid-to day ends at 23:59:59 local time.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2030, Calendar.JANUARY, 31, 23, 59, 59);
		assertEquals(c.getTimeInMillis(), t.getValidTo());
		c.set(2030, Calendar.JANUARY, 30, 18, 30, 0);
		assertEquals(c.getTimeInMillis(), t.getNextUpdate());

		TariffDefinition two = parse("<tariffs><plan><id>0</id><price>0.2</price></plan><plan><id>1</id><price>0.3</price></plan></tariffs>",
				"<slot hour=\"0\" min=\"0\" plan=\"0\"/><slot hour=\"8\" min=\"0\" plan=\"1\"/>");
		assertEquals(3, two.getTariffPlan(480)); // with two plans the dear one is level 3
		assertNull(parse("", "<slot hour=\"0\" min=\"0\" plan=\"0\"/>")); // no tariffs element
	}
}
