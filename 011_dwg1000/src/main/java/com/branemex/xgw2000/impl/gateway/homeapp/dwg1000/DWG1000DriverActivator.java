/*
 * Registers a single driver for devices of type DW_G1000. createDrivers builds one
 * BranemexDeviceDriver from the bundle context, the model and controller classes, the type and the
 * driver id. The two classes are loaded by name on first use and cached in static fields, so later
 * calls reuse them. start and stop only defer to the base activator.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.dwg1000;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceDriver;

import org.mbs.services.device.abstractdriver.AbstractDeviceActivator;
import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.osgi.framework.BundleContext;

/**
 * Driver activator for dishwashers.
 */
public class DWG1000DriverActivator extends AbstractDeviceActivator
{
	/** type this driver is able to manage. */
	public static final String TYPE = "DW_G1000";

	/** driver identity. */
	public static final String DRIVER_ID = "com.branemex.xgw2000.impl.gateway.drivers.dwg1000.pid";
	 
	/**
	 * @see AbstractDeviceActivator#createDrivers()
	 */
	public AbstractDeviceDriver[] createDrivers() throws Exception
	{
		// Each ternary loads its class only while the cached field is still null and stores the
		// result in the same expression.
		return new AbstractDeviceDriver[]
		{ 
			new BranemexDeviceDriver(
					super.bc, 
					dwg1000ModelClass       != null ? dwg1000ModelClass       : (dwg1000ModelClass       = classForName("com.branemex.xgw2000.impl.gateway.homeapp.dwg1000.DWG1000Model")),
					dwg1000ControllerClass  != null ? dwg1000ControllerClass  : (dwg1000ControllerClass  = classForName("com.branemex.xgw2000.impl.gateway.homeapp.dwg1000.DWG1000Controller")),
					TYPE, 
					DRIVER_ID) 
		};
	}
	
	/**
	 * @see AbstractDeviceActivator#start(BundleContext)
	 */
	public void start(BundleContext bc) throws Exception
	{
		super.start(bc);
	}
	
	/**
	 * @see AbstractDeviceActivator#stop(BundleContext)
	 */
	public void stop(BundleContext bc)
	{
		super.stop(bc);
	}
	/* ****************************************************************
	 * 
	 * UTILITY :
	 * 
	 ****************************************************************** */
	
	/** utility/shortcut. */
	static Class classForName(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// This turns the checked ClassNotFoundException into an Error that needs no handling.
			// The message is carried over but the original exception is not attached as the cause.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/** further shortcuts. */
	static Class dwg1000ModelClass, dwg1000ControllerClass;
	
}
