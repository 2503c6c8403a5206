/*
 * Registers the KFN8767 device driver with the OSGi framework. createDrivers returns one
 * BranemexDeviceDriver that ties the model class and the controller class to this device's type
 * and driver id. start and stop only delegate to the base activator.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.kfn8767;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceDriver;

import org.mbs.services.device.abstractdriver.AbstractDeviceActivator;
import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.osgi.framework.BundleContext;

public class KFN8767DriverActivator extends AbstractDeviceActivator
{
	/**
	 * Passed to BranemexDeviceDriver together with DRIVER_ID to identify this device type.
	 */
	public static final String TYPE = "KFN_8767";
	public static final String DRIVER_ID = "com.branemex.xgw2000.impl.gateway.drivers.kfn8767.pid";

	/**
	 * This returns exactly one driver. It uses the bundle context bc from the base class.
	 */
	public AbstractDeviceDriver[] createDrivers()  throws Exception
	{
		return new AbstractDeviceDriver[] { new BranemexDeviceDriver(bc, 
				KFN8767Model.class, 
				KFN8767Controller.class,
                TYPE, DRIVER_ID) };
	}

    /**
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext ctx) throws Exception
    {
        super.start(ctx);
    }

    /**
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext ctx)
    {
        super.stop(ctx);
    }
}
