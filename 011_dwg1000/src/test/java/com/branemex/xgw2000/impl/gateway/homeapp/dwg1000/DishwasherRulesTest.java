/*
 * Tests three rules of DWG1000Model: decoding washing parameters from block 0x80, keeping the
 * program when a running machine reports an empty one, and counting tabs down in the drivers'
 * store. The static AbstractDeviceDriver.storage is replaced by a proxy over the stored map. The
 * map is keyed by the path array as Arrays.toString gives it, so the test can seed the store and
 * read it back.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.dwg1000;

import static org.junit.jupiter.api.Assertions.*;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceDriver;
import com.zalnoren.mbs.services.db.DB;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSDeviceProperties;
import org.mbs.services.ehs.EHSMessage;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The dishwasher model's rules: the washing-parameter bits, the empty program that a running
 * machine reports, and the tabs count kept in the drivers' store.
 */
class DishwasherRulesTest {

	/** The drivers' store: values by path. */
	final HashMap<String, Object> stored = new HashMap<>();
	final DWG1000Model dishwasher;

	DishwasherRulesTest() throws Exception {
		ClassLoader l = getClass().getClassLoader();
		// setValue puts the value under its path, and every other method is answered as a read of
		// that path, so an unseeded path gives null.
		AbstractDeviceDriver.storage = (DB) Proxy.newProxyInstance(l, new Class[] {DB.class}, (p, m, a) ->
				m.getName().equals("setValue") ? stored.put(Arrays.toString((String[]) a[0]), a[1]) : stored.get(Arrays.toString((String[]) a[0])));
		// The count is seeded before the model is built, and tabsCount then reads 3.
		stored.put("[DW_G1000.TABS_COUNT, DW_G1000.1]", 3);
		Object bundle = Proxy.newProxyInstance(l, new Class[] {Bundle.class}, (p, m, a) -> new Hashtable());
		BundleContext bc = (BundleContext) Proxy.newProxyInstance(l, new Class[] {BundleContext.class}, (p, m, a) -> bundle);
		EHSDeviceProperties props = new EHSDeviceProperties((byte) 1, (short) 0x5601);
		EHSDevice device = (EHSDevice) Proxy.newProxyInstance(l, new Class[] {EHSDevice.class}, (p, m, a) -> props);
		dishwasher = new DWG1000Model(new BranemexDeviceDriver(bc, DWG1000Model.class, DWG1000Controller.class, "DW_G1000", "dwg.pid"),
				device, "DW_G1000", "DW_G1000.1");
	}

	/**
	 * Turns text such as "80 2A FE 4A" into bytes, with 0xFE becoming -2 on the cast, and hands
	 * them to the model as a washing-parameters message.
	 */
	void washingParameters(String hex) {
		String[] b = hex.split(" ");
		byte[] data = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			data[i] = (byte) Integer.parseInt(b[i], 16);
		}
		dishwasher.handleWashingParameters(new EHSMessage((short) 0x0E86, (byte) 0, (byte) 0, data));
	}

	@Test
	void washingParameterBits() {
		// From 80 2A FE 4A the test expects program 0x22A, glass symbol 3, temperature 15, prewash
		// and turbo on, longer drying off and tab type 1.
		washingParameters("80 2A FE 4A");
		assertEquals(0x22A, dishwasher.queryStateVariable("programId"));
		assertEquals((byte) 3, dishwasher.queryStateVariable("glassSymbol"));
		assertEquals((byte) 15, dishwasher.queryStateVariable("temperature"));
		assertEquals(Boolean.FALSE, dishwasher.queryStateVariable("longerDryingExtra"));
		assertEquals(Boolean.TRUE, dishwasher.queryStateVariable("prewashExtra"));
		assertEquals(Boolean.TRUE, dishwasher.queryStateVariable("turboExtra"));
		assertEquals((byte) 1, dishwasher.queryStateVariable("tabType"));

		washingParameters("81 05 00 00");
		// Block 0x81 is not decoded as parameters, so the program set from block 0x80 stays.
		assertEquals(0x22A, dishwasher.queryStateVariable("programId"), "only 0x80 carries parameters");
	}

	@Test
	void anEmptyProgramCountsOnlyWhileIdle() {
		washingParameters("80 07 00 00");
		// The assertion message below names status 5 "running".
		dishwasher.handleDeviceStatus(new EHSMessage((short) 0x0E81, (byte) 0, (byte) 0, new byte[] {5, 0, 0}));
		washingParameters("80 00 00 00");
		// While running, program 0 keeps the previous program 7.
		assertEquals(7, dishwasher.queryStateVariable("programId"), "running");
		dishwasher.handleDeviceStatus(new EHSMessage((short) 0x0E81, (byte) 0, (byte) 0, new byte[] {2, 0, 0}));
		washingParameters("80 00 00 00");
		// Once idle (status 2), program 0 is taken.
		assertEquals(0, dishwasher.queryStateVariable("programId"), "idle");
	}

	@Test
	void tabsCountComesFromTheStoreAndATabGoesAfterFiveMinutesRunning() {
		assertEquals(3, dishwasher.queryStateVariable("tabsCount"));
		// One timer call with 1112 takes a tab and writes the new count back under the same path.
		dishwasher.timer(1112);
		assertEquals(2, dishwasher.queryStateVariable("tabsCount"));
		assertEquals(2, stored.get("[DW_G1000.TABS_COUNT, DW_G1000.1]"));
	}
}
