/*
 * Bundle activator that hands the abstract activator a single driver, the H4680 oven driver, built
 * with the bundle context; start and stop only delegate to the superclass.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.ovh4680;

import org.mbs.services.device.abstractdriver.AbstractDeviceActivator;
import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.osgi.framework.BundleContext;

public class OvenH4680DriverActivator extends AbstractDeviceActivator {

    public AbstractDeviceDriver[] createDrivers() throws Exception {
        return new AbstractDeviceDriver[] {new OvenH4680DeviceDriver(bc) };
    }
    
    public void start(BundleContext bc) throws Exception {
        super.start(bc);
    }

    public void stop(BundleContext bc) {
        super.stop(bc);
    }
}
