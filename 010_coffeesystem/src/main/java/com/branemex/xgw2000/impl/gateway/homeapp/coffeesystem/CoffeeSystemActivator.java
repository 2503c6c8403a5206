/*
 * Registers one device driver for the coffee system. createDrivers builds a single
 * BranemexDeviceDriver from the model and controller classes of this package, the type
 * "coffeesystem" and DRIVER_ID. It loads those two classes by name on first use and caches them in
 * static fields. start and stop only pass through to the superclass.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.coffeesystem;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceDriver;

import org.mbs.services.device.abstractdriver.AbstractDeviceActivator;
import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.osgi.framework.BundleContext;

public class CoffeeSystemActivator extends AbstractDeviceActivator
{
    static final String TYPE= "coffeesystem";
    static final String DRIVER_ID= "com.branemex.xgw2000.impl.gateway.drivers.coffeesystem.pid";

    /**
     * Cached Class objects, null until the first createDrivers call fills them; after that,
     * loadClass is not called again for either class.
     */
    static Class controlUnitModelClass;
    static Class controlUnitControllerClass;

    public AbstractDeviceDriver[] createDrivers() throws Exception
    {
        // Each conditional argument loads its class only while the cache is null and stores the
        // result, so a later call reuses the same Class objects.
        BranemexDeviceDriver deviceDriver= new BranemexDeviceDriver(
            bc,
            controlUnitModelClass == null
                ? (controlUnitModelClass= loadClass("com.branemex.xgw2000.impl.gateway.homeapp.coffeesystem.CoffeeSystemControlUnitModel"))
                : controlUnitModelClass,
            controlUnitControllerClass == null
                ? (controlUnitControllerClass= loadClass("com.branemex.xgw2000.impl.gateway.homeapp.coffeesystem.CoffeeSystemControlUnitController"))
                : controlUnitControllerClass,
            TYPE,
            DRIVER_ID);

        return new AbstractDeviceDriver[]
        {
            deviceDriver
        };
    }

    public void start( BundleContext bc) throws Exception
    {
        super.start( bc);
    }

    public void stop(BundleContext bc)
    {
        super.stop(bc);
    }

    /**
     * Resolves a class through Class.forName. A missing class is turned into NoClassDefFoundError,
     * an unchecked Error that keeps the original message, so callers need not catch a checked
     * exception.
     */
    static Class loadClass( String className)
    {
        try
        {
            return Class.forName( className);
        }
        catch ( ClassNotFoundException e)
        {
            throw new NoClassDefFoundError( e.getMessage());
        }
    }
}
