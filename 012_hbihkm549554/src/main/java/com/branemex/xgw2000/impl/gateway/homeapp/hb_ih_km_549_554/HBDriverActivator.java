/*
 * Builds the device drivers for this bundle. createDrivers returns two BranemexDeviceDriver
 * instances, IH first and HB second, each with its own type name and PID but the same model and
 * controller classes. Those classes are looked up by name and cached in static fields, so later
 * lookups reuse them. start and stop only delegate to the base activator.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.hb_ih_km_549_554;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceDriver;

import org.mbs.services.device.abstractdriver.AbstractDeviceActivator;
import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.osgi.framework.BundleContext;

public class HBDriverActivator extends AbstractDeviceActivator
{

    public static final String TYPE_HB = "HB_KM_549_554";
    public static final String TYPE_IH = "IH_KM_549_554";

    public static final String DRIVER_HB = "com.branemex.xgw2000.impl.gateway.drivers.hb_km_549_554.pid";
    public static final String DRIVER_IH = "com.branemex.xgw2000.impl.gateway.drivers.ih_km_549_554.pid";

    /**
     * Null until the first lookup in createDrivers assigns them inside the conditional
     * expressions; after that the cached Class objects are reused.
     */
    static Class controlUnitModelClass = null;
    static Class controlUnitControllerClass = null;

    /**
     * Arguments for the IH entry are evaluated first and fill both caches, so the HB entry reads
     * the cached values. If a class is missing, the NoClassDefFoundError from classForName escapes
     * and no array is returned.
     */
    public AbstractDeviceDriver[] createDrivers() throws Exception
    {
        return new AbstractDeviceDriver[] {
            new BranemexDeviceDriver(
                bc,
                (controlUnitModelClass != null) ? controlUnitModelClass : (controlUnitModelClass = classForName("com.branemex.xgw2000.impl.gateway.homeapp.hb_ih_km_549_554.HB_IH_KM_549_554ControlUnitModel")),
                (controlUnitControllerClass != null) ? controlUnitControllerClass : (controlUnitControllerClass = classForName("com.branemex.xgw2000.impl.gateway.homeapp.hb_ih_km_549_554.HB_IH_KM_549_554ControlUnitController")),
                TYPE_IH, DRIVER_IH),
            new BranemexDeviceDriver(
                bc,
                (controlUnitModelClass != null) ? controlUnitModelClass : (controlUnitModelClass = classForName("com.branemex.xgw2000.impl.gateway.homeapp.hb_ih_km_549_554.HB_IH_KM_549_554ControlUnitModel")),
                (controlUnitControllerClass != null) ? controlUnitControllerClass : (controlUnitControllerClass = classForName("com.branemex.xgw2000.impl.gateway.homeapp.hb_ih_km_549_554.HB_IH_KM_549_554ControlUnitController")),
                TYPE_HB, DRIVER_HB )
        };
    }

    public void start(BundleContext bc) throws Exception
    {
        super.start(bc);
    }

    public void stop(BundleContext bc)
    {
        super.stop(bc);
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
     * lookup can sit inside an expression. Only the message is carried over, not the original
     * exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exc) {
            throw new NoClassDefFoundError(exc.getMessage());
        }
    }
}
