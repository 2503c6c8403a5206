/*
 * Bundle activator that hands the framework one driver, an OvenH4000DeviceDriver built with the
 * activator's bundle context; start and stop only pass through to the superclass.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.ovh4000;

import org.mbs.services.device.abstractdriver.AbstractDeviceActivator;
import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.osgi.framework.BundleContext;

public class OvenH4000DriverActivator extends AbstractDeviceActivator {

	public AbstractDeviceDriver[] createDrivers() throws Exception {
		return new AbstractDeviceDriver[] {new OvenH4000DeviceDriver(bc)};
	}
	public void start(BundleContext bc) throws Exception{
		super.start(bc);
	}
	public  void stop(BundleContext bc){
		super.stop(bc);
	}
}
