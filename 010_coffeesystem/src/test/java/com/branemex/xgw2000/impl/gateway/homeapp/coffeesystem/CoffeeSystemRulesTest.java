/*
 * Tests two rules of CoffeeSystemControlUnitModel, fed with raw data blocks. The short timer shows
 * one extra minute while it still has minutes or hours left. Only information data of the
 * information message sets the info flags. The model is built on proxies: for every method, the
 * Bundle answers an empty Hashtable, the BundleContext that bundle, and the device its properties.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.coffeesystem;

import static org.junit.jupiter.api.Assertions.*;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceDriver;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSDeviceProperties;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The coffee system model's rules: the short timer's extra minute, and which information messages
 * set the flags.
 */
class CoffeeSystemRulesTest {

	final CoffeeSystemControlUnitModel coffee;

	CoffeeSystemRulesTest() throws Exception {
		ClassLoader l = getClass().getClassLoader();
		Object bundle = Proxy.newProxyInstance(l, new Class[] {Bundle.class}, (p, m, a) -> new Hashtable());
		BundleContext bc = (BundleContext) Proxy.newProxyInstance(l, new Class[] {BundleContext.class}, (p, m, a) -> bundle);
		EHSDeviceProperties props = new EHSDeviceProperties((byte) 1, (short) 0x5E03);
		EHSDevice device = (EHSDevice) Proxy.newProxyInstance(l, new Class[] {EHSDevice.class}, (p, m, a) -> props);
		coffee = new CoffeeSystemControlUnitModel(new BranemexDeviceDriver(bc, CoffeeSystemControlUnitModel.class,
				CoffeeSystemControlUnitController.class, "coffeesystem", "coffee.pid"), device, "coffeesystem", "coffeesystem.1");
	}

	/**
	 * Sends block 0x10 with seconds, minutes and hours in bytes 2 to 4, and returns shortTimer in
	 * seconds. For example, 30 s and 2 min give 30 + 120 + 60 = 210, where the last 60 is the
	 * extra minute.
	 */
	short shortTimer(int s, int m, int h) {
		coffee.handleUnspecifiedData(0x10, new byte[] {0, 0x10, (byte) s, (byte) m, (byte) h});
		return ((Short) coffee.queryStateVariable("shortTimer")).shortValue();
	}

	@Test
	void aStartedShortTimerShowsAMinuteMoreUntilItsLastMinute() {
		assertEquals(30 + 120 + 60, shortTimer(30, 2, 0));
		assertEquals(30 + 60 + 60, shortTimer(30, 1, 0));
		// With minutes and hours both zero, no minute is added, so the result is 30.
		assertEquals(30, shortTimer(30, 0, 0), "after the last minute");
		assertEquals(0, shortTimer(0, 0, 0));
		// Going from 0 back to 1 hour brings the extra minute again: 3600 + 60.
		assertEquals(3600 + 60, shortTimer(0, 0, 1), "started again");
	}

	@Test
	void onlyTheInformationEventSetsTheFlags() {
		// Byte 3 is 0x15 here, which is not the information message, so the flags are left alone
		// even though byte 4 is 0xFF.
		coffee.handleInformationData(new byte[] {0, (byte) 0x80, 0, 0x15, (byte) 0xFF, 0, 0}, 4);
		assertEquals(Boolean.FALSE, coffee.queryStateVariable("descaleInfo"), "not the information MID");
		// The value 0x84 sets cleaningInfo but not descaleInfo, and with bit 7 set,
		// localControlActive is false.
		coffee.handleInformationData(new byte[] {0, (byte) 0x80, 0, 0x14, (byte) 0x84, 0, 0}, 4);
		assertEquals(Boolean.TRUE, coffee.queryStateVariable("cleaningInfo"));
		assertEquals(Boolean.FALSE, coffee.queryStateVariable("descaleInfo"));
		assertEquals(Boolean.FALSE, coffee.queryStateVariable("localControlActive"), "bit 7 set");
	}
}
