/*
 * Bundle activator that gives the framework a single OvenH5000DeviceDriver; start and stop add
 * nothing beyond the superclass.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.ovh5000;

import org.mbs.services.device.abstractdriver.AbstractDeviceActivator;
import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.osgi.framework.BundleContext;

public class OvenH5000DriverActivator
	extends AbstractDeviceActivator
{
	public AbstractDeviceDriver[] createDrivers() throws Exception
	{
		// bc is the inherited field, not the start parameter.
		return new AbstractDeviceDriver[]
			{
				new OvenH5000DeviceDriver(bc)
			}
		;
	}

	@Override
	public void start(BundleContext bc) throws Exception
	{
		super.start(bc);
	}

	@Override
	public void stop(BundleContext bc)
	{
		super.stop(bc);
	}
}
