/*
 * Changes each kind of smart-grid setting through SmartGridConfig in one gateway run, stops it,
 * starts a new run in the same work directory and reads every setting back. The helper config
 * waits for the preset exception days before returning, so callers get a config that has its
 * preset.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * 023: the smart-grid settings (on/off, manual tariff plan and periods, blocking periods,
 * exception days with the predefined ones, tariff mode and providers) are kept in the database
 * and read back after a restart.
 */
class SmartGridTest {

	static final String CONFIG = "com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig";

	static Object config(Running running) throws Exception {
		Object config = running.gateway.service(CONFIG);
		LocaleTest.waitFor(() -> ((Object[]) Running.invoke(config, "getAllExceptionDays")).length > 0); // the preset arrived
		return config;
	}

	@Test
	void settingsAreKeptAcrossRestart() throws Exception {
		// One directory for both runs, so the second run reads what the first stored.
		File work = Files.createTempDirectory("gateway").toFile();
		Running running = new Running(work);
		Object config = config(running);
		assertFalse((Boolean) Running.invoke(config, "isActive"));
		Running.invoke(config, "activate");
		// Minutes 480 to 720 of day type 0 at plan 4; read back, the day splits at 0, 480 and 720,
		// with plan 2 kept from 720 on.
		Running.invoke(config, "addManualModeTariffPeriod", 480, 720, 0, 4);
		// Plan 1 from minute 0 for day type 1, as read back after the restart.
		Running.invoke(config, "setManualModeTariffPlan", 1, 0, 1);
		// Read back as periods 0, 600 and 660, blocked from 600 but not from 660.
		Running.invoke(config, "addActivityPeriod", 600, 660, false);
		// Shows up as 3.9 among the preset's days in the list read back.
		Running.invoke(config, "setExceptionDay", 3, 9, 0, true);
		assertArrayEquals(new String[] {"smart.grid.tariff.manual", "RWE"}, (Object[]) Running.invoke(config, "getAvailableTariffPlans"));
		Running.invoke(config, "setCurrentTariffPlan", "RWE");
		running.stop();

		running = new Running(work);
		config = config(running);
		assertTrue((Boolean) Running.invoke(config, "isActive"));
		assertArrayEquals(new int[] {0, 480, 720}, (int[]) Running.invoke(config, "getManualModeTariffPeriods", 0));
		assertEquals(4, Running.invoke(config, "getManualModeTariffPlan", 480, 0));
		assertEquals(2, Running.invoke(config, "getManualModeTariffPlan", 720, 0));
		assertEquals(1, Running.invoke(config, "getManualModeTariffPlan", 0, 1));
		assertArrayEquals(new int[] {0, 600, 660}, (int[]) Running.invoke(config, "getActivityPeriods"));
		assertTrue((Boolean) Running.invoke(config, "isActivityPeriodBlocked", 600));
		assertFalse((Boolean) Running.invoke(config, "isActivityPeriodBlocked", 660));
		String days = "";
		for (Object day : (Object[]) Running.invoke(config, "getAllExceptionDays")) {
			days += " " + Running.invoke(day, "getDay") + "." + Running.invoke(day, "getMonth");
		}
		assertEquals(" 1.0 3.9 25.11 26.11", days); // the preset's and the one set
		assertEquals("RWE", Running.invoke(config, "getCurrentTariffPlan"));
		running.stop();
	}
}
