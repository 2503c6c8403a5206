/*
 * For each product variant 0x6601 to 0x6604, checks by reflection that every action name from
 * KFN8767Controller.getActions has a public method named _cu_ plus that name. It also checks that
 * variant 0x6605 advertises no actions at all (null).
 */
package com.branemex.xgw2000.impl.gateway.homeapp.kfn8767;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;
import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSDeviceProperties;

/** Each product variant advertises only actions that a _cu_ method carries out (D6). */
class KFN8767ControllerTest {

	@Test
	void everyAdvertisedActionOfEachVariantHasItsMethod() throws Exception {
		// The device proxy answers getEHSDeviceProperties with this variant's properties and null
		// for every other method.
		for (short dd = 0x6601; dd <= 0x6604; dd++) {
			final EHSDeviceProperties props = new EHSDeviceProperties((byte) 1, dd);
			EHSDevice device = (EHSDevice) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {EHSDevice.class},
					(proxy, method, args) -> method.getName().equals("getEHSDeviceProperties") ? props : null);
			String[] actions = new KFN8767Controller(null, device).getActions();
			assertNotNull(actions);
			for (int i = 0; i < actions.length; i++) {
				final String action = actions[i];
				// getMethods lists only public methods, so a non-public _cu_ method would not
				// count.
				assertTrue(java.util.Arrays.stream(KFN8767Controller.class.getMethods()).anyMatch(m -> m.getName().equals("_cu_" + action)),
						Integer.toHexString(dd) + " " + action);
			}
		}
		assertNull(new KFN8767Controller(null, (EHSDevice) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {EHSDevice.class},
				(proxy, method, args) -> new EHSDeviceProperties((byte) 1, (short) 0x6605))).getActions());
	}
}
