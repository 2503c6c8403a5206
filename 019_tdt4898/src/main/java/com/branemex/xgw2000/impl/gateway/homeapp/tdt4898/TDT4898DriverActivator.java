/*
 * Registers the driver for this device type. createDrivers returns one BranemexDeviceDriver built
 * from the model and controller classes, which are loaded by name on first use and cached in
 * static fields. The debug helpers print to standard output only when the system property
 * drv.td.debug is true.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.tdt4898;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceDriver;

import org.mbs.services.device.abstractdriver.AbstractDeviceActivator;
import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.osgi.framework.BundleContext;

/**
 * Creates the device driver for this device type.
 */
public class TDT4898DriverActivator extends AbstractDeviceActivator {
	public static final String TYPE = "TD_T4898";
	public static final String DRIVER_ID = "com.branemex.xgw2000.impl.gateway.drivers.tdt4898.pid";
	/**
	 * Read once when the class initializes, so the property must be set before this class loads.
	 */
	static boolean debug = Boolean.getBoolean("drv.td.debug");
	private static String DEBUG_CATEGORY = "[TD DRIVER]";

	static Class modelClass, controllerClass; // classes of the model and controller to be instantiated.

	public TDT4898DriverActivator() {
	}

	public org.mbs.services.device.abstractdriver.AbstractDeviceDriver[] createDrivers() throws Exception {
        // Each ternary loads and stores its class only while the field is null; later calls reuse
        // the cached class.
        return new AbstractDeviceDriver[] {
			new BranemexDeviceDriver(bc, modelClass == null ? modelClass = loadClass("com.branemex.xgw2000.impl.gateway.homeapp.tdt4898.TDT4898Model") : modelClass, controllerClass == null ? controllerClass = loadClass("com.branemex.xgw2000.impl.gateway.homeapp.tdt4898.TDT4898Controller") : controllerClass, TYPE, DRIVER_ID)
        };
	}

	public void start(BundleContext bc) throws Exception {
		super.start(bc);
	}

	public void stop(BundleContext bc) {
		super.stop(bc);

	}

	static void debug(String dbg) {
		if (debug)
			System.out.println(DEBUG_CATEGORY + dbg);
	}

	static void debug(String dbg, byte[] b) {
		if (debug) {
			System.out.print(DEBUG_CATEGORY + dbg);
			// Bytes print as signed decimals, e.g. (byte) 0xF0 prints as -16.
			for (int i = 0; i < b.length; i++)
				System.out.print(" " + b[i]);
			System.out.println();
		}
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Rethrown as an Error, so a missing class makes createDrivers fail instead of
			// returning no drivers.
			throw new NoClassDefFoundError(e.getMessage());

		}
	}
}
