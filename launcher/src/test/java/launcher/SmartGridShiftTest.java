package launcher;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.Calendar;

import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;

/**
 * 023: an attached dishwasher (descriptor 0x5601) gives its load periods from its profile; put into
 * programmed start with the cheapest tariff now, its start is shifted to the next minute,
 * forceRecalculation plans it again, and at that minute the starter sends the start frame and
 * logs the start.
 */
class SmartGridShiftTest {

	@Test
	void programmedStartIsShiftedToTheCheapestMinute() throws Exception {
		// the cheap period set below must not run into the next day
		assumeTrue(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 23, "too near midnight");
		Running running = new Running();
		Appliances appliances = new Appliances(running);
		Object dishwasher = appliances.connect("127.0.0.2", 0x5601, "0001002C04");
		try {
			String id = appliances.unit(DishwasherTest.TYPE);
			Object config = SmartGridTest.config(running);
			Object service = running.gateway.service("com.branemex.xgw2000.services.gateway.smartgrid.SmartGridService");
			Running.invoke(config, "activate");
			Calendar now = Calendar.getInstance();
			int slot = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) / 15 * 15;
			for (int dayType = 0; dayType < 2; dayType++) { // the current slot and the next are cheap, the rest dear
				Running.invoke(config, "setManualModeTariffPlan", 4, 0, dayType);
				Running.invoke(config, "addManualModeTariffPeriod", slot, slot + 30, dayType, 0);
			}

			Appliances.send(dishwasher, 0x0E83, 0x00, "1E 01"); // 90 minutes to run
			Appliances.send(dishwasher, 0x0E82, 0x00, "00 02"); // start in 2 hours
			appliances.awaitState(DishwasherTest.TYPE, id, "remainingTime", (short) 90);
			ServiceReference[] units = running.gateway.context().getServiceReferences("org.mbs.services.cu.spi.ManagedControlUnit", "(mbs.control.id=" + id + ")");
			Object profile = Running.invoke(service, "getCurrentLoadProfile", running.gateway.context().getService(units[0]));
			String periods = "";
			for (Object period : (Object[]) Running.invoke(profile, "getPeriods")) {
				periods += " " + Running.invoke(period, "getDuration") + "/" + Running.invoke(period, "getLevel");
			}
			assertEquals(" 20/4 60/2 10/0", periods); // HIGH, the open MED period, LOW

			Appliances.send(dishwasher, 0x0E81, 0x00, "04 0F 07"); // programmed start, full remote control
			// queued, then set up: its listener registered and its timer added (closing needs both)
			LocaleTest.waitFor(() -> running.logged().contains("Added timer for smart start of : " + id + " "));
			Running.invoke(service, "forceRecalculation");
			assertEquals(0, ((Object[]) Running.invoke(service, "getCurrentDevices")).length);
			LocaleTest.waitFor(() -> ((Object[]) Running.invoke(service, "getCurrentDevices")).length == 1);
			int planned = (Integer) Running.invoke(((Object[]) Running.invoke(service, "getCurrentDevices"))[0], "getCurrentSmartStart");
			now = Calendar.getInstance();
			assertTrue(Math.abs(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 1 - planned) <= 1, "planned " + planned); // the next minute, not 2 hours on

			byte[] start = (byte[]) Running.invoke(dishwasher, "awaitFrame", 0x0E80, 0, 70000L);
			assertArrayEquals(HoodTest.hex("00 01 01"), java.util.Arrays.copyOfRange(start, 8, start.length));
			LocaleTest.waitFor(() -> ((Object[]) Running.invoke(service, "getSmartStartDeviceLogs")).length == 1);
			Object log = ((Object[]) Running.invoke(service, "getSmartStartDeviceLogs"))[0];
			assertEquals(id, Running.invoke(log, "getCuId"));
			assertEquals(0x5601, Running.invoke(log, "getDeviceDescriptor"));
		} finally {
			running.stop();
		}
	}
}
