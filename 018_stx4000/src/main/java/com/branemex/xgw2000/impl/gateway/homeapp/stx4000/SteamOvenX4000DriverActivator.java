/*
 * Activator that creates a single SteamOvenX4000Driver registered under TYPE and DRIVER_ID. The
 * model and controller classes are loaded by name on the first createDrivers call and cached in
 * static fields. start and stop only delegate to the superclass.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.stx4000;

import org.mbs.services.device.abstractdriver.AbstractDeviceActivator;
import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.osgi.framework.BundleContext;

public class SteamOvenX4000DriverActivator extends AbstractDeviceActivator {

	public final static String TYPE = "ST_X4000";
	public final static String TYPEC = "ST_X4000C";
	public final static String DRIVER_ID = "com.branemex.xgw2000.impl.gateway.drivers.stx4000.pid";

	/**
	 * Null until the first createDrivers call, then shared by every activator instance.
	 */
	private static Class branemexOvenModelClass; 
	private static Class branemexOvenControllerClass;

	public SteamOvenX4000DriverActivator() {
		super();
	}
	
	public AbstractDeviceDriver[] createDrivers() throws Exception
	{
		// Each class is loaded only while its field is null, so later calls reuse it. The driver
		// always starts with TYPE; TYPEC is chosen later for each device in getModel.
		return new AbstractDeviceDriver[]{ new SteamOvenX4000Driver(bc, branemexOvenModelClass==null?(branemexOvenModelClass=loadClass("com.branemex.xgw2000.services.gateway.driver.oven.BranemexOvenModel")):branemexOvenModelClass, 
				branemexOvenControllerClass==null?(branemexOvenControllerClass=loadClass("com.branemex.xgw2000.services.gateway.driver.oven.BranemexOvenController")):branemexOvenControllerClass, 
				TYPE,
				DRIVER_ID
		) };
	}

	public void start(BundleContext bundleContext) throws Exception
	{
		super.start(bundleContext);
	}	

	public void stop(BundleContext bundleContext)
	{
		super.stop(bundleContext);
	}
	
	/**
	 * Rethrowing as an unchecked Error lets the conditional expressions above call this without
	 * try blocks; only the message, not the cause, is carried over.
	 */
	private static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());	
		}
	}	
}
