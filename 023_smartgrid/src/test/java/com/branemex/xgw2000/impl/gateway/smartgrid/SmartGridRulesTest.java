/*
 * Sets up the smart grid classes by assigning SmartGridActivator's static fields directly. These
 * are the log, the service, utilities over a database in a new temporary directory, the
 * configuration, the shift and a timer that only records. The bundle context proxy answers every
 * service request with a new appliance of descriptor 22018. Tests then drive load profiles, tariff
 * slots from a TEST provider, program weights, blocked periods, the shift calculation with its
 * start, and exception days, checking the numbers each yields.
 */
package com.branemex.xgw2000.impl.gateway.smartgrid;

import static org.junit.jupiter.api.Assertions.*;

import com.branemex.xgw2000.impl.gateway.smartgrid.profile.LoadProfileParser;
import com.branemex.xgw2000.impl.gateway.smartgrid.profile.PeriodDefinition;
import com.branemex.xgw2000.services.gateway.smartgrid.DeviceLoadPeriod;
import com.branemex.xgw2000.services.gateway.smartgrid.DeviceLoadProfile;
import com.branemex.xgw2000.services.gateway.smartgrid.ExceptionDay;
import com.branemex.xgw2000.services.gateway.smartgrid.SmartGridService;
import com.branemex.xgw2000.services.gateway.smartgrid.tariffprovider.SmartGridTariffProvider;
import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mbs.services.cu.ControlUnit;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Rules of 023 on its own classes: load profiles, tariff slots of a shift, shift weighting, the
 * choice of the start and the starter, exception days. The appliances are plain control units here.
 */
class SmartGridRulesTest {

	SmartGridConfigImpl config;
	SmartGridServiceImpl grid;
	BundleContext bc;
	/** What the appliances were asked to do, and the timers set (listener, delay in ms). */
	final List actions = new ArrayList();
	final List timers = new ArrayList();

	@BeforeEach
	void setUp() throws Exception {
		final ClassLoader loader = getClass().getClassLoader();
		bc = (BundleContext) Proxy.newProxyInstance(loader, new Class[] {BundleContext.class}, (p, m, a) -> {
			switch (m.getName()) {
			case "createFilter": return FrameworkUtil.createFilter((String) a[0]);
			case "getBundle": return Proxy.newProxyInstance(loader, new Class[] {Bundle.class}, (q, n, b) -> "rules");
			case "registerService": return Proxy.newProxyInstance(loader, new Class[] {ServiceRegistration.class}, (q, n, b) -> null);
			case "getServiceReferences": // the appliance wm1, looked up by its id
				// Without a filter the lookup finds nothing; with one it gets a single reference
				// whose methods all answer null.
				return a[1] == null ? null : new ServiceReference[] {(ServiceReference) Proxy.newProxyInstance(loader, new Class[] {ServiceReference.class}, (q, n, b) -> null)};
			// Each call builds a new appliance, so state changed on one is not seen by the next
			// lookup.
			case "getService": return appliance(22018, 120, 40);
			case "ungetService": return true;
			}
			return null;
		});
		// These static fields are shared by all tests and reassigned here before each one.
		Log log = SmartGridActivator.log = new Log(bc, false);
		grid = SmartGridActivator.smartGrid = new SmartGridServiceImpl(bc, log);
		// A new temporary directory per run keeps stored devices and logs from carrying over
		// between tests.
		SmartGridActivator.utils = new SmartGridUtils(new stubs.db.DBManagerImpl().getCustomDB("smartgrid", Files.createTempDirectory("sg").toFile()), log, grid);
		config = SmartGridActivator.smartGridConfig = new SmartGridConfigImpl(log);
		SmartGridActivator.smartGridShift = new SmartGridShiftImpl(config);
		// Records the listener, then its delay, so listeners sit at even indexes and each delay at
		// the next odd one; removal is ignored.
		SmartGridActivator.timer = new Timer() {
			public void addNotifyListener(TimerListener listener, int priority, int type, long ms, int event) {
				timers.add(listener);
				timers.add(Long.valueOf(ms));
			}
			public void removeListener(TimerListener listener, int event) { }
		};
		config.activate();
	}

	@AfterEach
	void tearDown() {
		// tariffProviders is static; dropping TEST keeps one test's provider from reaching the
		// next.
		SmartGridActivator.tariffProviders.remove("TEST");
	}

	/**
	 * Builds an appliance whose state variables come from a map; deviceDescriptor holds 0x10000
	 * plus the given value, and each invoked action's id is appended to actions.
	 */
	ControlUnit appliance(int descriptor, int remainingTime, int temperature) {
		final HashMap vars = new HashMap();
		vars.put("deviceDescriptor", Integer.valueOf(0x10000 + descriptor));
		vars.put("remainingTime", Integer.valueOf(remainingTime));
		vars.put("programId", Integer.valueOf(3));
		vars.put("temperature", Integer.valueOf(temperature));
		vars.put("remoteEnabled", Integer.valueOf(15));
		vars.put("startTime", Integer.valueOf(180)); // programmed to start in 3 hours
		vars.put("startTimeAbs", Long.valueOf(0));
		return new ControlUnit() {
			public String getId() { return "wm1"; }
			public String getType() { return "WM"; }
			public Object queryStateVariable(String varId) { return vars.get(varId); }
			public Object invokeAction(String actionId, Object args) { return actions.add(actionId); }
		};
	}

	/** Makes TEST the tariff mode: slot starts and their levels for today and for tomorrow. */
	void useTariffs(final int[] today, final int[] todayLevels, final int[] tomorrow, final int[] tomorrowLevels) throws Exception {
		// The provider answers plan levels through level; then TEST becomes the current plan in
		// the configuration.
		SmartGridActivator.tariffProviders.put("TEST", new SmartGridTariffProvider() {
			public String getTariffPlanMode() { return "TEST"; }
			public ApplicationSubpage[] getApplicationSubpages() { return null; }
			public int[] getCurrentDayTariffPeriods() { return today; }
			public int[] getNextDayTariffPeriods() { return tomorrow; }
			public int getCurrentDayTariffPlan(int period) { return level(today, todayLevels, period); }
			public int getNextDayTariffPlan(int period) { return level(tomorrow, tomorrowLevels, period); }
			public void setSmartGridService(SmartGridService sgs) { }
		});
		config.setCurrentTariffPlan("TEST");
	}

	/**
	 * Returns the level of the slot starting exactly at period, else the last level. Example:
	 * starts {0, 360, 1320} with levels {0, 3, 0} give 3 for 360 and 0 for 500.
	 */
	static int level(int[] starts, int[] levels, int period) {
		for (int i = 0; i < starts.length; i++) {
			if (starts[i] == period) {
				return levels[i];
			}
		}
		return levels[levels.length - 1];
	}

	@Test
	void loadProfileOfAConfiguredApplianceAndItsImpacts() throws Exception {
		Hashtable props = new Hashtable();
		// Of these, only 22017 is checked for a profile below.
		props.put("devices", new int[] {4711, 22017}); // 4711 has no profile
		SmartGridActivator.utils.updated(props);
		DeviceLoadProfile profile = grid.getCurrentLoadProfile(appliance(22017, 120, 40));
		DeviceLoadPeriod[] periods = profile.getPeriods();
		assertEquals(3, periods.length);
		assertEquals(20, periods[0].getDuration());
		assertEquals(DeviceLoadPeriod.HIGH, periods[0].getLevel());
		assertEquals(2500, periods[0].getConsumption());
		assertEquals(90, periods[1].getDuration());
		assertEquals(DeviceLoadPeriod.MED, periods[1].getLevel());
		assertEquals(10, periods[2].getDuration());
		assertNull(grid.getCurrentLoadProfile(appliance(22018, 120, 40))); // not configured

		String xml = "<profile><device><descriptor>1</descriptor></device><period><duration>30</duration><level>LOW</level>"
				+ "<impact svar=\"temperature\"><condition value=\"&gt;60\"><action id=\"SET\" property=\"duration\" value=\"45\"/></condition>"
				+ "<condition value=\"[50-90]\"><action id=\"PERCENTS\" property=\"duration\" value=\"200\"/></condition>"
				+ "<condition value=\"!40\"><action id=\"SET\" property=\"level\" value=\"HIGH\"/></condition></impact></period></profile>";
		// The parsed period lasts 30 minutes at LOW, with three conditions on the temperature
		// variable.
		PeriodDefinition period = LoadProfileParser.parseProfileXML("inline", new ByteArrayInputStream(xml.getBytes("UTF-8")), SmartGridActivator.log).getPeriods()[0];
		// At 90 all three conditions hold, the third because 90 is not 40.
		period.calculateValues(appliance(1, 0, 90), -1);
		assertEquals(90, period.getCalculatedDuration()); // set to 45, then doubled
		assertEquals("HIGH", period.getCalculatedLevel());
		// At 40 none holds: 40 is not above 60, lies outside 50 to 90 and equals 40, so the base
		// 30 minutes and LOW remain.
		period.calculateValues(appliance(1, 0, 40), -1);
		assertEquals(30, period.getCalculatedDuration());
		assertEquals("LOW", period.getCalculatedLevel());
	}

	@Test
	void shiftTakesTodaysLevelsFromTodaysPlan() throws Exception {
		// Today is level 0 from 0:00, 3 from 6:00 and 0 from 22:00; tomorrow is 4 all day.
		useTariffs(new int[] {0, 360, 1320}, new int[] {0, 3, 0}, new int[] {0}, new int[] {4});
		SmartGridShiftImpl shift = new SmartGridShiftImpl(config);
		// A window from 300 begins in the slot from 0 (level 0); at 360 level 3 begins.
		assertSlots(new int[] {300, 0, 360, 3}, shift.getTariffShiftPeriods(300, 600));
		// From 1200 the slot from 360 still applies (level 3); 1320 brings 0, and 1440 is
		// tomorrow's midnight with tomorrow's level 4.
		assertSlots(new int[] {1200, 3, 1320, 0, 1440, 4}, shift.getTariffShiftPeriods(1200, 1600));
	}

	@Test
	void shiftPicksTheCheapestStartAndTheStarterStartsTheAppliance() throws Exception {
		int now = SmartGridActivator.smartGridShift.currentTimeMinutes();
		int cheap = Math.min(now + 60, 1440); // cheap from an hour on, or from midnight
		// When cheap is 1440, today has the single start 0 and level returns 4 for it, so today is
		// dear all day and tomorrow's level 0 from midnight is the cheapest.
		useTariffs(cheap < 1440 ? new int[] {0, cheap} : new int[] {0}, new int[] {4, 0}, new int[] {0}, new int[] {0});
		Hashtable props = new Hashtable();
		props.put("devices", new int[] {22018});
		props.put("devices.latest.start", new String[] {"22018=false"});
		SmartGridActivator.utils.updated(props);
		grid.loadData(true);

		Thread.currentThread().interrupt(); // skips the calculation's wait of 5 s
		new ShiftCalculationRunnable(bc, grid, "WM", "wm1").run();
		// The start is a minute of the day, so 1440 reads as 0.
		assertEquals(cheap % 1440, grid.getCurrentDevices()[0].getCurrentSmartStart());
		// Example: now 600 gives cheap 660 and an expected 3,600,000 ms; the 61 s slack allows for
		// the clock passing a minute between the readings.
		assertEquals((cheap - now) * 60000.0, ((Long) timers.get(1)).doubleValue(), 61000);

		((TimerListener) timers.get(0)).timer(0); // the start time has come
		// The appliance got exactly one action, start; the device left the current list and a
		// smart-start log entry names 22018.
		assertEquals("[start]", actions.toString());
		assertEquals(0, grid.getCurrentDevices().length);
		assertEquals(22018, grid.getSmartStartDeviceLogs()[0].deviceDescriptor);
	}

	/**
	 * Flattens the slots into time, level pairs for a single array comparison.
	 */
	static void assertSlots(int[] expected, ShiftPeriod[] slots) {
		int[] actual = new int[slots.length * 2];
		for (int i = 0; i < slots.length; i++) {
			actual[2 * i] = slots[i].time;
			actual[2 * i + 1] = slots[i].level;
		}
		assertArrayEquals(expected, actual);
	}

	@Test
	void weightFollowsLoadAndTariffAndBlockedPeriods() {
		// Level 0 until 360 and level 4 after; the program is one HIGH period of 30 minutes.
		ShiftPeriod[] tariffs = {new ShiftPeriod(0, 0), new ShiftPeriod(360, 4)};
		DeviceLoadProfile profile = new DeviceLoadProfile(null, 1, 3, 30, new DeviceLoadPeriod[] {new DeviceLoadPeriod(30, "HIGH", 2500)});
		SmartGridShiftImpl shift = new SmartGridShiftImpl(config);
		// Wholly before 360 the weight is the 30 minutes times 7, 4 and 3.
		assertEquals(30 * 7 * 4 * 3, shift.getProgramWeight(tariffs, profile, 300));
		// From 345, 15 minutes fall before 360 and 15 after it, where the factor 4 becomes 8.
		assertEquals(15 * 7 * 4 * 3 + 15 * 7 * 8 * 3, shift.getProgramWeight(tariffs, profile, 345));
		assertEquals(30 * 7 * 8 * 3, shift.getProgramWeight(tariffs, profile, 400));
		config.addActivityPeriod(600, 660, false);
		// A run from 585 reaches 615, inside the block, so the weight is Integer.MAX_VALUE; a run
		// starting at 660 begins as the block ends and weighs as a plain level-4 run.
		assertEquals(Integer.MAX_VALUE, shift.getProgramWeight(tariffs, profile, 585));
		assertEquals(30 * 7 * 8 * 3, shift.getProgramWeight(tariffs, profile, 660));
	}

	@Test
	void aRunPastMidnightOverABlockedSlotIsBlocked() {
		config.addActivityPeriod(1380, 1410, false); // 23:00 to 23:30 blocked, free from then on
		SmartGridShiftImpl shift = new SmartGridShiftImpl(config);
		assertTrue(shift.isBlocked(1350, 120)); // 22:30 to 00:30 covers it
		// Starting at 23:30, where the block ends, an hour's run is free.
		assertFalse(shift.isBlocked(1410, 60));
	}

	@Test
	void exceptionDayRules() throws Exception {
		Calendar now = Calendar.getInstance();
		// A year in the past and a day of 32 both throw.
		assertThrows(IllegalArgumentException.class, () -> config.setExceptionDay(1, 0, now.get(Calendar.YEAR) - 1, false));
		assertThrows(IllegalArgumentException.class, () -> config.setExceptionDay(32, 0, 0, true));
		Hashtable props = new Hashtable();
		// Year 0 makes these predefined days annual.
		props.put("predefinedExceptionDays", new String[] {"24.12.0", "01.05.0"});
		config.updated(props);
		// Months are zero-based, so 9 is October, dated next year.
		config.setExceptionDay(3, 9, now.get(Calendar.YEAR) + 1, false);
		config.setExceptionDay(3, 9, 0, true); // an annual day matches the dated one: ignored
		ExceptionDay[] days = config.getAllExceptionDays();
		// The two predefined annual days and the dated one; the annual 3 October was not added.
		assertEquals(3, days.length);
		assertEquals(4, days[0].getMonth()); // sorted: annual 1 May, annual 24 Dec, then 3 Oct
		assertEquals(11, days[1].getMonth());
		assertFalse(days[2].isAnnual());
		props.put("predefinedExceptionDays", new String[] {"06.01.0"});
		config.updated(props); // only while no exception day is set
		// The count stays 3, so 6 January was not added.
		assertEquals(3, config.getAllExceptionDays().length);

		Calendar christmas = Calendar.getInstance();
		christmas.set(2030, Calendar.DECEMBER, 24, 12, 0); // a Tuesday
		SmartGridShiftImpl shift = new SmartGridShiftImpl(config);
		// 24 December matches the annual exception day and gives day type 1; the ordinary day
		// after gives 0.
		assertEquals(1, shift.getDayType(christmas.getTimeInMillis()));
		christmas.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(0, shift.getDayType(christmas.getTimeInMillis()));
		// Removing the annual 24 December leaves two days.
		config.removeExceptionDay(24, 11, 0, true);
		assertEquals(2, config.getAllExceptionDays().length);
	}
}
