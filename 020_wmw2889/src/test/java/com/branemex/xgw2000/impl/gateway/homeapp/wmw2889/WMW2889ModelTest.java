/*
 * Tests WMW2889Model as WMW2889Driver builds it from a device's extended identification. The
 * software version picks type WM_W2889 or WM_W3889. Bit 0x40 of washing-parameter byte 5 means a
 * different extra on each type. Only block 0x80 and known phase encodings change state, and a
 * favourite reply is used only while one is expected.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.wmw2889;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSDeviceProperties;
import org.mbs.services.ehs.EHSMessage;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** The machine's type by software version, and how its model reads washing parameters, phases and favourites. */
class WMW2889ModelTest {

	/** A proxy of the interface whose every method answers the value where its type fits, else null. */
	static Object proxy(Class type, Object value) {
		// Matching on the return type lets one value serve every method of the interface that can
		// return it, such as a Hashtable for a method declared to return Dictionary.
		return Proxy.newProxyInstance(WMW2889ModelTest.class.getClassLoader(), new Class[] {type},
				(p, m, a) -> m.getReturnType().isInstance(value) ? value : null);
	}

	static WMW2889Model model(int softwareVersion) throws Exception {
		// The context's methods that return a Bundle get the bundle proxy, whose Dictionary-typed
		// methods get an empty Hashtable.
		BundleContext bc = (BundleContext) proxy(BundleContext.class, proxy(Bundle.class, new Hashtable()));
		EHSDeviceProperties props = new EHSDeviceProperties((byte) 1, (short) 0x5604);
		// The software version goes in bytes 4 and 5, low byte first: 1064 = 0x0428 gives 0x28
		// then 0x04.
		props.setExtendedIdentification(new byte[] {0x24, 0, 1, 0, (byte) softwareVersion, (byte) (softwareVersion >> 8)});
		WMW2889Driver driver = new WMW2889Driver(bc, WMW2889Model.class, WMW2889Controller.class, "WM_W2889", "wmw2889.pid");
		// getModel is used instead of the constructor, so the type is chosen from the version the
		// way the driver does it.
		return (WMW2889Model) driver.getModel(proxy(EHSDevice.class, props));
	}

	/**
	 * The ints are cut to bytes, so values such as 0x80 and 120 can be written plainly.
	 */
	static EHSMessage message(int... data) {
		byte[] b = new byte[data.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) data[i];
		}
		return new EHSMessage((short) 0, (byte) 0, (byte) 0, b);
	}

	@Test
	void onlySoftware1064And1150AreW2889() throws Exception {
		assertEquals("WM_W2889", model(1064).getType());
		assertEquals("WM_W2889", model(1150).getType());
		assertEquals("WM_W3889", model(1141).getType());
		assertEquals("WM_W3889", model(2235).getType());
	}

	@Test
	void washingParametersBit40IsIntensiveOnW2889AndNotShortElsewhere() throws Exception {
		WMW2889Model w2889 = model(1064), w3889 = model(1141);
		// The blocks are the same except for byte 5. On the W2889, 0x40 gives extraIntensive; on
		// the W3889, 0x00 gives extraShort, so on that type a clear bit means short.
		w2889.handleWashingParameters(message(0x80, 0, 7, 30, 80, 0x40, 0, 0, 0));
		w3889.handleWashingParameters(message(0x80, 0, 7, 30, 80, 0x00, 0, 0, 0));
		assertEquals(Boolean.TRUE, w2889.queryStateVariable("extraIntensive"));
		assertEquals(Boolean.TRUE, w3889.queryStateVariable("extraShort"));
		// This is block 0x81 with other values, so the program stays 7.
		w3889.handleWashingParameters(message(0x81, 0, 9, 40, 90, 0x40, 0, 0, 0));
		assertEquals(7, w3889.queryStateVariable("programId"), "a block other than 0x80 is left alone");
		// Phase data 0x02, 5, 1 is not an encoding the model knows, so currentPhase keeps 0.
		w3889.handleCurrentPhase(message(0x02, 5, 1));
		assertEquals((byte) 0, w3889.queryStateVariable("currentPhase"), "an unknown phase encoding is left alone");
	}

	@Test
	void aFavouriteReplyCountsOnlyWhenRequested() throws Exception {
		WMW2889Model model = model(1064);
		// This is a favourite reply for block 0x0121: program 42 in byte 3, byte 5's 120 read as
		// spinning speed 1200, and byte 10's 30 read as soak time.
		byte[] reply = message(0x01, 0x21, 0, 42, 40, 120, 0, 0x01, 0, 0, 30).getData();
		// No short-key block is expected yet, so the reply is dropped.
		model.handleUnspecifiedData(0x0121, reply);
		assertEquals(0, model.queryStateVariable("favourite3.programId"));
		// This sets which favourite slot the reply answers, and after handling the reply the model
		// resets it to 0.
		model.expectedShortKeyBlock = 3;
		model.handleUnspecifiedData(0x0121, reply);
		assertEquals(42, model.queryStateVariable("favourite3.programId"));
		assertEquals(1200, model.queryStateVariable("favourite3.spinningSpeed"));
		assertEquals(30, model.queryStateVariable("favourite3.soakTime"));
		assertEquals((byte) 0, model.expectedShortKeyBlock);
	}
}
