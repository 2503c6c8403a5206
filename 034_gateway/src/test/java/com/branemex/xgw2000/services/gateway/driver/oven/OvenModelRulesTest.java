/*
 * Unit tests of oven-model rules, run on models built without a device or framework: the
 * automatic-program map picked by type or software version and the text id it yields, settings
 * names per slot, the automatic program time, phase numbering per type, and own-program names
 * found through a control-unit admin. Proxies stand in for the OSGi services each rule touches.
 */
package com.branemex.xgw2000.services.gateway.driver.oven;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.mbs.services.cu.ControlUnit;
import org.mbs.services.cu.ControlUnitAdmin;
import org.mbs.services.ehs.EHSMessage;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import com.branemex.xgw2000.services.gateway.GWLibActivator;
import com.branemex.xgw2000.services.gateway.utils.OvenNamesUtils;

/**
 * Rules of the oven base: the automatic-program map chosen by software version (by type for
 * OV_H5000 types), the text id it gives, and the parsing of settings names, program times and
 * phases.
 */
class OvenModelRulesTest {

	/**
	 * Every BundleContext call answers a Bundle proxy, and every Bundle call answers an empty
	 * Hashtable, so the driver can be built outside a framework.
	 */
	static final BundleContext BC = (BundleContext) Proxy.newProxyInstance(OvenModelRulesTest.class.getClassLoader(),
			new Class[] {BundleContext.class}, (p, m, a) -> Proxy.newProxyInstance(OvenModelRulesTest.class.getClassLoader(),
					new Class[] {Bundle.class}, (p2, m2, a2) -> new Hashtable()));

	/** A model without device, of that type and software version. */
	static BranemexOvenModel model(String type, int version) throws Exception {
		// Null goes where the device would; the instance initializer of the anonymous subclass
		// sets softwareVersion after the constructor has run.
		return new BranemexOvenModel(new BranemexOvenDriver(BC, type, type + ".pid"), null, type, type + ".1") {
			{
				softwareVersion = version;
			}
		};
	}

	/** Cooking parameters: function id 0x0105, automatic program id, in the layout of the 0x80 reply. */
	static byte[] parameters(int automaticId) {
		// Byte 0 is the reply code, bytes 1-2 the function id 0x0105, and bytes 7-8 the program
		// id, high byte first: 1 gives 00 01.
		return new byte[] {(byte) 0x80, 1, 5, 0, 7, 0, 1, (byte) (automaticId >> 8), (byte) automaticId, 0, 0, 3};
	}

	@Test
	void automaticTextIdComesFromTheMapOfTheVersionOrTheType() throws Exception {
		assertEquals(82, model("OV_H4000", 675).getAutomaticTextId(parameters(1)));
		assertEquals(-1, model("OV_H4000", 675).getAutomaticTextId(parameters(11)), "an id the map lacks");
		assertEquals("OV_H5000_BM", model("OV_H5000_BM", 675).getAutomaticMapping().getCUType(), "OV_H5000 types by type");
		assertEquals("ST_X4000", model("ST_X5000", 677).getAutomaticMapping().getCUType(), "others by version, also ST_X5000");

		// Software version 1 on OV_H4680 finds no map, so the text id falls back to the function
		// id of the parameters.
		BranemexOvenModel none = model("OV_H4680", 1);
		assertEquals(0x0105, none.getAutomaticTextId(parameters(1)), "without a map: the function id");
		assertFalse(none.searchAutomaticProgramMapping, "looked up once");
	}

	@Test
	void settingsNamesAreTakenPerSlot() throws Exception {
		BranemexOvenModel m = model("OV_H4680", 1);
		// The second read of the same block replaces the names: Pizza in slot 2 becomes Bread, and
		// slots 3 and 4 stay null because no block fills them.
		m.handleSettingsData(2, names("Bread", "Pizza"));
		m.handleSettingsData(2, names("Bread", "Bread"));
		assertEquals(Arrays.asList("Bread", "Bread", null, null),
				Arrays.asList((String[]) m.queryStateVariable("settingMainMenuOwnProgramNames")));
	}

	/** Settings block 2/3: two entries of id (2 bytes) and name (15 bytes) from byte 2. */
	static byte[] names(String first, String second) {
		// The array is 36 bytes: two leading bytes plus two entries of 17 (2 id + 15 name). The
		// first name starts at 2 + 2 = 4 and the second at 2 + 17 + 2 = 21.
		byte[] data = new byte[36];
		System.arraycopy(first.getBytes(), 0, data, 4, first.length());
		System.arraycopy(second.getBytes(), 0, data, 21, second.length());
		return data;
	}

	@Test
	void automaticProgramTimeKeepsItsFlagAndNoTime() throws Exception {
		BranemexOvenModel m = model("OV_H4680", 1);
		m.handleUnspecifiedData(49, new byte[] {0, 0x31, 0, 0x4A, 2, 0});
		assertEquals((short) 0x8082, m.queryStateVariable("timeAutomaticProgram"));
		m.handleUnspecifiedData(49, new byte[] {0, 0x31, 0, (byte) 0xFF, (byte) 0xFF, 0});
		assertEquals((short) -1, m.queryStateVariable("timeAutomaticProgram"));
	}

	@Test
	void phasesFourAndFiveMoveForOldAndSteamOvensOnly() throws Exception {
		// The data carries phase 5. OV_H4000 and ST_X4000 report it as 105, while OV_H4680 keeps
		// 5.
		EHSMessage phase = new EHSMessage((short) 0x0E84, (byte) 0, (byte) 0, new byte[] {1, 5});
		BranemexOvenModel old = model("OV_H4000", 1), steam = model("ST_X4000", 1), other = model("OV_H4680", 1);
		old.handleCurrentPhase(phase);
		steam.handleCurrentPhase(phase);
		other.handleCurrentPhase(phase);
		assertEquals(Arrays.asList((byte) 105, (byte) 105, (byte) 5), Arrays.asList(old.queryStateVariable("currentPhase"),
				steam.queryStateVariable("currentPhase"), other.queryStateVariable("currentPhase")));
	}

	/** Own programs are "<oven id>.<slot>"; each is named by its id here. */
	@Test
	void ownProgramNameComesFromAProgramOfThatOvenOnly() {
		ClassLoader loader = getClass().getClassLoader();
		// findControlUnits lists two ids. Any other admin call returns a ControlUnit whose every
		// method answers the admin call's second argument, the unit id, so each program is named
		// by its id.
		ControlUnitAdmin admin = (ControlUnitAdmin) Proxy.newProxyInstance(loader, new Class[] {ControlUnitAdmin.class},
				(p, m, a) -> m.getName().equals("findControlUnits") ? new String[] {"OV_H4000.12.1", "OV_H4000.1.2"}
						: Proxy.newProxyInstance(loader, new Class[] {ControlUnit.class}, (p2, m2, a2) -> a[1]));
		ServiceReference ref = (ServiceReference) Proxy.newProxyInstance(loader, new Class[] {ServiceReference.class}, (p, m, a) -> null);
		BundleContext earlier = GWLibActivator.bc;
		// getServiceReference and getService lead to the admin; every other call gets TRUE.
		GWLibActivator.bc = (BundleContext) Proxy.newProxyInstance(loader, new Class[] {BundleContext.class},
				(p, m, a) -> m.getName().equals("getServiceReference") ? ref : m.getName().equals("getService") ? admin : Boolean.TRUE);
		try {
			// OV_H4000.12.1 also starts with the text OV_H4000.1 but belongs to oven OV_H4000.12;
			// only OV_H4000.1.2 is a slot of oven OV_H4000.1.
			assertEquals("OV_H4000.1.2", OvenNamesUtils.getOwnProgramName("OV_H4000", "OV_H4000.1"));
		} finally {
			// The static context is restored even when the assertion fails, so later tests see the
			// earlier one.
			GWLibActivator.bc = earlier;
		}
	}
}
