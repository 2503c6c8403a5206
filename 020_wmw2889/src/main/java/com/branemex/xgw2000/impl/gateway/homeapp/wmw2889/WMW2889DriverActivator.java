/*
 * Bundle activator that creates the single WMW2889Driver when asked for drivers. It loads the
 * model and controller classes by name on first use and caches them in static fields for later
 * calls. start and stop only pass on to AbstractDeviceActivator.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.wmw2889;

import org.mbs.services.device.abstractdriver.AbstractDeviceActivator;
import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.osgi.framework.BundleContext;

public class WMW2889DriverActivator extends AbstractDeviceActivator {

	//---------------------------------------------------------------
	// WMW2889 constants
	//---------------------------------------------------------------

	public static final String TYPE_2889   = "WM_W2889";
	public static final String TYPE_3889   = "WM_W3889";
	/**
	 * Passed to the driver as its driverId.
	 */
	public static final String DRIVER_ID    = "com.branemex.xgw2000.impl.gateway.drivers.wmw2889.pid";

	/**
	 * Both class fields are null until the first createDrivers call, which fills them so later
	 * calls reuse the loaded classes.
	 */
	static Class modelClass;
	static Class controllerClass;

	//---------------------------------------------------------------
	// createDrivers
	//---------------------------------------------------------------

	public AbstractDeviceDriver[] createDrivers() throws Exception {
		// The array always holds exactly one driver, registered with TYPE_2889 and DRIVER_ID.
		return new AbstractDeviceDriver[] {
			new WMW2889Driver(bc, 
					modelClass       == null ? (modelClass       = classForName("com.branemex.xgw2000.impl.gateway.homeapp.wmw2889.WMW2889Model"))       : modelClass,
							controllerClass  == null ? (controllerClass  = classForName("com.branemex.xgw2000.impl.gateway.homeapp.wmw2889.WMW2889Controller"))  : controllerClass,
									TYPE_2889, DRIVER_ID)
		};
	}

	public void start(BundleContext bc) throws Exception {
		super.start(bc);
	}

	public void stop(BundleContext bc) {
		super.stop(bc);
	}

	//---------------------------------------------------------------
	// loads a class by name, a missing class becomes a NoClassDefFoundError
	//---------------------------------------------------------------
	
	static Class classForName(String name) {
		try {	return Class.forName(name); } 
		catch (ClassNotFoundException cnfe) { throw new NoClassDefFoundError(cnfe.getMessage()); }
	}

	
}
