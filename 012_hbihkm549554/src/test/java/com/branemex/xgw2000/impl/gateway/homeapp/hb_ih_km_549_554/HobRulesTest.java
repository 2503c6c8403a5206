/*
 * Tests rules of HB_IH_KM_549_554ControlUnitModel fed with raw blocks. Power steps are shown as
 * text that depends on the doubling mode. The plate count comes from an information byte.
 * deviceState is taken from the status and overridden while locked. Plate times come from six-byte
 * blocks. Every test gets a fresh model from model(), built on the same kind of answer-everything
 * proxies as the other model tests.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.hb_ih_km_549_554;

import static org.junit.jupiter.api.Assertions.*;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceDriver;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSDeviceProperties;
import org.mbs.services.ehs.EHSMessage;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The hob model's rules: how power steps are shown, which plate count the information byte
 * gives, and how status and lock override deviceState.
 */
class HobRulesTest {

	/**
	 * A field initializer cannot throw a checked exception, so model() wraps the constructor's
	 * exception.
	 */
	final HB_IH_KM_549_554ControlUnitModel hob = model();

	static HB_IH_KM_549_554ControlUnitModel model() {
		ClassLoader l = HobRulesTest.class.getClassLoader();
		Object bundle = Proxy.newProxyInstance(l, new Class[] {Bundle.class}, (p, m, a) -> new Hashtable());
		BundleContext bc = (BundleContext) Proxy.newProxyInstance(l, new Class[] {BundleContext.class}, (p, m, a) -> bundle);
		EHSDeviceProperties props = new EHSDeviceProperties((byte) 1, (short) 0x5E05);
		EHSDevice device = (EHSDevice) Proxy.newProxyInstance(l, new Class[] {EHSDevice.class}, (p, m, a) -> props);
		try {
			return new HB_IH_KM_549_554ControlUnitModel(new BranemexDeviceDriver(bc, HB_IH_KM_549_554ControlUnitModel.class,
					HB_IH_KM_549_554ControlUnitController.class, "HB_KM_549_554", "hb.pid"), device, "HB_KM_549_554", "HB_KM_549_554.1");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A plate block repeats its block number in byte 1 and carries the raw power step in byte 2;
	 * blocks 0x32 to 0x36 feed plates p1 to p5.
	 */
	void plate(int block, int step) {
		hob.handleUnspecifiedData(block, new byte[] {0, (byte) block, (byte) step, 0, 0});
	}

	@Test
	void powerStepsFollowTheDoublingMode() {
		plate(0x32, 5);
		plate(0x33, 1);
		assertEquals("5", hob.queryStateVariable("p1.powerStep"));
		// Bit 0x10 of byte 2 in the information data turns doubling on, and the stored steps are
		// shown anew: 5 now reads "3".
		hob.handleInformationData(new byte[] {0, 0x14, 0x10, 0}, 2);
		assertEquals(Boolean.TRUE, hob.queryStateVariable("powerStepDoubling"));
		assertEquals("3", hob.queryStateVariable("p1.powerStep"), "shown again for the new mode");
		plate(0x34, 4);
		plate(0x35, 19);
		plate(0x36, 0);
		// Under doubling, steps 1 and 4 give "1" and "2.", 19 gives "10", and 0 stays "0".
		assertEquals("1", hob.queryStateVariable("p2.powerStep"));
		assertEquals("2.", hob.queryStateVariable("p3.powerStep"));
		assertEquals("10", hob.queryStateVariable("p4.powerStep"));
		assertEquals("0", hob.queryStateVariable("p5.powerStep"));
	}

	@Test
	void informationByteGivesThePlateCount() {
		// Each pair is information byte 3 and the expected plate count; 0x00 and 0x02 both give 4,
		// and 0x01 and 0x0A both give 5.
		int[][] cases = {{0x02, 4}, {0x06, 6}, {0x0A, 5}, {0x0C, 3}, {0x01, 5}, {0x00, 4}};
		for (int[] c : cases) {
			hob.handleInformationData(new byte[] {0, 0x14, 0, (byte) c[0]}, 2);
			assertEquals(c[1], hob.queryStateVariable("plates"), "byte " + c[0]);
		}
	}

	@Test
	void statusAndLockOverrideTheDeviceState() {
		// A status of 0x90 with 0x0D gives deviceState 1, while 5 with 39 gives 39.
		hob.handleDeviceStatus(new EHSMessage((short) 0x0E81, (byte) 0, (byte) 0, new byte[] {(byte) 0x90, 0, 0x0D}));
		assertEquals(1, hob.queryStateVariable("deviceState"));
		hob.handleDeviceStatus(new EHSMessage((short) 0x0E81, (byte) 0, (byte) 0, new byte[] {5, 0, 39}));
		assertEquals(39, hob.queryStateVariable("deviceState"));

		// Bit 0x08 of byte 2 locks the hob: deviceState reads 0x91 while locked, and the earlier
		// 39 comes back when a block with the bit clear arrives.
		hob.handleInformationData(new byte[] {0, 0x14, 0x08, 0}, 2);
		assertEquals(0x91, hob.queryStateVariable("deviceState"));
		assertEquals(Boolean.TRUE, hob.queryStateVariable("lockedState"));
		hob.handleInformationData(new byte[] {0, 0x14, 0, 0}, 2);
		assertEquals(39, hob.queryStateVariable("deviceState"), "restored on unlock");
		assertEquals(Boolean.FALSE, hob.queryStateVariable("lockedState"));
	}

	@Test
	void plateTimesOfSixByteBlocks() {
		// The last two bytes 0x0F and 0x02 give a remaining time of 135 and a start time of 0.
		hob.handleUnspecifiedData(0x3A, new byte[] {0, 0x3A, 0, 0, 0x0F, 0x02});
		assertEquals((short) 135, hob.queryStateVariable("p3.remainingTime"));
		assertEquals(0L, hob.queryStateVariable("p3.startTime"));
		// FF FF in the time bytes clears the remaining time.
		hob.handleUnspecifiedData(0x3A, new byte[] {0, 0x3A, 0, 0, (byte) 0xFF, (byte) 0xFF});
		assertEquals((short) 0, hob.queryStateVariable("p3.remainingTime"), "FF FF is no time");
	}
}
