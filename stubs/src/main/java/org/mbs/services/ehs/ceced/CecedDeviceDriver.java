// Stands in for the platform's CECED appliance framework (org.mbs.services.ehs.ceced).
package org.mbs.services.ehs.ceced;

import org.mbs.services.ehs.driver.EHSDeviceDriver;
import org.osgi.framework.BundleContext;

/**
 * A driver of CECED appliances: the given model and controller classes are built per device with
 * the constructors (EHSDeviceDriver, EHSDevice, String type, String id) and (EHSDeviceDriver, EHSDevice).
 */
public abstract class CecedDeviceDriver extends EHSDeviceDriver
{
	protected CecedDeviceDriver(BundleContext bc, Class modelClass, Class controllerClass, String deviceType, String driverId)
		throws Exception
	{
		super(bc, modelClass, controllerClass, deviceType, driverId);
	}
}
