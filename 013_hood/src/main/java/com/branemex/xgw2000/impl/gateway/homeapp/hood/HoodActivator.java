package com.branemex.xgw2000.impl.gateway.homeapp.hood;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceDriver;

import org.mbs.services.device.abstractdriver.AbstractDeviceActivator;
import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.osgi.framework.BundleContext;

/**
 * Activator for a driver of a branemex device; the driver loads a functionality of
 * a device using a specified model and controller.
 */
public class HoodActivator extends AbstractDeviceActivator
{

 final static String TYPE           = "hood";

 final static String DRIVER_ID      = "com.branemex.xgw2000.impl.gateway.drivers.hood.pid";


 static Class        modelClass;

 static Class        controllerClass;

 /*
  * (non-Javadoc)
  * 
  * @see
  * org.mbs.services.device.abstractdriver.AbstractDeviceActivator#createDrivers
  * ()
  */
 public AbstractDeviceDriver[] createDrivers() throws Exception
 {
  // The model and controller classes are looked up on the first call only and kept in the static
  // fields, so later calls reuse them. A missing class ends driver creation with
  // NoClassDefFoundError.
  AbstractDeviceDriver d1 = new BranemexDeviceDriver(
    bc,
    modelClass == null ? (modelClass = loadClass("com.branemex.xgw2000.impl.gateway.homeapp.hood.HoodControlUnitModel"))
      : modelClass,
    controllerClass == null ? (controllerClass = loadClass("com.branemex.xgw2000.impl.gateway.homeapp.hood.HoodControlUnitController"))
      : controllerClass, TYPE, DRIVER_ID);

  return new AbstractDeviceDriver[]
  { d1 };
 }

 /*
  * (non-Javadoc)
  * 
  * @see
  * org.mbs.services.device.abstractdriver.AbstractDeviceActivator#start(org
  * .osgi.framework.BundleContext)
  */
 public void start(BundleContext bc) throws Exception
 {
  super.start(bc);
 }

 /*
  * (non-Javadoc)
  * 
  * @see
  * org.mbs.services.device.abstractdriver.AbstractDeviceActivator#stop(org
  * .osgi.framework.BundleContext)
  */
 public void stop(BundleContext bc)
 {
  super.stop(bc);
 }

 /*
  * Loads a class by name, turning a missing class into a NoClassDefFoundError.
  */
 static Class loadClass(String className)
 {
  try
  {
   return Class.forName(className);
  }
  catch (ClassNotFoundException e)
  {
   // Only the message of the original exception is carried into the error; the exception itself is
   // not attached as the cause.
   throw new NoClassDefFoundError(e.getMessage());
  }
 }
}
